package si.valrinia.POS_local.common.touchscreen_sifrant;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import si.valrinia.POS_local.data.persistent.GPersistentTouchscreen;

/**
 * Editing operations on the touchscreen layout.
 *
 * <p>Each change is saved locally and then uploaded best-effort; reorders stay in
 * memory until {@link #commitOrder()}.</p>
 */
public class TouchscreenSifrantEditor
{
	/**
	 * Prefix marking a server key as one the app made up rather than copied from a
	 * server layout.
	 */
	private static final String LOCAL_KEY_PREFIX = "__local__";

	/**
	 * Always the live layout: the store returns its one cached instance, and every edit
	 * mutates it in place.
	 */
	public static TouchscreenSifrant layout()
	{
		return TouchscreenSifrantStore.load();
	}

	/**
	 * The category with the given identity, wherever it has been dragged, or {@code
	 * null}.
	 */
	public static SifrantCategory categoryById( String id )
	{
		if ( id == null )
			return null;
		for ( SifrantCategory category : layout().getCategories() )
		{
			if ( id.equals( category.getId() ) )
				return category;
		}
		return null;
	}

	public static SifrantCategory addCategory( String name )
	{
		// The identity and the server key are two separate random UUIDs. The prefix marks the key
		// as made on the device, and the key is never empty, so deleteCategory can always record
		// it.
		SifrantCategory c = new SifrantCategory( UUID.randomUUID().toString(), LOCAL_KEY_PREFIX + UUID.randomUUID().toString(), name, 2 );
		layout().getCategories().add( c );
		persist();
		return c;
	}

	public static void renameCategory( SifrantCategory category, String name )
	{
		category.setName( name );
		persist();
	}

	/** Set the category background colour; {@code color} must be a {@link CategoryPalette} swatch. */
	public static void setCategoryColor( SifrantCategory category, String color )
	{
		// A null category or a colour that is not a swatch is ignored, and nothing is saved.
		if ( category == null || !CategoryPalette.isSwatch( color ) )
			return;
		category.setColor( color.trim() );
		persist();
	}

	/** Hide or unhide a whole category. */
	public static void setCategoryHidden( SifrantCategory category, boolean hidden )
	{
		category.setHidden( hidden );
		persist();
	}

	/** Delete a category and record its server key so the next server sync does not bring it back. */
	public static void deleteCategory( SifrantCategory category )
	{
		TouchscreenSifrant layout = layout();
		layout.getCategories().remove( category );
		String key = category.getServerKey();
		// An empty key is not recorded, and a key already in the list is not added again.
		if ( !key.isEmpty() && !layout.getDeletedCategoryKeys().contains( key ) )
			layout.getDeletedCategoryKeys().add( key );
		persist();
	}

	public static void reorderCategory( int from, int to )
	{
		List<SifrantCategory> categories = layout().getCategories();
		// An out-of-range index leaves the list unchanged and does nothing else.
		if ( from < 0 || to < 0 || from >= categories.size() || to >= categories.size() )
			return;
		// `to` is the final index after the move: moving 0 to 2 in [A, B, C] first gives [B, C],
		// then [B, C, A].
		categories.add( to, categories.remove( from ) );
		// In memory only, like reorderTile: the editor persists once when the drag ends,
		// via commitOrder().
	}

	/** Persist operations applied in memory, e.g. after a drag ends. */
	public static void commitOrder()
	{
		persist();
	}

	public static void addTile( SifrantCategory category, String code, String label )
	{
		category.getTiles().add( new SifrantTile( code, label ) );
		clearTombstonesFor( code );
		persist();
	}

	/** Hide or unhide a single tile. */
	public static void setTileHidden( SifrantTile tile, boolean hidden )
	{
		tile.setHidden( hidden );
		persist();
	}

	/** The categories whose tiles hold {@code code}, in layout order; empty means "no tile yet". */
	public static List<SifrantCategory> categoriesHolding( String code )
	{
		List<SifrantCategory> holding = new ArrayList<SifrantCategory>();
		// A null or blank code yields an empty list, which callers read as "no tile yet".
		if ( code == null || code.trim().isEmpty() )
			return holding;
		for ( SifrantCategory category : layout().getCategories() )
		{
			if ( tileIn( category, code ) != null )
				holding.add( category );
		}
		return holding;
	}

