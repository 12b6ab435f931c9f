package si.valrinia.POS_local.kiosk;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.KeyDoesntExistException;

/**
 * Keeps the pictures shown in the kiosk in a private cache.
 *
 * The files stay on the server. This class decides which of them the device
 * needs, downloads the missing ones and deletes the ones nothing points to any
 * more. The choice of names lives in {@link KioskImageNames}, where it is kept
 * apart from Android.
 */
public final class KioskImageStore {

	public static final String FOLDER= "Kiosk_slike";

	/** The cache folder, directly under filesDir. */
	static final String CACHE_DIR= "kiosk_images";

	private static final String TAG= "KioskImages";
	// The suffix of the file a picture is written into before it is renamed
	// into place.
	private static final String PARTIAL= ".part";

	// One worker: syncs and picture changes run one after another.
	private static final ExecutorService WORKER= Executors.newSingleThreadExecutor();
	// At most one sync waits in the queue; a queued sync lists the server only
	// when it starts, so it already covers every later request.
	private static final Object QUEUE= new Object();
	private static boolean syncQueued;
	// Picture changes queued on the worker. A sync that sees one stops and
	// starts again after it, so the change is not passed over.
	private static final AtomicInteger CHANGES_WAITING= new AtomicInteger();

	private KioskImageStore() {}

	/** The local copies, created when missing. */
	public static File dir(Context context) {
		File dir= new File(context.getApplicationContext().getFilesDir(), CACHE_DIR);
		if(!dir.isDirectory()) dir.mkdirs();
		return dir;
	}

	/** The names of the cached files. */
	static List<String> cachedNames(Context context) {
		String[] files= dir(context).list();
		if(files == null) return new ArrayList<>();
		return new ArrayList<>(Arrays.asList(files));
	}

	/**
	 * Brings the cache to what the server has, in the background. A failure is of
	 * no concern: what is already cached stays and the next sync tries again.
	 */
	public static void syncInBackground(Context context) {
		final Context app= context.getApplicationContext();
		synchronized(QUEUE) {
			// A sync that is queued but not yet started covers this request.
			if(syncQueued) return;
			syncQueued= true;
		}
		WORKER.execute(new Runnable() { @Override public void run() {
			// The flag is cleared before listing, so a request that arrives during this sync
			// queues a new one.
			synchronized(QUEUE) { syncQueued= false; }
			sync(app, DataAccessorSingleton.getInstance());
		}});
	}

	/** Returns false when the server could not be listed or the sync failed. */
	static boolean sync(Context context, IDataAccessor accessor) {
		try {
			List<String> listed= list(accessor);
			if(listed == null) return false;

			File dir= dir(context);
			// Taken before downloading: a download that does not work must not
			// take the picture the customer still sees.
			List<String> cachedBefore= cachedNames(context);
			Set<String> wanted= new HashSet<>();
			for(KioskImageNames.Name name : KioskImageNames.current(listed)) {
				// A picture change is waiting; start over after it.
				if(CHANGES_WAITING.get() > 0) {
					KioskImages.changed();
					syncInBackground(context);
					// Returns before the deletion pass, so nothing is deleted on the strength of a
					// listing that the pending change may have made stale.
					return true;
				}
				wanted.add(name.file);
				File cached= new File(dir, name.file);
				// An empty cached file counts as missing and is downloaded again.
				if(cached.isFile() && cached.length() > 0) continue;
				try {
					byte[] picture= download(accessor, name.file);
					// The folder may hold files that are not pictures.
					if(looksLikeAPicture(picture)) write(cached, picture);
					else Log.w(TAG, "Not a picture, skipped: " + name.file);
				} catch(Exception sick) {
					Log.w(TAG, "Download failed: " + name.file, sick);
				}
				// The newest one could not be kept: the older cached copies of the
				// same kind and key stay.
				if(!cached.isFile()) {
					wanted.addAll(KioskImageNames.allOf(cachedBefore,
							name.kind, name.key));
				}
			}
			// Remove what nothing points at any longer.
			for(String cached : cachedNames(context)) {
				if(!wanted.contains(cached)) new File(dir, cached).delete();
			}
			KioskImages.changed();
			return true;
		} catch(Throwable other) {
			// Errors too, so a failing sync shows up in the log instead of taking
			// the process down.
			Log.w(TAG, "Sync failed", other);
			return false;
		}
	}

