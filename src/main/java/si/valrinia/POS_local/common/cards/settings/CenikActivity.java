/*
 * Edits one price list, chosen by the id passed in EXTRA_ID, as a card menu with a settings group,
 * a partner group, a rules group and a delete card. Every handler looks the list up again through
 * list() instead of keeping a reference. Edits therefore go to whatever PriceLists holds at that
 * moment, and they stop quietly once the list is gone. Each change is written back at once with
 * PriceLists.put. It is followed by refresh when only card texts change, or by rebuild when the
 * set of cards changes. The partner and article pickers are separate activities, and their results
 * come back through onActivityResult, told apart by the two request codes.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.pricing.BundleRule;
import si.valrinia.POS_local.pricing.PriceList;
import si.valrinia.POS_local.pricing.PriceLists;
import si.valrinia.POS_local.pricing.PriceRule;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.ArticleActivity;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.sifranti.sifrantpartnerjev.BuyersActivity;

public class CenikActivity extends CardMenuActivity {

    /**
     * Intent extra holding the id of the list to edit. list() reads it on every call, so the
     * activity must be started with it set, as CenikiActivity.open does.
     */
    public static final String EXTRA_ID = "CENIK_ID";

    /**
     * Request codes that onActivityResult uses to tell a partner pick from an article pick; any
     * other code is ignored there.
     */
    private static final int REQUEST_PARTNER = 5240;
    private static final int REQUEST_ARTICLE = 5241;

    /**
     * Passed to every PriceRuleDialog call so that a reported change rebuilds the whole card list,
     * because the number of rule cards may differ afterwards.
     */
    private final Runnable onChanged = new Runnable() {
        @Override public void run() { rebuild(); }
    };

    /**
     * Falls back to a fixed title when the id no longer resolves, for example after the list was
     * deleted.
     */
    @Override protected String screenTitle() {
        PriceList list = list();
        return list == null ? "Cenik" : list.name;
    }

    /**
     * Returns no cards at all when the list cannot be found. The partner group is left out while
     * the list applies to all buyers, which is why toggling that flag rebuilds instead of
     * refreshing.
     */
    @Override protected List<CardItem> cards() {
        List<CardItem> result = new ArrayList<>();
        if (list() == null) return result;

        result.add(CardItem.group("Cenik", settings()));
        if (!list().allBuyers) {
            result.add(CardItem.group("Partnerji", partnerCards()));
        }
        result.add(CardItem.group("Pravila", rules()));

        result.add(CardItem.does("Izbriši cenik", new Runnable() {
            @Override public void run() { confirmDelete(); } })
                .withSubtitle("Že izdani računi ohranijo cene, po katerih so bili izdani."));
        return result;
    }


    private List<CardItem> settings() {
        List<CardItem> result = new ArrayList<>();

        // The read side reports off for a missing list, and the write side does nothing then.
        // Neither side touches the screen, because the switch already shows the new state.
        result.add(CardItem.toggle("Vklopljen", new CardItem.Switched() {
                    @Override public boolean read() {
                        PriceList list = list();
                        return list != null && list.enabled; } },
                new CardItem.OnSwitched() {
                    @Override public void switched(boolean value) {
                        PriceList list = list();
                        if (list == null) return;
                        list.enabled = value;
                        PriceLists.put(list);
                    } }));

        result.add(CardItem.does("Ime", new Runnable() {
                    @Override public void run() {
                        final PriceList list = list();
                        if (list == null) return;
                        PriceListText.askName(CenikActivity.this, "Ime cenika",
                                list.name, new PriceListText.OnName() {
                            @Override public void named(String entered) {
                                // The name is written to the list found when the dialog returns,
                                // not to the one captured when it opened, so a list deleted in the
                                // meantime is left alone.
                                PriceList current = list();
                                if (current == null) return;
                                current.name = entered;
                                PriceLists.put(current);
                                refresh();
                            } });
                    } })
                .withSubtitle(new CardItem.Subtitle() {
                    @Override public String read() {
                        PriceList list = list();
                        return list == null ? "" : list.name; } }));

        result.add(CardItem.toggle("Velja za vse kupce", new CardItem.Switched() {
                    @Override public boolean read() {
                        PriceList list = list();
                        return list != null && list.allBuyers; } },
                new CardItem.OnSwitched() {
                    @Override public void switched(boolean value) {
                        PriceList list = list();
                        // Returns early when the value is unchanged, so no rebuild happens.
                        // Switching on empties the partner codes, so switching back off starts
                        // with no partners. The rebuild then shows or hides the partner group.
                        if (list == null || list.allBuyers == value) return;
                        list.allBuyers = value;
                        if (value) list.partnerCodes().clear();
                        PriceLists.put(list);
                        rebuild();
                    } })
                .withSubtitle("Tudi brez izbranega kupca. Kupcu s svojim cenikom velja, kjer njegov cenik za artikel nima pravila."));

        // The date cards and the time cards each share one builder, and the boolean selects the
        // from or the to bound.
        result.add(dateCard("Velja od", true));
        result.add(dateCard("Velja do", false));

        result.add(timeCard("Ura od", true));
        result.add(timeCard("Ura do", false));
        result.add(CardItem.does("Dnevi", new Runnable() {
                    @Override public void run() { pickWeekdays(); } })
                .withSubtitle(new CardItem.Subtitle() {
                    @Override public String read() {
                        PriceList list = list();
                        return list == null ? "" : PriceListText.weekdays(list.weekdays); } }));
        return result;
    }

    /**
     * An empty stored time is shown as no limit rather than as a blank subtitle.
     */
    private CardItem timeCard(String label, final boolean from) {
        return CardItem.does(label, new Runnable() {
            @Override public void run() { pickTime(from); } })
                .withSubtitle(new CardItem.Subtitle() {
                    @Override public String read() {
                        PriceList list = list();
                        if (list == null) return "";
                        String time = from ? list.timeFrom() : list.timeTo();
                        return time.isEmpty() ? "Brez omejitve" : time; } });
    }

    private void pickTime(final boolean from) {
        PriceList list = list();
        if (list == null) return;

        String existing = from ? list.timeFrom() : list.timeTo();
        // With nothing stored, the from picker starts at 00:00 and the to picker at 23:00. A
        // stored value is parsed only when it is five characters long; for example, "07:30" gives
        // hour 7 and minute 30. If parsing fails partway through, the fields already parsed are
        // kept.
        int hour = from ? 0 : 23, minute = 0;
        if (existing.length() == 5) {
            try {
                hour = Integer.parseInt(existing.substring(0, 2));
                minute = Integer.parseInt(existing.substring(3, 5));
            } catch (NumberFormatException ignored) {
            }
        }

        // The final true selects 24-hour mode, and the chosen time is stored zero-padded as HH:mm;
        // for example, 7 and 5 become "07:05".
        TimePickerDialog picker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                setTime(from, String.format(Locale.ROOT, "%02d:%02d", hourOfDay, minute));
            } }, hour, minute, true);
        // The neutral button clears this bound by storing an empty string, which later reads as no
        // limit.
        picker.setButton(DialogInterface.BUTTON_NEUTRAL, "Brez omejitve", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                setTime(from, "");
            } });
        picker.show();
    }

    /**
     * Builds the pair that would result and rejects only two equal non-empty times, such as from
     * "08:00" and to "08:00". A from later than the to, such as 22:00 to 06:00, is stored as it
     * is, and an empty from is accepted with any to.
     */
    private void setTime(boolean from, String time) {
        PriceList list = list();
        if (list == null) return;

        String timeFrom = from ? time : list.timeFrom();
        String timeTo = from ? list.timeTo() : time;
        if (!timeFrom.isEmpty() && timeFrom.equals(timeTo)) {
            PriceListText.warn(this, "Ura \"od\" in ura \"do\" sta enaki.");
            return;
        }
        list.timeFrom = timeFrom;
        list.timeTo = timeTo;
        PriceLists.put(list);
        refresh();
    }

    private void pickWeekdays() {
        final PriceList list = list();
        if (list == null) return;

        final boolean[] days = new boolean[7];
        for (int day = 1; day <= 7; day++) {
            // A stored mask of 0 means no restriction, and the dialog shows it with no day ticked
            // rather than with all seven ticked.
            days[day - 1] = list.weekdays != 0 && list.hasWeekday(day);
        }

        DialogStyle.show(new AlertDialog.Builder(this)
                .setTitle("Dnevi")
                .setMultiChoiceItems(PriceListText.WEEKDAY_NAMES, days, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which, boolean checked) {
                        // The array is shared by the tick listener and the save button. Cancelling
                        // simply drops it, and the stored mask stays unchanged.
                        days[which] = checked;
                    } })
                .setPositiveButton("Shrani", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        PriceList current = list();
                        if (current == null) return;
                        // Builds the mask from the ticked days through PriceList.weekdayBit.
                        // Ticking none also yields 0, so both no days and all days save as no
                        // restriction.
                        int mask = 0;
                        for (int day = 1; day <= 7; day++) {
                            if (days[day - 1]) mask |= PriceList.weekdayBit(day);
                        }
                        // every day selected is stored as no restriction
                        current.weekdays = mask == 0x7F ? 0 : mask;
                        PriceLists.put(current);
                        refresh();
                    } })
                .setNegativeButton("Prekliči", null)
                .create());
    }



    /**
     * Called only from cards() after its null check, so list() is assumed to be non-null here.
     * Each partner code gets one compact card named through partnerName, and tapping it asks to
     * remove that partner. The add card opens the buyer list in pick mode, and the choice returns
     * under REQUEST_PARTNER.
     */
    private List<CardItem> partnerCards() {
        List<CardItem> result = new ArrayList<>();
        for (final String code : list().partnerCodes()) {
            result.add(CardItem.does(partnerName(code), new Runnable() {
                        @Override public void run() { confirmRemovePartner(code); } })
                    .compact());
        }
        result.add(CardItem.does("Dodaj partnerja", new Runnable() {
                    @Override public void run() {
                        Intent
                        intent = new Intent(CenikActivity.this, BuyersActivity.class);
                        intent.putExtra("EXTRAPICKBUYERSACTIVITY", true);
                        startActivityForResult(intent, REQUEST_PARTNER);
                    } })
                .withSubtitle(list().partnerCodes().isEmpty()
                        ? "Noben partner – cenik se ne uporablja"
                        : "Izberi iz šifranta partnerjev"));
        return result;
    }



    /**
     * Lists the price rules first, then the bundle rules, then the add card. Each card captures
     * only the scope and target of its rule and looks the live rule up again on tap, so the dialog
     * edits the rule as it is stored now. A tap on a rule that has since been removed does
     * nothing.
     */
    private List<CardItem> rules() {
        List<CardItem> result = new ArrayList<>();

        for (final PriceRule rule : list().rules()) {
            final String scope = rule.scope;
            final String target = rule.target();
            result.add(CardItem.does(PriceListText.target(rule), new Runnable() {
                        @Override public void run() {
                            PriceList list = list();
                            PriceRule live = list == null ? null
                                    : list.ruleFor(scope, target);
                            if (live == null) return;
                            PriceRuleDialog.edit(CenikActivity.this, list.id, live, onChanged);
                        } })
                    .withValue(PriceListText.shortValue(rule)).compact());
        }

        for (final BundleRule bundle : list().bundles()) {
            final String scope = bundle.scope;
            final String target = bundle.target();
            result.add(CardItem.does(PriceListText.target(scope, target), new Runnable() {
                        @Override public void run() {
                            PriceList list = list();
                            BundleRule live = list == null ? null
                                    : list.bundleFor(scope, target);
                            if (live == null) return;
                            PriceRuleDialog.editBundle(CenikActivity.this, list.id, live, onChanged);
                        } })
                    .withValue(PriceListText.shortValue(bundle)).compact());
        }

        // The extra Runnable lets the add dialog open the article list in pick mode. The picked
        // code comes back under REQUEST_ARTICLE and opens PriceRuleDialog.forArticle.
        result.add(CardItem.does("Dodaj pravilo", new Runnable() {
                    @Override public void run() {
                        PriceRuleDialog.add(CenikActivity.this,
                                list().id, onChanged,
                                new Runnable() {
                            @Override public void run() {
                                Intent intent = new Intent(CenikActivity.this, ArticleActivity.class);
                                intent.putExtra("EXTRAPICKARTICLESACTIVITY", true);
                                startActivityForResult(intent, REQUEST_ARTICLE);
                            } });
                    } })
                .withSubtitle("Za artikel, kategorijo ali vse artikle"));
        return result;
    }



    /**
     * An empty stored date shows as no limit; any other value is formatted through
     * PriceListText.date.
     */
    private CardItem dateCard(String label, boolean from) {
        return CardItem.does(label, new Runnable() {
            @Override public void run() { pickDate(from); } })
                .withSubtitle(new CardItem.Subtitle() {
                    @Override public String read() {
                        PriceList list = list();
                        if (list == null) return "";
                        String date = from ? list.validFrom() : list.validTo();
                        return date.isEmpty() ? "Brez omejitve" : PriceListText.date(date); } });
    }

    private void pickDate(final boolean from) {
        PriceList list = list();
        if (list == null) return;

        String existing = from ? list.validFrom() : list.validTo();
        Calendar shown = Calendar.getInstance();
        // The picker starts on today unless a ten-character stored value parses at fixed offsets
        // as year, month and day. Calendar months count from 0, which is why the month is lowered
        // by one here and raised by one when the picked date is formatted.
        if (existing.length() == 10) {
            try {
                shown.set(Integer.parseInt(existing.substring(0, 4)),
                        Integer.parseInt(existing.substring(5, 7)) - 1,
                        Integer.parseInt(existing.substring(8, 10)));
            } catch (NumberFormatException ignored) {
            }
        }

        DatePickerDialog picker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override public void onDateSet(DatePicker view, int year, int month, int day) {
                // Stored zero-padded as year-month-day, which is the form setDate relies on when
                // it compares two dates as strings.
                setDate(from, String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day));
            } }, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH));
        picker.setButton(DialogInterface.BUTTON_NEUTRAL, "Brez omejitve", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                setDate(from, "");
            } });
        picker.show();
    }

    /**
     * Rejects only a from date that comes after the to date. Plain string comparison gives
     * calendar order because both values are zero-padded with the year first. Equal dates pass, so
     * a one-day range is allowed, and an empty bound on either side skips the check.
     */
    private void setDate(boolean from, String date) {
        PriceList list = list();
        if (list == null) return;

        String validFrom = from ? date : list.validFrom();
        String validTo = from ? list.validTo() : date;
        if (!validFrom.isEmpty() && !validTo.isEmpty() && validFrom.compareTo(validTo) > 0) {
            PriceListText.warn(this, "Datum \"velja od\" je za datumom \"velja do\".");
            return;
        }
        list.validFrom = validFrom;
        list.validTo = validTo;
        PriceLists.put(list);
        refresh();
    }



    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results without data are ignored for both request codes.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        // An article pick with a non-empty code opens the rule dialog preset for that article, and
        // onChanged rebuilds the screen afterwards.
        if (requestCode == REQUEST_ARTICLE) {
            String sifra = data.getStringExtra("EXTRACHOSENSIFRAARTICLESACTIVITY");
            PriceList list = list();
            if (list != null && sifra != null && !sifra.isEmpty()) {
                PriceRuleDialog.forArticle(this, list.id, sifra, onChanged);
            }
            return;
        }

        if (requestCode != REQUEST_PARTNER) return;

        String code = data.getStringExtra("EXTRACHOSENCODEBUYERSACTIVITY");
        final PriceList list = list();
        // Codes that are missing, empty or already on this list are dropped without a message.
        if (list == null || code == null || code.isEmpty() || list.hasPartner(code)) return;

        // When another list already holds the partner, the user must confirm before the code is
        // added here; otherwise it is added at once.
        PriceList other = PriceLists.ofPartner(code);
        if (other == null) {
            addPartner(code);
            return;
        }
        final String finalCode = code;
        DialogStyle.show(new AlertDialog.Builder(this)
                .setTitle(partnerName(code))
                .setMessage("Partner je na ceniku \"" + other.name + "\". Ga prestavim na ta cenik?")
                .setPositiveButton("Prestavi", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        addPartner(finalCode);
                    } })
                .setNegativeButton("Prekliči", null)
                .create());
    }

    /**
     * Looks the list up again, because this can run from a dialog button some time after the pick.
     * It then rebuilds so that the new partner card appears.
     */
    private void addPartner(String code) {
        PriceList list = list();
        if (list == null) return;
        list.partnerCodes().add(code);
        PriceLists.put(list);
        rebuild();
    }

    /**
     * Removal happens only on the positive button and acts on the list as found at that moment.
     */
    private void confirmRemovePartner(final String code) {
        DialogStyle.show(new AlertDialog.Builder(this)
                .setTitle(partnerName(code))
                .setMessage("Odstranim partnerja s cenika? Spet bo kupoval po cenah iz šifranta.")
                .setPositiveButton("Odstrani", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        PriceList list = list();
                        if (list == null) return;
                        list.partnerCodes().remove(code);
                        PriceLists.put(list);
                        rebuild();
                    } })
                .setNegativeButton("Prekliči", null)
                .create());
    }

    /**
     * Reads the buyer code list from EntryActivity's static field. Any missing level gives an
     * empty list, so names then fall back to codes. The first row is skipped, and rows with fewer
     * than two columns are dropped, because partnerName reads column 0 as the code and column 1 as
     * the name.
     */
    private static List<Row> partners() {
        List<Row> result = new ArrayList<>();
        if (EntryActivity.fetchAndStoreSifrant == null
                || EntryActivity.fetchAndStoreSifrant.sifrantKupcev == null
                || EntryActivity.fetchAndStoreSifrant.sifrantKupcev.rows == null) {
            return result;
        }
        List<Row> rows = EntryActivity.fetchAndStoreSifrant.sifrantKupcev.rows;
        for (int i = 1; i < rows.size(); i++) {
            Row row = rows.get(i);
            if (row != null && row.columns != null && row.columns.size() > 1) {
                result.add(row);
            }
        }
        return result;
    }

    /**
     * Scans the rows in a linear pass, comparing trimmed codes, and returns the trimmed name of
     * the first match. If no row matches, it returns the code itself.
     */
    private static String partnerName(String code) {
        for (Row partner : partners()) {
            String partnerCode = partner.columns.get(0).getValue().trim();
            if (code.equals(partnerCode)) {
                return partner.columns.get(1).getValue().trim();
            }
        }
        return code;
    }


    private void confirmDelete() {
        final PriceList list = list();
        if (list == null) return;

        // Deletion uses the id captured when the dialog opened. finish then returns to the list
        // screen, which rebuilds in onResume, so the deleted list disappears there.
        DialogStyle.show(new AlertDialog.Builder(this)
                .setTitle("Izbriši cenik")
                .setMessage("Izbrišem cenik \"" + list.name
                        + "\"? Partnerji na njem bodo spet kupovali po cenah iz šifranta.")
                .setPositiveButton("Izbriši", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        PriceLists.delete(list.id);
                        finish();
                    } })
                .setNegativeButton("Prekliči", null)
                .create());
    }

    /**
     * Returns null when the extra is missing or the list has been deleted, and every caller checks
     * for that.
     */
    private PriceList list() {
        return PriceLists.find(getIntent().getStringExtra(EXTRA_ID));
    }
}
