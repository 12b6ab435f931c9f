package si.valrinia.POS_local.till.mize;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import si.valrinia.POS_local.common.ColorSwatchGrid;
import si.valrinia.POS_local.common.touchscreen_sifrant.CategoryPalette;
import si.valrinia.POS_local.till.TillTables;

/** Asks a table's name and colour; colours other tables use are marked. */
public final class TableEditDialog {

    /** Gets the confirmed name and colour. */
    public interface OnSaved {
        void onSaved(String name, int color);
    }

    private TableEditDialog() {
    }

    public static void show(Context context, int table, OnSaved onSaved) {
        EditText name = new EditText(context);
        name.setSingleLine(true);
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        name.setHint("Ime mize");
        name.setText(TillTables.label(table));

        final int[] color = {TillTables.color(table)};
        String current = color[0] == -1 ? null : TillTables.colorHex(table);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(20 * context.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad / 2, pad, 0);
        content.addView(name);
        content.addView(ColorSwatchGrid.build(context, CategoryPalette.swatches(), current,
                TillTables.colorsInUseElsewhere(table), hex -> color[0] = Color.parseColor(hex)));

        new AlertDialog.Builder(context)
                .setTitle("Uredi mizo")
                .setView(content)
                .setPositiveButton("Shrani", (d, w) ->
                        onSaved.onSaved(name.getText().toString().trim(), color[0]))
                .setNegativeButton("Prekliči", null)
                .show();
    }
}
