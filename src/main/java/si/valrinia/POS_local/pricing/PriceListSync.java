package si.valrinia.POS_local.pricing;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;

/**
 * Moves the price lists between the device and the server.
 */
public final class PriceListSync {

    public static final String FILE_NAME = "price_lists.json";

    private static final Object UPLOAD_LOCK = new Object();
    private static final AtomicInteger UPLOAD_SEQ = new AtomicInteger();

    private PriceListSync() {
    }

    /**
     * Fetches the file from the server and takes it in. When the server has no readable file,
     * the lists on this device, if any, are uploaded instead.
     */
    public static void importFromServer(IDataAccessor accessor) {
        // Devices that keep their data on the device never exchange lists with the server.
        if (accessor == null || Provisioning.keepsDataOnDevice()) return;
        try {
            String json = download(accessor);
            // A file that parses to no lists at all still replaces the local ones. Only a missing
            // or unreadable file triggers the upload.
            if (json == null || !PriceLists.replaceFrom(json)) {
                // Nothing usable on the server: send it what this device has.
                if (!PriceLists.all().isEmpty()) {
                    accessor.UploadWithOverwrite(FILE_NAME, PriceLists.serialize(PriceLists.all()));
                }
            }
        } catch (Exception ignored) {
            // offline is normal; the file on this device is already what it should be
        }
    }

    /** The file as it stands on the server, or {@code null} — no error when there is nothing; a failed exchange throws. */
    static String download(IDataAccessor accessor) {
        try {
            ArrayList<String> found = accessor.Search("", "price_lists");
            if (found == null) return null;
            for (String path : found) {
                // Any found path ending in the file name counts, and the first non-empty one is
                // taken.
                if (path.endsWith(FILE_NAME)) {
                    String content = accessor.DownloadFile(path);
                    if (content != null && !content.isEmpty()) return content;
                }
            }
        } catch (Exception e) {
            // the exchange with the server failed; this must not look like a missing file
            throw new RuntimeException(e);
        }
        return null;
    }

    /**
     * Sends the freshly saved file to the server on a background thread; failures are ignored.
     */
    static void uploadBestEffort(final String json) {
        if (json == null || Provisioning.keepsDataOnDevice()) return;

        // One thread is started per save, and json is the text as it stood at the moment of
        // saving.
        final int seq = UPLOAD_SEQ.incrementAndGet();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (UPLOAD_LOCK) {
                        if (seq != UPLOAD_SEQ.get()) return;
                        IDataAccessor accessor = DataAccessorSingleton.getInstance();
                        if (accessor != null) accessor.UploadWithOverwrite(FILE_NAME, json);
                    }
                } catch (Exception ignored) {
                    // never to the cashier
                }
            }
        }).start();
    }

}
