package si.valrinia.POS_local.kiosk;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The file names of the kiosk pictures, on the server and in the cache.
 *
 * A picture is written as <kind>_<key>_<stamp>.jpg - for example
 * {@code art_0215111111111_1747282483625.jpg}. Uploading writes a new file and
 * only afterwards deletes the old one of the same kind and key.
 *
 * The list of files is not trusted: {@link #parse} reads any name and quietly
 * passes by what is not one of ours.
 */
public final class KioskImageNames {

	public static final String ARTICLE= "art";
	public static final String CATEGORY= "kat";
	public static final String WELCOME= "pozdrav";

	// Our files are always written as JPEG. Only these extensions are read back
	// as pictures; anything else in the folder is not ours.
	private static final String EXTENSION= ".jpg";
	/**
	 * parse also accepts .jpeg and .png, although build only writes .jpg.
	 */
	private static final String[] READABLE_EXTENSIONS= { ".jpg", ".jpeg", ".png" };

	private KioskImageNames() {}

	/** The name the picture of an article uploads under. */
	public static String article(String sifra, long stamp) {
		return build(ARTICLE, sifra, stamp);
	}

	/** The name the picture of a category uploads under. */
	public static String category(String key, long stamp) {
		return build(CATEGORY, key, stamp);
	}

	/**
	 * The name a welcome picture uploads under. Pictures are numbered from 1 and
	 * shown in the same order, so #1 is always the first to appear.
	 */
	public static String welcome(int number, long stamp) {
		// Zero and negative numbers are refused, so no welcome name is written that parse would
		// reject.
		if(number < 1) {
			throw new IllegalArgumentException(
					"A welcome picture is numbered from 1: " + number);
		}
		return build(WELCOME, String.valueOf(number), stamp);
	}

	/**
	 * The same name with a readable label taken from the given text, placed
	 * before the extension. Without a usable label, the plain name.
	 */
	public static String build(String kind, String key, long stamp, String label) {
		String name= build(kind, key, stamp);
		String tag= label(label);
		if(tag.isEmpty()) {
			return name;
		}
		// The label goes before the extension, e.g. build("art", "A1", 5, "Čaj zeleni") gives
		// "art_A1_5_caj-zeleni.jpg".
		return name.substring(0, name.length() - EXTENSION.length())
				+ "_" + tag + EXTENSION;
	}

	/** The longest label kept in a name. */
	static final int LABEL_MAX= 40;

	/**
	 * Folds text to lower-case ASCII letters, digits and dots; every other run of
	 * characters becomes a single dash.
	 */
	static String label(String value) {
		String folded= java.text.Normalizer.normalize(value == null ? ""
				: value, java.text.Normalizer.Form.NFD)
				.replaceAll("\\p{M}", "")
				.toLowerCase(java.util.Locale.ROOT);
		StringBuilder tag= new StringBuilder();
		// The label stops at LABEL_MAX characters. Leading characters that are not kept add no
		// dash, because the tag is still empty.
		for(int i= 0; i < folded.length() && tag.length() < LABEL_MAX; i++) {
			char c= folded.charAt(i);
			if((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.') {
				tag.append(c);
			} else if(tag.length() > 0 && tag.charAt(tag.length() - 1) != '-') {
				tag.append('-');
			}
		}
		// Trailing dashes and dots are dropped.
		int end= tag.length();
		while(end > 0 && (tag.charAt(end - 1) == '-' || tag.charAt(end - 1) == '.')) end--;
		return tag.substring(0, end);
	}

	/** Builds the file name. */
	public static String build(String kind, String key, long stamp) {
		if(!isKind(kind)) {
			throw new IllegalArgumentException("Not a kind of kiosk picture: " + kind);
		}
		if(key == null || key.isEmpty()) {
			throw new IllegalArgumentException("A kiosk picture needs a key");
		}
		if(stamp < 0) {
			throw new IllegalArgumentException("A stamp is a time: " + stamp);
		}
		// The key is encoded, so '_' and slashes never appear inside it and the name still splits
		// into kind, key and stamp.
		return kind + "_" + encode(key) + "_" + stamp + EXTENSION;
	}

	/** Marks an escaped character, followed by its four hex digits. */
	private static final char ESCAPE= '~';

	/**
	 * Every character other than an ASCII letter, digit, '.' or '-' becomes '~' and four hex
	 * digits of its UTF-16 unit, e.g. "A_1" becomes "A~005F1". '~' is escaped too, so decode is
	 * unambiguous.
	 */
	static String encode(String key) {
		StringBuilder bare= new StringBuilder(key.length());
		for(int i= 0; i < key.length(); i++) {
			char c= key.charAt(i);
			if(isPlain(c)) {
				bare.append(c);
			} else {
				// A character outside the BMP is two surrogate units, and each one is escaped
				// separately.
				bare.append(ESCAPE).append(
						String.format(Locale.ROOT, "%04X", (int)c));
			}
		}
		return bare.toString();
	}

	/** The characters kept as they are in a name. */
	private static boolean isPlain(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
				|| (c >= '0' && c <= '9') || c == '.' || c == '-';
	}

	public static final class Name {
		public final String kind;
		public final String key;
		public final long stamp;
		public final String file;

		Name(String kind, String key, long stamp, String file) {
			this.kind= kind;
			this.key= key;
			this.stamp= stamp;
			this.file= file;
		}

		/** The number a welcome picture was uploaded as. */
		public int number() {
			// A key that is not a number gives 0. Welcome keys from parse are always positive
			// numbers.
			try {
				return Integer.parseInt(key);
			} catch(NumberFormatException ignored) {
				return 0;
			}
		}
	}

	/**
	 * Reads a name, or returns null when the file does not belong to the kiosk.
	 * Accepts both separators, because a listing may hand back the path joined
	 * with either, and takes the name after the last one.
	 */
	public static Name parse(String listed) {
		if(listed == null) return null;
		String file= bare(listed);
		// The extension is matched in lower case, so ".JPG" is read too. The file keeps its listed
		// case.
		String lower= file.toLowerCase(Locale.ROOT);
		String extension= null;
		for(String candidate : READABLE_EXTENSIONS) {
			if(lower.endsWith(candidate)) extension= candidate;
		}
		if(extension == null) return null;

		String stem= file.substring(0, file.length() - extension.length());
		int kindEnd= stem.indexOf('_');
		int keyEnd= kindEnd < 0 ? -1 : stem.indexOf('_', kindEnd + 1);
		// Rejects names with an empty kind, an empty key, or nothing after the second '_'. A name
		// with only one '_' fails here because keyEnd is -1.
		if(kindEnd <= 0 || keyEnd <= kindEnd + 1 || keyEnd == stem.length() - 1) {
			return null;
		}
		// A fourth piece in the name is the readable label and is ignored.
		int labelEnd= stem.indexOf('_', keyEnd + 1);
		String stampText= labelEnd < 0 ? stem.substring(keyEnd + 1)
				: stem.substring(keyEnd + 1, labelEnd);

		String kind= stem.substring(0, kindEnd);
		if(!isKind(kind)) return null;
		// digits gives -1 for an empty part, a non-digit character or more than 18 digits.
		long stamp= digits(stampText);
		if(stamp < 0) return null;
		String key= decode(stem.substring(kindEnd + 1, keyEnd));
		if(key == null || key.isEmpty()) return null;
		// A welcome key must be a positive number; leading zeros are dropped so
		// they do not make a separate picture.
		if(WELCOME.equals(kind) && digits(key) < 1) return null;
		// "pozdrav_007_5.jpg" is read with key "7".
		if(WELCOME.equals(kind)) key= String.valueOf(digits(key));
		return new Name(kind, key, stamp, file);
	}

	/** The original key, or null when the name carries something it cannot be. */
	static String decode(String encoded) {
		StringBuilder key= new StringBuilder(encoded.length());
		for(int i= 0; i < encoded.length(); i++) {
			char c= encoded.charAt(i);
			// encode never writes these characters, so finding one means the name was not built
			// here.
			if(c == '_' || c == '/' || c == '\\') return null;
			if(c != ESCAPE) {
				key.append(c);
				continue;
			}
			// An escape needs four more characters, so "~00" at the end is refused.
			if(i + 4 >= encoded.length()) return null;
			int code= 0;
			for(int digit= 1; digit <= 4; digit++) {
				int value= Character.digit(encoded.charAt(i + digit), 16);
				if(value < 0) return null;
				code= code * 16 + value;
			}
			key.append((char)code);
			i+= 4;
		}
		return key.toString();
	}

	/** The file name after the last slash or backslash. */
	public static String bare(String listed) {
		String file= listed.replace('\\', '/');
		int slash= file.lastIndexOf('/');
		return slash < 0 ? file : file.substring(slash + 1);
	}

	private static long digits(String part) {
		// 18 digits always fit in a long, so parseLong cannot overflow.
		if(part.isEmpty() || part.length() > 18) return -1;
		for(int i= 0; i < part.length(); i++) {
			if(part.charAt(i) < '0' || part.charAt(i) > '9') return -1;
		}
		return Long.parseLong(part);
	}

	private static boolean isKind(String kind) {
		return ARTICLE.equals(kind) || CATEGORY.equals(kind)
				|| WELCOME.equals(kind);
	}

	/**
	 * From a folder listing, keep only the newest picture for each kind and key.
	 * This is what the cache must become.
	 */
	public static List<Name> current(Collection<String> listed) {
		Map<String, Name> newest= new HashMap<>();
		if(listed == null) return new ArrayList<>();
		for(String entry : listed) {
			Name name= parse(entry);
			if(name == null) continue;
			// kind is one of three fixed words without a newline, so the first newline always
			// separates kind from key.
			String slot= name.kind + "\n" + name.key;
			Name held= newest.get(slot);
			if(held == null || newer(name, held)) newest.put(slot, name);
		}
		List<Name> kept= new ArrayList<>(newest.values());
		// Sorted by file name, so the result does not depend on HashMap order.
		Collections.sort(kept, new Comparator<Name>() {
			@Override public int compare(Name a, Name b) {
				return a.file.compareTo(b.file);
			}
		});
		return kept;
	}

	/** The newest picture of every key of one kind. */
	public static Map<String, Name> newestByKey(Collection<String> listed,
			String kind) {
		Map<String, Name> byKey= new HashMap<>();
		for(Name name : current(listed)) {
			if(name.kind.equals(kind)) byKey.put(name.key, name);
		}
		return byKey;
	}

	/**
	 * The welcome pictures in the order the kiosk shows them, with at most one
	 * per number.
	 */
	public static List<Name> welcomeInOrder(Collection<String> listed) {
		List<Name> welcome= new ArrayList<>(newestByKey(listed, WELCOME).values());
		Collections.sort(welcome, new Comparator<Name>() {
			@Override public int compare(Name a, Name b) {
				// Numbers never tie, because welcome keys are normalised and each key is held
				// once.
				return Integer.compare(a.number(), b.number());
			}
		});
		return welcome;
	}

	/** The number a new welcome picture is uploaded as: one past the highest listed. */
	public static int nextWelcomeNumber(Collection<String> listed) {
		int highest= 0;
		for(Name name : welcomeInOrder(listed)) {
			highest= Math.max(highest, name.number());
		}
		// An empty listing gives 1. Gaps are not filled: with 1 and 3 listed, the next number is
		// 4.
		return highest + 1;
	}

	/** Every listed file of one kind and key, whatever its stamp. */
	public static List<String> allOf(Collection<String> listed, String kind,
			String key) {
		List<String> files= new ArrayList<>();
		if(listed == null) return files;
		for(String entry : listed) {
			Name name= parse(entry);
			// The key is compared after decoding and normalising, so a welcome key must be passed
			// as "7", not "007".
			if(name != null && name.kind.equals(kind) && name.key.equals(key)) {
				files.add(name.file);
			}
		}
		return files;
	}

	private static boolean newer(Name candidate, Name held) {
		if(candidate.stamp != held.stamp) return candidate.stamp > held.stamp;
		// On equal stamps the name later in order wins, so every listing picks
		// the same file.
		return candidate.file.compareTo(held.file) > 0;
	}
}