	/**
	 * The names on the server. null means the server could not be asked at all;
	 * an empty list means there is nothing to show.
	 */
	static List<String> list(IDataAccessor accessor) {
		if(accessor == null) return null;
		List<String> entries;
		try {
			entries= accessor.Search(FOLDER, "");
		} catch(KeyDoesntExistException absent) {
			// A message naming the root directory means the listing failed;
			// otherwise the folder is simply missing and so empty.
			boolean root= absent.getMessage() != null
					&& absent.getMessage().contains("root directory");
			if(!root) return new ArrayList<>();
			Log.w(TAG, "Listing failed", absent);
			return null;
		} catch(JsonSyntaxException empty) {
			// An answer that is not a JSON list means the listing failed.
			Log.w(TAG, "Listing failed", empty);
			return null;
		} catch(Exception sick) {
			Log.w(TAG, "Listing failed", sick);
			return null;
		}

		List<String> names= new ArrayList<>();
		// A null listing counts as the server not answering. Entries that are not strings are
		// skipped.
		if(entries == null) return null;
		for(Object entry : entries) {
			if(!(entry instanceof String)) continue;
			String name= KioskImageNames.bare((String)entry);
			if(!name.isEmpty()) names.add(name);
		}
		return names;
	}

	/** Runs work that changes the pictures, and tells the sync that it is coming. */
	static void execute(final Runnable work) {
		// The count goes up before queueing, so a sync that is already running sees it and stops
		// before deleting.
		CHANGES_WAITING.incrementAndGet();
		WORKER.execute(new Runnable() { @Override public void run() {
			try { work.run(); } finally { CHANGES_WAITING.decrementAndGet(); }
		}});
	}

	/**
	 * Uploads a picture, reads it back to confirm it, caches it, then removes
	 * every earlier picture of the same kind and key.
	 *
	 * @throws Exception with a message the manager can read
	 */
	static String upload(Context context, IDataAccessor accessor, String kind,
			String key, String label, byte[] jpeg) throws Exception {
		if(accessor == null) {
			throw new Exception("Kiosk ni povezan z računom Valrinia. Prijavite se znova.");
		}
		// The current time is the stamp, so this picture is the newest of its kind and key when
		// the clock is past all earlier stamps.
		String name= KioskImageNames.build(kind, key, System.currentTimeMillis(), label);
		String path= FOLDER + "/" + name;
		accessor.UploadWithOverwrite(path, Base64.encodeToString(jpeg, Base64.NO_WRAP));
		// Verified before caching and before the old pictures go. If it throws, the earlier
		// pictures remain.
		verifyRoundTrip(accessor, path, jpeg);
		write(new File(dir(context), name), jpeg);
		// Given keep, delete failures here are only logged.
		removeOthers(context, accessor, kind, key, name);
		KioskImages.changed();
		return name;
	}

	/** Removes every picture of one kind and key, on the server and in the cache. */
	static void remove(Context context, IDataAccessor accessor, String kind,
			String key) throws Exception {
		if(accessor == null) {
			throw new Exception("Kiosk ni povezan z računom Valrinia. Prijavite se znova.");
		}
		removeOthers(context, accessor, kind, key, null);
		KioskImages.changed();
	}

	/**
	 * Deletes the pictures of one kind and key except keep, from the server and
	 * the cache. With keep null, failures are reported and the result is checked
	 * by listing again.
	 */
	private static void removeOthers(Context context, IDataAccessor accessor,
			String kind, String key, String keep) throws Exception {
		List<String> listed= list(accessor);
		// After an upload, an unreachable server still lets the old cached copies be removed.
		if(listed == null && keep == null) {
			throw new Exception("Strežnik ni dosegljiv; slika ni odstranjena.");
		}
		// Cached files count too, so copies the server no longer lists go as well.
		Set<String> all= new HashSet<>(cachedNames(context));
		if(listed != null) all.addAll(listed);

		Exception leftBehind= null;
		for(String file : KioskImageNames.allOf(all, kind, key)) {
			if(file.equals(keep)) continue;
			// Only files the server listed are deleted there. Copies that are only cached are
			// removed locally.
			if(listed != null && listed.contains(file)) {
				try {
					accessor.Delete(FOLDER + "/" + file);
				} catch(Exception sick) {
					Log.w(TAG, "Delete failed: " + file, sick);
					leftBehind= sick;
				}
			}
			// Off disk whether the server delete succeeded or not.
			new File(dir(context), file).delete();
		}
		if(keep != null) {
			// After an upload the new picture is in place; leftovers are only
			// logged.
			return;
		}
		if(leftBehind != null) {
			throw new Exception("Slike ni bilo mogoče odstraniti s strežnika.", leftBehind);
		}
		// Lists a second time only when the server had something of this kind and key.
		if(listed != null && !KioskImageNames.allOf(listed, kind, key).isEmpty()) {
			// Confirm on the server that nothing of this kind and key is left.
			List<String> after= list(accessor);
			if(after != null && !KioskImageNames.allOf(after, kind, key).isEmpty()) {
				throw new Exception("Strežnik slike ni odstranil.");
			}
		}
	}

