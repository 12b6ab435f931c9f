package si.valrinia.POS_local.common.touchscreen_sifrant;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.data.persistent.GPersistentTouchscreen;
import si.valrinia.POS_local.data.persistent.GPersistentTouchscreenSifrant;
import si.valrinia.POS_local.data.sqlite.CategoryStore;

/**
 * Holds the touchscreen layout for this device.
 *
 * <p>Persisted, cached, and stamped with a revision that changes whenever the cached
 * layout does.</p>
 */
public class TouchscreenSifrantStore
{
	/** One cached layout; when built from the server layout, the raw string it came from. */
	private static TouchscreenSifrant	cached					= null;
	private static String				cachedFromRawTouchscreen	= null;
	private static boolean				cachedFlaggedAgainstArticles	= false;

	/**
	 * A counter for consumers that hold their own copy of the layout; it bumps on every
	 * {@link #save} and {@link #invalidate}.
	 */
	private static int		revision			= 0;

	/**
	 * The layout this device edits.
	 *
	 * <p>When none is stored, one is built from the server's touchscreen layout and cached
	 * until that layout changes.</p>
	 */
	public static synchronized TouchscreenSifrant load()
	{
		// A stored or saved layout has no raw string and stays cached. A layout derived from the
		// server's is rebuilt once the server's touchscreen string changes.
		if ( cached != null
				&& ( cachedFromRawTouchscreen == null || cachedFromRawTouchscreen.equals( GPersistentTouchscreen.Get() ) ) )
		{
			// The article lookup may not have been ready when the layout was cached; flag the
			// tiles once it is.
			if ( !cachedFlaggedAgainstArticles && GGlobals.articleLookupReady() )
			{
				flagMissingTiles( cached );
				cachedFlaggedAgainstArticles = true;
			}
			return cached;
		}

		TouchscreenSifrant loaded = loadStored();
		String fromRaw = null;

		if ( loaded == null )
		{
			// Nothing stored: derive a layout from the server's so the panel is not empty.
			fromRaw = GPersistentTouchscreen.Get();
			loaded = TouchscreenSifrantBuilder.buildFrom( fromRaw );
		}
		else
		{
			flagMissingTiles( loaded );
		}

		cached = loaded;
		revision++;
		// Null for a stored layout, so later server changes do not evict it.
		cachedFromRawTouchscreen = fromRaw;
		cachedFlaggedAgainstArticles = GGlobals.articleLookupReady();
		return loaded;
	}

	/**
	 * The stored layout only, never one derived from the server's; {@code null} when none
	 * is stored.
	 */
	public static synchronized TouchscreenSifrant loadStored()
	{
		TouchscreenSifrant stored = store().load();
		return stored != null ? stored : copyFromPreference();
	}

	/**
	 * Persist {@code sifrant} and make it the cached layout.
	 *
	 * @return the JSON of the saved layout, so the caller can upload it
	 */
	public static synchronized String save( TouchscreenSifrant sifrant )
	{
		// Raised to 2 so parse accepts the saved layout when it is read back.
		if ( sifrant.getSchemaVersion() < 2 )
			sifrant.setSchemaVersion( 2 );

		store().save( sifrant );
		cached = sifrant;
		cachedFromRawTouchscreen = null;
		cachedFlaggedAgainstArticles = GGlobals.articleLookupReady();
		// Tells holders of a copy that the cached layout changed.
		revision++;
		return serialize( sifrant );
	}

	/** The JSON of the stored layout, or "" when none is stored. */
	public static synchronized String storedJson()
	{
		TouchscreenSifrant stored = loadStored();
		return stored == null ? "" : serialize( stored );
	}

	/**
	 * Forget the saved layout. This does not delete the server's file.
	 */
	public static synchronized void clear()
	{
		store().clear();
		// Emptied as well, so loadStored does not copy the old preference back in.
		GPersistentTouchscreenSifrant.Set( "" );
		invalidate();
	}

	/** See {@link #revision}. */
	public static synchronized int revision()
	{
		return revision;
	}

	public static synchronized String serialize( TouchscreenSifrant sifrant )
	{
		return GsonProvider.get().toJson( sifrant );
	}

	/** Drop the cached layout so the next {@link #load()} re-reads the store. */
	public static synchronized void invalidate()
	{
		cached = null;
		cachedFromRawTouchscreen = null;
		cachedFlaggedAgainstArticles = false;
		revision++;
	}

	/**
	 * Parse a touchscreen layout; {@code null} for empty input, unreadable JSON or an
	 * older schema.
	 */
	public static TouchscreenSifrant parse( String json )
	{
		if ( json == null || json.isEmpty() )
			return null;
		try
		{
			TouchscreenSifrant parsed = GsonProvider.get().fromJson( json, TouchscreenSifrant.class );
			// Older schemas are rejected so the caller rebuilds from the server layout.
			return parsed != null && parsed.getSchemaVersion() >= 2 ? parsed : null;
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	/**
	 * One-time copy of the layout from the old preference into the store; the preference
	 * is emptied afterwards.
	 */
	private static TouchscreenSifrant copyFromPreference()
	{
		TouchscreenSifrant legacy = parse( GPersistentTouchscreenSifrant.Get() );
		if ( legacy == null )
			return null;

		store().save( legacy );
		// Emptied only after the store holds the layout, so the copy runs once without losing it.
		GPersistentTouchscreenSifrant.Set( "" );
		return legacy;
	}

	/**
	 * Refresh "this article no longer exists" on every tile, against the article table as it
	 * now stands.
	 */
	private static void flagMissingTiles( TouchscreenSifrant layout )
	{
		for ( SifrantCategory category : layout.getCategories() )
		{
			for ( SifrantTile tile : category.getTiles() )
				tile.setMissing( TouchscreenSifrantBuilder.isMissing( tile.getCode() ) );
		}
	}

	private static CategoryStore store()
	{
		return CategoryStore.Factory.getStore( GGlobals.APPLICATION_CONTEXT );
	}
}
