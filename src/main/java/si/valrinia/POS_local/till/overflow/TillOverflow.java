package si.valrinia.POS_local.till.overflow;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import si.valrinia.POS_local.command_buttons.buttons.InfoButton;
import si.valrinia.POS_local.common.Permission;
import si.valrinia.POS_local.common.Permissions;
import si.valrinia.POS_local.common.cards.settings.NastavitveActivity;
import si.valrinia.POS_local.export.ExportActivity;
import si.valrinia.POS_local.export.cumulative.VsiRacuniActivity;
import si.valrinia.POS_local.obracun.ObracunActions;
import si.valrinia.POS_local.obracun.PeriodReportActivity;
import si.valrinia.POS_local.obracun.ZObracunActivity;

/** The entries of the till's menu: the screens that nothing else in the till opens. */
public final class TillOverflow {

    /** What the page on show lends the menu: the activity the entries open from. */
    public interface Host {
        Activity activity();
    }

    /** One menu entry. */
    public static final class Entry {
        public final String label;
        public final Consumer<Activity> open;

        Entry(String label, Consumer<Activity> open) {
            this.label = label;
            this.open = open;
        }
    }

    private TillOverflow() {
    }

    public static List<Entry> entries() {
        List<Entry> entries = new ArrayList<>();
        entries.add(new Entry("Naročila", a -> a.startActivity(new Intent(a, ExportActivity.class))));
        entries.add(new Entry("Računi", a -> a.startActivity(new Intent(a, VsiRacuniActivity.class))));
        entries.add(new Entry("Dobavnice", a -> a.startActivity(new Intent(a, VsiRacuniActivity.class)
                .putExtra(VsiRacuniActivity.EXTRA_IS_DOBAVNICA, true))));
        entries.add(new Entry("Z obračun", a -> a.startActivity(new Intent(a, ZObracunActivity.class))));
        if (Permissions.allows(Permission.ZAKLJUCI_BLAGAJNO))
            entries.add(new Entry("Zaključi blagajno", ObracunActions::zakljuciBlagajno));
        if (Permissions.allows(Permission.X_OBRACUN)) entries.add(new Entry("X obračun", ObracunActions::xObracun));
        if (Permissions.allows(Permission.PERIODICNO_POROCILO))
            entries.add(new Entry("Obračun za obdobje", a -> a.startActivity(new Intent(a, PeriodReportActivity.class))));
        if (Permissions.allows(Permission.NASTAVITVE))
            entries.add(new Entry("Nastavitve", a -> a.startActivity(new Intent(a, NastavitveActivity.class))));
        entries.add(new Entry("Podatki o blagajni", a -> new InfoButton(a).show()));
        return entries;
    }
}