	/**
	 * Reads back what was uploaded, and removes it again if it does not match.
	 * A read that fails for another reason leaves the upload unverified.
	 */
	private static void verifyRoundTrip(IDataAccessor accessor, String path,
			byte[] sent) throws Exception {
		byte[] back;
		try {
			back= download(accessor, KioskImageNames.bare(path));
		} catch(KeyDoesntExistException absent) {
			// The upload answered with success and the picture is not there.
			Log.e(TAG, "Round trip failed, not on the server after upload: " + path, absent);
			throw new Exception("Slika se na strežniku ni shranila.");
		} catch(Exception cold) {
			Log.w(TAG, "Round trip not verified, read back failed: " + path, cold);
			return;
		}
		// The length is compared first, and the hashes only when the lengths match.
		if(back.length == sent.length
				&& java.util.Arrays.equals(sha256(back), sha256(sent))) {
			Log.i(TAG, "Round trip verified: " + path + ", " + sent.length + " bytes");
			return;
		}
		Log.e(TAG, "Round trip MISMATCH: " + path
				+ " sent " + sent.length + " bytes, sha256 " + hex(sha256(sent))
				+ "; got " + back.length + " bytes, sha256 " + hex(sha256(back)));
		// The mismatched copy is removed so no corrupted file stays under the new name.
		try { accessor.Delete(path); } catch(Exception removeFailed) { /* the error below is what counts */ }
		throw new Exception("Slika se na strežniku ni shranila nepoškodovana.");
	}

	private static byte[] download(IDataAccessor accessor, String file) throws Exception {
		String answer= accessor.DownloadBase64(FOLDER + "/" + file);
		if(answer == null || answer.trim().isEmpty()) {
			throw new IOException("Empty answer for " + file);
		}
		byte[] first= Base64.decode(answer, Base64.DEFAULT);
		// The stored file may itself be Base64 text, so the answer may need
		// decoding twice.
		if(looksLikeAPicture(first)) return first;
		try {
			// When the second decode fails, the first bytes are returned even if they are not a
			// picture. sync checks them again with looksLikeAPicture.
			return Base64.decode(first, Base64.DEFAULT);
		} catch(IllegalArgumentException notTwice) {
			return first;
		}
	}

	/** Reads only the header, so it stays cheap. */
	private static boolean looksLikeAPicture(byte[] bytes) {
		if(bytes == null || bytes.length == 0) return false;
		BitmapFactory.Options probe= new BitmapFactory.Options();
		probe.inJustDecodeBounds= true;
		// With inJustDecodeBounds only the size is read. Bytes that cannot be decoded leave
		// outWidth and outHeight at -1.
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, probe);
		return probe.outWidth > 0 && probe.outHeight > 0;
	}

	/** Written to a partial file and only then renamed, so no cached file is half-written. */
	private static void write(File target, byte[] picture) throws IOException {
		File partial= new File(target.getParentFile(), target.getName() + PARTIAL);
		FileOutputStream out= new FileOutputStream(partial);
		try {
			out.write(picture);
			// Synced before the rename, so the file under its final name already holds all its
			// bytes.
			out.getFD().sync();
		} finally {
			out.close();
		}
		if(!partial.renameTo(target)) {
			// A failed rename leaves no .part file behind, and any earlier target stays as it was.
			partial.delete();
			throw new IOException("Could not store " + target.getName());
		}
	}

	private static byte[] sha256(byte[] bytes) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(bytes);
	}

	private static String hex(byte[] bytes) {
		StringBuilder out= new StringBuilder();
		// "& 0xff" keeps negative bytes to two hex digits.
		for(byte value : bytes) out.append(String.format("%02x", value & 0xff));
		return out.toString();
	}
}
