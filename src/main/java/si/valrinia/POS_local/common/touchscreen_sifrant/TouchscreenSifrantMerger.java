package si.valrinia.POS_local.common.touchscreen_sifrant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.TouchscreenElement;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * Merges the server's {@code touchscreen} layout into the local {@link TouchscreenSifrant}.
 *
 * <ul>
 *   <li>A server category the layout does not know yet is added, unless the user deleted it.</li>
 *   <li>Tiles are re-flagged as missing or not against the article table.</li>
 *   <li>An article that is neither known, placed nor deleted by the user is added, in the
 *       server's category for it if there is one, else in the "Novi artikli" category.</li>
 * </ul>
 */
public class TouchscreenSifrantMerger
{
	/** Server key of the category that collects articles no server category holds. */
	public static final String NEW_ARTICLES_CATEGORY_KEY = "__novi_artikli__";

	public static final String NEW_ARTICLES_CATEGORY_NAME = "Novi artikli";

	/**
	 * Merge {@code rawTouchscreen} into {@code local}.
	 *
	 * <p>{@code local} is mutated and returned; the caller persists it. A {@code null}
	 * local layout means there is nothing to merge into yet, so the layout is built from
	 * the server's.</p>
	 */
	public static TouchscreenSifrant merge( TouchscreenSifrant local, String rawTouchscreen )
	{
		if ( local == null )
			return TouchscreenSifrantBuilder.buildFrom( rawTouchscreen );

		List<TouchscreenElement> serverLayout = TouchscreenSifrantBuilder.categoryElements( TouchscreenSifrantBuilder.parse( rawTouchscreen ) );
		// The hash covers the raw string, so any change to the server layout triggers a category
		// scan.
		String serverHash = TouchscreenSifrantBuilder.hash( rawTouchscreen );

		// Only scan for new categories when the server layout actually changed.
		if ( !serverHash.equals( local.getServerTouchscreenHash() ) )
			addNewServerCategories( local, serverLayout );

		// Articles can appear or disappear while the server layout stays the same, so this
		// runs regardless of the hash, as long as the article lookup is ready.
		if ( articlesLoaded() )
		{
			flagMissingTiles( local );
			addNewArticles( local, serverLayout );
			// Recorded only after the new articles are added. The next merge then treats only
			// codes that appear later as new.
			local.setKnownArticleCodes( new ArrayList<String>( GGlobals.articleBySifra.keySet() ) );
		}

		// Stored even when the articles were not loaded, so the category scan is not repeated for
		// the same server layout.
		local.setServerTouchscreenHash( serverHash );
		return local;
	}

	/**
	 * Whether {@link #addNewArticles} can run at all: before the article lookup is ready,
	 * every real product would look new.
	 */
	private static boolean articlesLoaded()
	{
		return GGlobals.articleLookupReady() && GGlobals.articleBySifra != null;
	}

	/**
	 * Mark every tile whether its article is missing. The flag is rewritten on every merge,
	 * so an article that comes back is usable again.
	 */
	private static void flagMissingTiles( TouchscreenSifrant local )
	{
		for ( SifrantCategory category : local.getCategories() )
		{
			for ( SifrantTile tile : category.getTiles() )
				tile.setMissing( TouchscreenSifrantBuilder.isMissing( tile.getCode() ) );
		}
	}

	// ---------------------------------------------------------------------- categories

	private static void addNewServerCategories( TouchscreenSifrant local, List<TouchscreenElement> serverLayout )
	{
		Set<String> known = new HashSet<String>();
		for ( SifrantCategory category : local.getCategories() )
			known.add( category.getServerKey() );

		Set<String> deleted = new HashSet<String>( local.getDeletedCategoryKeys() );

		for ( TouchscreenElement e : serverLayout )
		{
			String key = TouchscreenSifrantBuilder.serverKeyOf( e );
			// Blank keys are skipped. Adding each key to `known` stops a key the server lists
			// twice from creating two categories.
			if ( key.isEmpty() || known.contains( key ) || deleted.contains( key ) )
				continue;

			local.getCategories().add( TouchscreenSifrantBuilder.toCategory( e ) );
			known.add( key );
		}
	}

	// ---------------------------------------------------------------- tiles / articles

	private static void addNewArticles( TouchscreenSifrant local, List<TouchscreenElement> serverLayout )
	{
		Set<String> known = new HashSet<String>( local.getKnownArticleCodes() );
		Set<String> placed = placedCodes( local );
		Set<String> deleted = removedCodes( local );
		Map<String, ServerPlacement> serverPlacement = placementsByCode( serverLayout );

		List<String> codes = new ArrayList<String>( GGlobals.articleBySifra.keySet() );
		// Sorted so new tiles are appended in a stable order. The order is by string, so "10"
		// comes before "9".
		Collections.sort( codes );

		for ( String code : codes )
		{
			// Tombstones hold raw tile codes and are not canonicalised, unlike `placed`.
			if ( known.contains( code ) || placed.contains( code ) || deleted.contains( code ) )
				continue;

			ServerPlacement sp = serverPlacement.get( code );

			SifrantCategory target = null;
			if ( sp != null )
				target = findByServerKey( local, sp.categoryServerKey );
			// A server category the user deleted is not in the layout, so its articles land in
			// "Novi artikli".
			if ( target == null )
				target = ensureNewArticlesCategory( local );

			// A blank server label falls back to the article name, and then to the code.
			String label = ( sp != null && !sp.label.trim().isEmpty() ) ? sp.label : articleNameOf( code );
			target.getTiles().add( new SifrantTile( code, label ) );
		}
	}

