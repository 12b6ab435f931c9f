/*
 * Supplies the till's ViewPager2 with one fragment per screen, built from its own copy of a list
 * of TillScreen values. Item ids are the enum ordinals, and containsItem checks the same ordinals.
 * When setPages swaps the list, the adapter can therefore tell which existing fragments still
 * belong to a page and which to drop. setPages skips the refresh when the new list equals the
 * current one in both elements and order.
 */
package si.valrinia.POS_local.till;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.till.screens.ArtikliFragment;
import si.valrinia.POS_local.till.screens.IskanjeFragment;
import si.valrinia.POS_local.till.screens.MizeFragment;
import si.valrinia.POS_local.till.screens.SeznamFragment;

/**
 * The till's pager: one fragment per visible screen, with the screen's ordinal as a stable
 * item id.
 */
public class TillPagerAdapter extends FragmentStateAdapter {

    private final List<TillScreen> pages = new ArrayList<>();

    /**
     * Copies the given list, so later changes to the caller's list do not alter the pages until
     * setPages is called.
     */
    public TillPagerAdapter(@NonNull FragmentActivity activity, List<TillScreen> visible) {
        super(activity);
        pages.addAll(visible);
    }

    public List<TillScreen> pages() {
        // Returns a copy, so callers cannot change the adapter's list without going through
        // setPages.
        return new ArrayList<>(pages);
    }

    public int positionOf(TillScreen screen) {
        return pages.indexOf(screen);
    }

    public TillScreen screenAt(int position) {
        // Out-of-range positions, including the -1 that positionOf gives for an absent screen,
        // return null instead of throwing.
        return position >= 0 && position < pages.size() ? pages.get(position) : null;
    }

    /** Replaces the page set; returns whether it actually changed. */
    public boolean setPages(List<TillScreen> visible) {
        if (pages.equals(visible)) return false;
        pages.clear();
        pages.addAll(visible);
        notifyDataSetChanged();
        return true;
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    @Override
    public long getItemId(int position) {
        return pages.get(position).ordinal();
    }

    @Override
    public boolean containsItem(long itemId) {
        for (TillScreen screen : pages) {
            if (screen.ordinal() == itemId) return true;
        }
        return false;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (pages.get(position)) {
            case MIZE:
                return new MizeFragment();
            case ISKANJE:
                return new IskanjeFragment();
            case SEZNAM:
                return new SeznamFragment();
            case ARTIKLI:
            default:
                return new ArtikliFragment();
        }
    }
}
