package si.valrinia.POS_local.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

public final class DocumentName {

    private DocumentName() {
    }

    /**
     * Prikazno ime izbrane datoteke.
     * Če ga ni mogoče dobiti, ga vzamemo iz zadnjega dela poti.
     */
    public static String of(Context context, Uri uri) {
        if (uri == null) return "";
        // Try-with-resources closes the cursor. Any provider failure ends in the catch and falls
        // back to the path.
        try (Cursor cursor = context.getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && !name.trim().isEmpty()) return name.trim();
            }
        } catch (Exception ignored) {
        } // ime ni znano: uporabimo pot
        String path = uri.getLastPathSegment();
        if (path == null) return "";
        // Keeps the text after the last slash; for example, "primary:Download/a.pdf" gives
        // "a.pdf".
        int slash = path.lastIndexOf('/');
        return slash == -1 ? path : path.substring(slash + 1);
    }
}
