package si.valrinia.POS_local.kiosk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.order_finishing.OrderViewModelCreator;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;

/** The kiosk's orders go to its Valrinia folder (Kiosk_narocila/) as JSON
 *  files, dated and numbered. This class assigns the next number and
 *  uploads the current cart as an order. */
final class KioskNarocilo {

    /** Valrinia folder the kiosk orders go to: /Kiosk_narocila/, files named
     *  yyyy-MM-dd HHmmss-Kiosk_<number>.json. */
    static final String FOLDER = "Kiosk_narocila";

    private KioskNarocilo() {
    }

    /** The number for the next order: one above the last, wrapping to
     *  {@code range.from} beyond the range's end, never below it. */
    static int next(KioskNumberRange range, String lastNumberKey) {
        // 0 lies below every range's start (from is at least 1), so an empty or unparseable stored
        // value makes following() return range.from.
        int last = 0;
        try {
            // Text that doesn't parse as an int is caught below and leaves last at 0.
            last = Integer.parseInt(GPersistentString.Get(lastNumberKey).trim());
        } catch (NumberFormatException ignored) {
            // nothing usable stored -> first number of the range
        }
        return range.following(last);
    }

    /** Remembers {@code number} as the last one issued. */
    static void commit(String lastNumberKey, int number) {
        // next() does not store anything. A number that is fetched but never committed is handed
        // out again by the following next().
        GPersistentString.Set(lastNumberKey, String.valueOf(number));
    }

    /** Builds the order JSON file from the current cart and uploads it to
     *  Valrinia; returns the order view model built from the same cart. */
    static OrderViewModel upload(int number, boolean paid, String payment) throws Exception {
        // All three checks throw before anything is built or uploaded, so a failed upload attempt
        // leaves no file behind.
        IDataAccessor accessor = DataAccessorSingleton.getInstance();
        if (accessor == null) {
            throw new Exception("Kiosk ni povezan z Birokratom.");
        }
        if (GGlobals.vpisaniOperater == null) {
            throw new Exception("Na kiosku ni prijavljenega operaterja.");
        }
        ITableCursor cursor = KioskCart.cursor();
        if (cursor.getOrderList().isEmpty()) {
            throw new Exception("Naročilo je prazno.");
        }
        OrderViewModel order = new OrderViewModelCreator(cursor, GGlobals.vpisaniOperater)
                .setAllValues("Kiosk " + number, payment);
        // The table name is the bare number, while the order itself is titled "Kiosk <number>".
        order.setTableName(String.valueOf(number));
        FursFiscalData furs = GPersistentFursData.GetOrNull();
        // Without fiscal data, the device id and tax number go into the JSON as empty strings.
        KioskOrderJson json = KioskOrderJson.of(number, paid, payment,
                furs == null ? "" : furs.getElectronicDeviceId(),
                furs != null ? furs.getTaxnum() : "", cursor.getOrderList());
        // Locale.US keeps the digits ASCII in the file name. The name only changes once per
        // second, so two uploads with the same number in the same second overwrite each other.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HHmmss", Locale.US).format(new Date());
        accessor.UploadWithOverwrite("/" + FOLDER + "/" + timestamp + "-Kiosk_" + number + ".json",
                GsonProvider.get().toJson(json));
        return order;
    }
}