	/** The tile for {@code code} inside {@code category}, or {@code null} when it has none there. */
	public static SifrantTile tileIn( SifrantCategory category, String code )
	{
		if ( category == null || code == null )
			return null;
		String wanted = code.trim();
		for ( SifrantTile t : category.getTiles() )
		{
			// Both sides are trimmed, so " 12 " matches "12". A tile with a null code only matches
			// a blank code.
			if ( wanted.equals( t.getCode() == null ? "" : t.getCode().trim() ) )
				return t;
		}
		return null;
	}

	public static void deleteTile( SifrantCategory category, SifrantTile tile )
	{
		category.getTiles().remove( tile );
		// The tombstone is keyed by code only, so deleting the same code again keeps the category
		// recorded the first time.
		tombstone( category, tile );
		persist();
	}

	public static void reorderTile( SifrantCategory category, int from, int to )
	{
		List<SifrantTile> tiles = category.getTiles();
		if ( from < 0 || to < 0 || from >= tiles.size() || to >= tiles.size() )
			return;
		tiles.add( to, tiles.remove( from ) );
		// In memory only: the editor calls commitOrder() when the drag ends.
	}

	/** Move one tile to another category; a no-op when it is already there. */
	public static void moveTileToCategory( SifrantCategory from, SifrantTile tile, SifrantCategory to )
	{
		if ( from == to )
			return;
		from.getTiles().remove( tile );
		to.getTiles().add( tile );
		persist();
	}

	/** How many tiles point at an article that no longer exists. */
	public static int missingTileCount()
	{
		int missing = 0;
		for ( SifrantCategory category : layout().getCategories() )
		{
			for ( SifrantTile tile : category.getTiles() )
			{
				if ( tile.isMissing() )
					missing++;
			}
		}
		return missing;
	}

	/**
	 * Delete every tile whose article is gone.
	 *
	 * @return how many tiles were removed
	 */
	public static int removeMissingTiles()
	{
		int removed = 0;
		for ( SifrantCategory category : layout().getCategories() )
		{
			// Removing through the iterator keeps the loop valid while it deletes.
			Iterator<SifrantTile> tiles = category.getTiles().iterator();
			while ( tiles.hasNext() )
			{
				if ( tiles.next().isMissing() )
				{
					tiles.remove();
					removed++;
				}
			}
		}
		// Nothing is saved or uploaded when no tile was removed.
		if ( removed > 0 )
			persist();
		return removed;
	}

	public static final class Placement
	{
		final String code;
		final String name;
		/** What the article was called before this import; "" when unknown. */
		final String previousName;
		final String category;

		public Placement( String code, String name, String previousName, String category )
		{
			// Code and names are trimmed and never null. The category is kept as given, and a null
			// or blank category means "do not place".
			this.code = code == null ? "" : code.trim();
			this.name = name == null ? "" : name.trim();
			this.previousName = previousName == null ? "" : previousName.trim();
			this.category = category;
		}
	}