	/** All codes a tile is already placed for, both as stored and as the canonical code. */
	private static Set<String> placedCodes( TouchscreenSifrant local )
	{
		Set<String> placed = new HashSet<String>();
		for ( SifrantCategory category : local.getCategories() )
		{
			for ( SifrantTile tile : category.getTiles() )
			{
				placed.add( tile.getCode() );
				// A tile placed by barcode also counts as placing the article's code, so the
				// article is not added a second time.
				placed.add( canonicalCodeOf( tile.getCode() ) );
			}
		}
		return placed;
	}

	/**
	 * The article code for {@code code} when it is a barcode, otherwise {@code code} itself.
	 */
	public static String canonicalCodeOf( String code )
	{
		try
		{
			if ( GGlobals.articleByBarkoda == null )
				return code;
			Row article = GGlobals.articleByBarkoda.get( code );
			if ( article == null || GGlobals.sifrantArtiklovHeaderRow == null )
				return code;
			String sifra = OrderListHelper.GetValue_ByColumnNamePrefix( article, GGlobals.sifrantArtiklovHeaderRow, "\u0160ifra artikla" );
			return sifra == null || sifra.trim().isEmpty() ? code : sifra.trim();
		}
		catch ( Exception e )
		{
			return code;
		}
	}

	private static Set<String> removedCodes( TouchscreenSifrant local )
	{
		Set<String> deleted = new HashSet<String>();
		for ( TouchscreenSifrant.DeletedTile tile : local.getDeletedTiles() )
			deleted.add( tile.getCode() );
		return deleted;
	}

	private static SifrantCategory findByServerKey( TouchscreenSifrant local, String serverKey )
	{
		if ( serverKey == null || serverKey.isEmpty() )
			return null;
		for ( SifrantCategory category : local.getCategories() )
		{
			if ( category.getServerKey().equals( serverKey ) )
				return category;
		}
		return null;
	}

	/** Return the "Novi artikli" category, creating it only when something needs it. */
	private static SifrantCategory ensureNewArticlesCategory( TouchscreenSifrant local )
	{
		// Found by server key, not by name, so renaming the category does not create a second one.
		SifrantCategory existing = findByServerKey( local, NEW_ARTICLES_CATEGORY_KEY );
		if ( existing != null )
			return existing;

		SifrantCategory category = new SifrantCategory( UUID.randomUUID().toString(), NEW_ARTICLES_CATEGORY_KEY, NEW_ARTICLES_CATEGORY_NAME, 2 );
		local.getCategories().add( category );
		return category;
	}

	/** Where the server puts each code, and how it labels the tile there. */
	private static Map<String, ServerPlacement> placementsByCode( List<TouchscreenElement> serverLayout )
	{
		Map<String, ServerPlacement> placements = new HashMap<String, ServerPlacement>();
		for ( TouchscreenElement category : serverLayout )
		{
			if ( category.getChildren() == null )
				continue;
			String key = TouchscreenSifrantBuilder.serverKeyOf( category );
			for ( TouchscreenElement child : category.getChildren() )
			{
				String code = child.getSifra();
				if ( code == null || code.trim().isEmpty() )
					continue;
				code = code.trim();
				// First placement wins.
				if ( placements.containsKey( code ) )
					continue;
				placements.put( code, new ServerPlacement( key, child.getOpis() ) );
			}
		}
		return placements;
	}

	private static String articleNameOf( String code )
	{
		try
		{
			Row article = GGlobals.articleBySifra.get( code );
			if ( article == null || GGlobals.sifrantArtiklovHeaderRow == null )
				return code;
			String naziv = OrderListHelper.GetValue_ByColumnNamePrefix( article, GGlobals.sifrantArtiklovHeaderRow, "Naziv" );
			return naziv == null || naziv.trim().isEmpty() ? code : naziv.trim();
		}
		catch ( Exception e )
		{
			return code;
		}
	}

	private static class ServerPlacement
	{
		final String	categoryServerKey;
		final String	label;

		ServerPlacement( String categoryServerKey, String label )
		{
			this.categoryServerKey = categoryServerKey;
			// A null label becomes "" so the fallback in addNewArticles applies.
			this.label = label == null ? "" : label;
		}
	}
}
