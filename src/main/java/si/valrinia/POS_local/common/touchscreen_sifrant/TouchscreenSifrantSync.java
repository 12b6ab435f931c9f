package si.valrinia.POS_local.common.touchscreen_sifrant;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.KeyDoesntExistException;

/**
 * File-server transport for {@code touchscreen_sifrant.json}. This class does no merging.
 */
public class TouchscreenSifrantSync
{
	public static final String	FILE_NAME	= "touchscreen_sifrant.json";

	private static final Object		UPLOAD_LOCK		= new Object();

	private static final AtomicLong	LATEST_UPLOAD	= new AtomicLong();

	/**
	 * What the server holds, telling a provable absence apart from a failed or
	 * unreadable read.
	 */
	public static final class ServerLayout
	{
		/** The server holds no layout file. */
		static final ServerLayout ABSENT  = new ServerLayout( null, true );
		/** Nothing usable was read, but absence is not proven. */
		static final ServerLayout UNKNOWN = new ServerLayout( null, false );

		public final TouchscreenSifrant	layout;

		private final boolean			absent;

		private ServerLayout( TouchscreenSifrant layout, boolean absent )
		{
			this.layout = layout;
			this.absent = absent;
		}

		/** A layout was read. */
		public boolean wasRead()    { return layout != null; }

		/**
		 * The server provably holds no layout.
		 */
		public boolean isAbsent()   { return absent; }

		/** May this layout be written over? */
		public boolean mayBeReplaced() { return wasRead() || isAbsent(); }
	}

	/**
	 * Download the shared layout from a live accessor.
	 */
	public static ServerLayout fetch( IDataAccessor accessor )
	{
		if ( accessor == null )
			return ServerLayout.UNKNOWN;

		ArrayList<String> files;
		try
		{
			// The search may return other names, so the loop below keeps only those ending in the
			// file name.
			files = accessor.Search( "", "touchscreen_sifrant" );
		}
		catch ( KeyDoesntExistException e )
		{
			// The one answer that proves the server holds no layout.
			return ServerLayout.ABSENT;
		}
		catch ( Exception e )
		{
			// Not absence: the server could not be asked.
			return ServerLayout.UNKNOWN;
		}
		// No list means the server could not be asked, so absence is not assumed.
		if ( files == null )
			return ServerLayout.UNKNOWN;

		boolean sawAFile = false;

		for ( String file : files )
		{
			if ( file == null || !file.endsWith( FILE_NAME ) )
				continue;

			sawAFile = true;
			try
			{
				String json = accessor.DownloadFile( file );
				TouchscreenSifrant parsed = TouchscreenSifrantStore.parse( json );
				if ( parsed != null )
					return new ServerLayout( parsed, false );
			}
			catch ( Exception e )
			{
				// Unreadable is not absent.
			}
		}

		// A file was seen and none of them parsed: that is not an empty layout, it is one
		// this build cannot read.
		return sawAFile ? ServerLayout.UNKNOWN : ServerLayout.ABSENT;
	}

	/** Whether to share the layout with other devices. */
	public static boolean sharesLayout()
	{
		// A device with its own touchscreen layout must not publish it to the other registers.
		return !Provisioning.keepsDataOnDevice() && !OwnTouchscreenLayout.isOn();
	}

	/**
	 * Upload {@code sifrant} to the shared directory, overwriting what was there, when the
	 * layout is shared.
	 */
	public static void upload( IDataAccessor accessor, TouchscreenSifrant sifrant ) throws Exception
	{
		if ( accessor == null || sifrant == null )
			return;
		// When the layout is not shared this returns without uploading and without raising an
		// error.
		if ( !sharesLayout() )
			return;

		accessor.UploadWithOverwrite( FILE_NAME, TouchscreenSifrantStore.serialize( sifrant ) );
	}

	/**
	 * Upload already serialised layout JSON on its own thread, ignoring failures.
	 *
	 * @param json the serialised layout to write
	 */
	public static void uploadBestEffort( String json )
	{
		// An empty string would overwrite the shared file with nothing, so it is skipped.
		if ( json == null || json.isEmpty() )
			return;
		if ( !sharesLayout() )
			return;

		// Each call starts its own thread; uploads run one at a time and one superseded by a newer
		// request is skipped.
		final long seq = LATEST_UPLOAD.incrementAndGet();
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The accessor is fetched when the thread runs, not when the upload was
					// requested.
					IDataAccessor accessor = DataAccessorSingleton.getInstance();
					if ( accessor == null )
						return;
					synchronized ( UPLOAD_LOCK )
					{
						if ( seq != LATEST_UPLOAD.get() )
							return;
						accessor.UploadWithOverwrite( FILE_NAME, json );
					}
				}
				catch ( Exception e )
				{
					// Best effort: the edit is already saved locally.
				}
			}
		} ).start();
	}
}