	/**
	 * Place imported articles into the category named on their row, creating that category
	 * when it does not exist yet.
	 *
	 * <p>An article without a tile gets one in the target category; an article whose tile
	 * sits elsewhere is moved there. Tiles whose label still equals the article's previous
	 * name are relabelled to the new name.</p>
	 *
	 * @return how many categories this call had to create
	 */
	public static int placeImported( List<Placement> placements )
	{
		int created = 0;
		boolean changed = false;
		for ( Placement placement : placements )
		{
			// A row without a code cannot match or create a tile, so the whole row is skipped.
			if ( placement.code.isEmpty() )
				continue;

			// Without a category the row is not placed, but the relabel below still runs.
			if ( placement.category != null && !placement.category.trim().isEmpty() )
			{
				// Matched by trimmed name, ignoring case, so "pijače" finds "Pijače".
				SifrantCategory target = categoryNamed( placement.category );
				if ( target == null )
				{
					target = new SifrantCategory( UUID.randomUUID().toString(), LOCAL_KEY_PREFIX + UUID.randomUUID().toString(), placement.category.trim(), 2 );
					layout().getCategories().add( target );
					created++;
					changed = true;
				}

				// "Already placed" means anywhere in the layout; adding a second tile would
				// show the article twice.
				List<SifrantCategory> holding = categoriesHolding( placement.code );
				if ( holding.isEmpty() )
				{
					target.getTiles().add( new SifrantTile( placement.code, placement.name.isEmpty() ? placement.code : placement.name ) );
					clearTombstonesFor( placement.code );
					changed = true;
				}
				else if ( !holding.contains( target ) )
				{
					// Already on the grid, just not where this import wants it: move it and
					// keep the label it has.
					SifrantCategory from = holding.get( 0 );
					SifrantTile tile = tileIn( from, placement.code );
					from.getTiles().remove( tile );
					target.getTiles().add( tile );
					changed = true;
				}
			}

			// Carry a renamed article over to its tiles, but only where the label is still the
			// previous name: a label typed on the device is not overwritten.
			for ( SifrantCategory holding : categoriesHolding( placement.code ) )
			{
				SifrantTile tile = tileIn( holding, placement.code );
				// `tile` is never null here, because categoriesHolding only lists categories where
				// tileIn found one. With previous name "Kava" and new name "Kava velika", a tile
				// labelled "Kava" is relabelled and one labelled "Espresso" is kept.
				if ( !placement.previousName.isEmpty()
						&& !placement.name.isEmpty()
						&& !placement.name.equals( placement.previousName )
						&& tile.getLabel().trim().equals( placement.previousName ) )
				{
					tile.setLabel( placement.name );
					changed = true;
				}
			}
		}
		// Saved once for the whole import, and only when something changed.
		if ( changed )
			persist();
		// Moved and relabelled tiles are not counted, only created categories.
		return created;
	}

	private static SifrantCategory categoryNamed( String name )
	{
		String wanted = name.trim();
		for ( SifrantCategory category : layout().getCategories() )
		{
			// The first category in layout order whose name matches wins.
			if ( category.getName().trim().equalsIgnoreCase( wanted ) )
				return category;
		}
		return null;
	}

	/**
	 * Whether the server's own touchscreen layout has any categories to rebuild from.
	 */
	public static boolean canResetToServerLayout()
	{
		return !TouchscreenSifrantBuilder.categoryElements( TouchscreenSifrantBuilder.parse( GPersistentTouchscreen.Get() ) ).isEmpty();
	}

	/**
	 * Discard the local layout, rebuild it from the server's touchscreen layout, save it
	 * and upload it best-effort.
	 */
	public static void resetToServerLayout()
	{
		TouchscreenSifrant rebuilt = TouchscreenSifrantBuilder.buildFrom( GPersistentTouchscreen.Get() );
		// save makes the rebuilt layout the cached one, so layout() returns it from now on.
		String json = TouchscreenSifrantStore.save( rebuilt );
		TouchscreenSifrantSync.uploadBestEffort( json );
	}

	private static void tombstone( SifrantCategory category, SifrantTile tile )
	{
		TouchscreenSifrant layout = layout();
		for ( TouchscreenSifrant.DeletedTile deleted : layout.getDeletedTiles() )
		{
			// Codes are compared without trimming, unlike tileIn.
			if ( deleted.getCode().equals( tile.getCode() ) )
				return;
		}
		layout.getDeletedTiles().add( new TouchscreenSifrant.DeletedTile( category.getId(), tile.getCode() ) );
	}

	/** Re-adding a tile the user deliberately put back must not keep a tombstone. */
	private static void clearTombstonesFor( String code )
	{
		Iterator<TouchscreenSifrant.DeletedTile> iter = layout().getDeletedTiles().iterator();
		while ( iter.hasNext() )
		{
			if ( iter.next().getCode().equals( code ) )
				iter.remove();
		}
	}

	private static void persist()
	{
		// save also makes this the cached layout and bumps the store revision.
		String json = TouchscreenSifrantStore.save( layout() );
		// The upload runs on a background thread.
		TouchscreenSifrantSync.uploadBestEffort( json );
	}
}
