/*
 * Lists the buyers/partners price-list rows held in the shared sifrantKupcev table, where row 0 is
 * the header whose labels locate columns, and lets the cashier search, view, pick, add, edit,
 * delete or revert partners. Intent extras choose the mode: manage opens the action menu on a tap,
 * pick returns the tapped partner's code with RESULT_OK, and the default mode offers details or
 * add-to-order and returns a row index with result code 1. recordsByIndex ties each row position
 * to its PartnerRecord by trimmed partner code. It is rebuilt after every load, background refresh
 * and write, so row notes and long-press actions follow the current rows. Changes come back from
 * PartnerFormActivity or the confirm dialogs and go through write(), which applies them on a
 * worker thread and reloads the list.
 */
package si.valrinia.POS_local.sifranti.sifrantpartnerjev;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.common.SifrantLocks;
import si.valrinia.POS_local.data.sqlite.PartnerRecord;
import si.valrinia.POS_local.data.sqlite.PartnerStore;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.orders_full.layouts.HorizontalStatusBar;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.sifranti.CodeListAdapter;
import si.valrinia.POS_local.sifranti.CodeListSpec;
import si.valrinia.POS_local.sifranti.DialogButtons;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.OnSelectedCallback;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.SifrantActivity;

/**
 * Browses the partner address book: rows showing each partner's code,
 * tax number, name and address, with add/edit/delete support backed by
 * the local partner store.
 */
public class BuyersActivity extends SifrantActivity implements OnSelectedCallback {

    /**
     * Extra that carries the int row index chosen in onSelected, or -1 when the "Odstrani" button
     * asks to clear the selected buyer.
     */
    public static String EXTRA_CHOSEN_BUYER = "EXTRACHOSENBUYERBUYERSACTIVITY";
    public static final String EXTRA_MANAGE = "EXTRAMANAGEBUYERSACTIVITY";
    public static final String EXTRA_PICK = "EXTRAPICKBUYERSACTIVITY";
    public static final String EXTRA_CHOSEN_CODE = "EXTRACHOSENCODEBUYERSACTIVITY"; // Extra: chosen buyer's partner code

    /**
     * Header labels naming the list columns; COLUMN_CODE is also looked up by prefix in the header
     * row to find the partner-code column.
     */
    private static final String COLUMN_CODE = "Oznaka";
    private static final String COLUMN_NAME = "Partner";
    private static final String COLUMN_POST_CODE = "Po";
    private static final String COLUMN_STREET = "Ulica";
    private static final String COLUMN_TAX_NUMBER = "Dav";
    public static int EXTRA_RESULT_CODE = 5213;

    private static final String COLUMN_CITY = "Kraj";

    /**
     * The action labels are both shown in the menu and compared with equals() to dispatch the
     * tapped item, so they must stay distinct from each other and from SHOW_DETAILS.
     */
    private static final String ACTION_DELETE = "Izbriši";
    private static final String ACTION_EDIT = "Uredi";
    // Revert discards this till's overrides, returning the row to Valrinia's version.
    private static final String ACTION_REVERT = "Povrni na Birokratovo različico";

    private static final String ADD_TO_ORDER = "Dodaj na račun";
    private static final String SHOW_DETAILS = "Podrobnosti";
    private static final String BAR_FILL_COLOR = "#E8EBFC";
    private static final String BAR_STROKE_COLOR = "#C3CBF5";
    private static final int REMOVE_BUTTON_WIDTH_DP = 88;
    private static final int REMOVE_BUTTON_HEIGHT_DP = 40;
    /**
     * Request code that onActivityResult checks before reading a partner from the form result.
     */
    private static final int REQUEST_FORM = 5232;

    /**
     * When both flags are set, manage wins because onPartnerRowClicked tests it first.
     */
    private boolean manage = false;
    private boolean pick = false;

    // Mapping by row index is rebuilt from the local DB whenever the list is
    // (re)loaded.
    private volatile Map<Integer, PartnerRecord> recordsByIndex = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Row list shared with EntryActivity; it is reassigned here after every refresh or write,
        // so code must read originals rather than keep its own copy.
        originals = EntryActivity.fetchAndStoreSifrant.sifrantKupcev.rows;
        onItemSelected = this;
        manage = getIntent().getBooleanExtra(EXTRA_MANAGE, false);
        pick = getIntent().getBooleanExtra(EXTRA_PICK, false);
        init();
        setupList(partnerSpec(), this::onPartnerRowClicked);
        adapter.setOnItemLongPressed(new OnSelectedCallback() {
            @Override
            public void onSelected(int idx) {
                onPartnerLongPressed(idx);
            }
        });
        // Each row shows a note derived from its partner record.
        adapter.setRowNote(new CodeListAdapter.RowNote() {
            @Override
            public String noteFor(int originalIndex) {
                // The map is read on every call, so notes follow the latest reindex; a row with no
                // matching record passes null to noteFor.
                return PartnerFormActivity.noteFor(recordsByIndex.get(originalIndex));
            }
        });
        // Must run after originals is set, or notes and long presses would find no records.
        indexRecords();
        // The selected-buyer bar with its remove button appears only in the default mode, where
        // the caller expects an index result.
        if (!manage && !pick) {
            addRemovePartnerView();
        }
        finishInit();
        enableAdd(new Runnable() {
            @Override
            public void run() {
                // A null record opens an empty form, so a new partner is created.
                edit(null);
            }
        });
        // Row positions can shift after a refresh, so the index is rebuilt before the query is
        // reapplied.
        backgroundRefresh(ProvisionedItem.PARTNERS, "Par_", "kupci", () -> {
            originals = EntryActivity.fetchAndStoreSifrant.sifrantKupcev.rows;
            indexRecords();
            reapplyQuery();
        });
    }

    private CodeListSpec partnerSpec() {
        return new CodeListSpec(COLUMN_NAME, null, CodeListSpec.lines(
                CodeListSpec.line(new CodeListSpec.Segment(COLUMN_CODE),
                        new CodeListSpec.Segment(COLUMN_TAX_NUMBER)),
                CodeListSpec.line(new CodeListSpec.Segment(COLUMN_STREET),
                        new CodeListSpec.Segment(COLUMN_POST_CODE, "", ", "),
                        new CodeListSpec.Segment(COLUMN_CITY, "", " "))));
    }

    private void onPartnerRowClicked(int idx) {
        Row partner = originals.get(idx);
        // Takes the title from column 1 of the row, whatever the header names it.
        String name = partner.columns.get(1).getValue();
        if (manage) {
            onPartnerLongPressed(idx);
            return;
        }
        if (pick) {
            returnCode(partner);
            return;
        }
        AlertDialog chooser = new AlertDialog.Builder(this).setTitle(name).create();
        // The tapped index is captured so that both dialog buttons return that same row through
        // onSelected.
        final int clickedIndex = idx;
        chooser.setView(DialogButtons.createRow(this, SHOW_DETAILS, () -> {
            chooser.dismiss();
            // Passing a callback shows the details dialog's add-to-order button, which ends the
            // activity just as the chooser's own button does.
            details().show(partner, name, new Callable<Integer>() {
                @Override
                public Integer call() {
                    onSelected(clickedIndex);
                    return 0;
                }
            });
        }, ADD_TO_ORDER, () -> {
            chooser.dismiss();
            onSelected(clickedIndex);
        }));
        chooser.show();
    }

    @Override
    protected List<Integer> searchIndices(String query) {
        // A set, so several store hits with the same trimmed code map to their rows only once.
        Set<String> codes = new HashSet<>();
        for (PartnerRecord partner : store().search(query, 0)) {
            codes.add(partner.getCode().trim());
        }
        return indicesOfCodes(codes, COLUMN_CODE);
    }

    //------------------------------------------------------------------------------------------------------------------- <RemovePartner>
    private void addRemovePartnerView() {
        // Stays "Prazno" if the table cursor or its partner cannot be read, because any exception
        // is swallowed.
        String partner = "Prazno";
        try {
            ITableCursor cursor = GGlobals.tableCursorFactoryCreate();
            partner = cursor.getPartner().getName();
        } catch (Exception e) {}

        HorizontalStatusBar hsb = new HorizontalStatusBar(this, 1.5F)
                .setBarColors(BAR_FILL_COLOR, BAR_STROKE_COLOR)
                .setLeftViewDefault("Izbrani kupec", partner, true)
                .setRightViewButton("Odstrani", new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        try {
                            // -1 tells the caller to remove the current buyer rather than choose a
                            // row.
                            onSelected(-1);
                        } catch (Exception ex) {}
                        return null;
                    }
                }, REMOVE_BUTTON_WIDTH_DP, REMOVE_BUTTON_HEIGHT_DP)
                .createView();
        LinearLayout layout = (LinearLayout) findViewById(R.id.Items_table_buyers_root);
        layout.addView(hsb);
    }
    //------------------------------------------------------------------------------------------------------------------- </RemovePartner>

    @Override
    public void onSelected(int idx) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_CHOSEN_BUYER, idx);
        // Result code 1 separates an index result from the RESULT_OK code-string result of
        // returnCode.
        setResult(1, intent);
        finish();
    }

    private void returnCode(Row partner) {
        // The code column is found by prefix in header row 0; if it is missing or this row is too
        // short, nothing is returned and the activity stays open.
        int codeIndex = OrderListHelper.parseColumnIndex_StartsWith(originals.get(0), COLUMN_CODE);
        if (codeIndex < 0 || codeIndex >= partner.columns.size()) return;
        Intent result = new Intent();
        result.putExtra(EXTRA_CHOSEN_CODE, partner.columns.get(codeIndex).getValue().trim());
        setResult(RESULT_OK, result);
        finish();
    }

    //------------------------------------------------------------------------------------------------------------------- <Long press: edit / delete>
    private void onPartnerLongPressed(int idx) {
        Row row = originals.get(idx);
        // Only rows whose code matched a store record get a menu; other rows ignore the long
        // press.
        PartnerRecord partner = recordsByIndex.get(idx);
        if (partner == null) return;
        final Row finalRow = row;
        final String name = partner.getName();

        List<String> actions = new ArrayList<>();
        actions.add(SHOW_DETAILS);
        // Edit and delete appear only when the current lock settings allow editing a partner with
        // this local flag.
        if (SifrantLocks.current().canEditPartner(partner.isLocal())) {
            actions.add(ACTION_EDIT);
            actions.add(ACTION_DELETE);
        }
        // Revert is offered only when this till holds overrides for the partner.
        if (partner.isOverridden()) actions.add(ACTION_REVERT);
        new AlertDialog.Builder(this)
                .setTitle(name)
                .setItems(actions.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String action = actions.get(which);
                        if (SHOW_DETAILS.equals(action)) {
                            details().show(finalRow, name, null);
                        } else if (ACTION_EDIT.equals(action)) {
                            edit(partner);
                        } else if (ACTION_DELETE.equals(action)) {
                            confirmDelete(partner);
                        } else {
                            // Reached only for ACTION_REVERT, the one action left in the list.
                            confirmRevert(partner);
                        }
                    }
                })
                .show();
    }

    private void edit(PartnerRecord partner) {
        Intent form = new Intent(this, PartnerFormActivity.class);
        if (partner != null) {
            // This key must match the one PartnerFormActivity reads to load the partner; without
            // it the form starts empty.
            form.putExtra("EXTRAPARTNERIDPARTNERFORMACTIVITY", partner.getId());
        }
        startActivityForResult(form, REQUEST_FORM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled forms, results for other requests and results without data are ignored.
        if (requestCode != REQUEST_FORM || resultCode != RESULT_OK || data == null) return;
        PartnerRecord edited = (PartnerRecord) data.getSerializableExtra("EXTRAPARTNERPARTNERFORMACTIVITY");
        if (edited == null) return;
        write(new Runnable() {
            @Override
            public void run() {
                // An id of 0 marks a partner that was never stored, so it is inserted; any other
                // id updates the existing row.
                if (edited.getId() == 0) {
                    store().insert(edited);
                } else {
                    store().update(edited);
                }
            }
        });
    }

    private void confirmDelete(PartnerRecord partner) {
        // Partners not created at this till are warned that a later import will not bring them
        // back.
        String message = partner.isLocal()
                ? "Izbrišem partnerja " + partner.getName() + "?"
                : "Izbrišem partnerja " + partner.getName() + "? Ponovni uvoz ga ne bo vrnil.";
        new AlertDialog.Builder(this)
                .setTitle("Izbriši partnerja")
                .setMessage(message + "\n\nŽe izdani računi ostanejo nespremenjeni.")
                .setNegativeButton("Prekliči", null)
                .setPositiveButton("Izbriši", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        write(new Runnable() {
                            @Override
                            public void run() {
                                store().delete(partner.getId());
                            }
                        });
                    }
                })
                .show();
    }

    private void confirmRevert(PartnerRecord partner) {
        new AlertDialog.Builder(this)
                .setTitle(ACTION_REVERT)
                .setMessage("Spremembe partnerja " + partner.getName() + " na tej blagajni bodo izgubljene.")
                .setNegativeButton("Prekliči", null)
                .setPositiveButton("Povrni", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        write(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing the overrides uncovers Valrinia's
                                // row; storing the partners again makes this
                                // visible right away.
                                store().clearOverrides(partner.getId());
                                EntryActivity.fetchAndStoreSifrant.storePartnersToDatabase();
                            }
                        });
                    }
                })
                .show();
    }

    private void write(final Runnable change) {
        // The progress dialog opens on the UI thread before the worker starts.
        ApplicationStatusDisplayer.progressOpen(this, "Prosimo počakajte...", "Shranjujem");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Store changes run off the UI thread; afterwards the partner table is rebuilt
                    // and originals and the index are refreshed, so the list shows the change.
                    // recordsByIndex is volatile, so the UI thread sees the new map.
                    change.run();
                    EntryActivity.fetchAndStoreSifrant.setupSifrantKupcev();
                    originals = EntryActivity.fetchAndStoreSifrant.sifrantKupcev.rows;
                    indexRecords();
                    showWholeList();
                } catch (Exception ex) {
                    // On failure the progress dialog is closed and the message toasted on the UI
                    // thread; the list is left as it was.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ApplicationStatusDisplayer.progressClose();
                            Toast.makeText(BuyersActivity.this, "Shranjevanje ni uspelo: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    /** Rebuilds the raw row position -> PartnerRecord mapping from the local DB. */
    private void indexRecords() {
        recordsByIndex = buildRecordIndex();
    }

    /**
     * Example: with "Oznaka" at column 0, row 3 holding " P7 " matches a store record coded "P7 "
     * after both are trimmed, giving entry 3 -> that record. Row 0 is the header and is skipped.
     * If the store holds duplicate codes, the last one read wins.
     */
    private Map<Integer, PartnerRecord> buildRecordIndex() {
        Map<Integer, PartnerRecord> byIndex = new HashMap<>();
        // An empty or missing list, or a header without the code column, yields an empty map, so
        // no row gets notes or menus.
        if (originals == null || originals.isEmpty()) return byIndex;
        int codeIndex = OrderListHelper.parseColumnIndex_StartsWith(originals.get(0), COLUMN_CODE);
        if (codeIndex < 0) return byIndex;

        Map<String, PartnerRecord> byCode = new HashMap<>();
        for (PartnerRecord partner : store().getAll()) {
            byCode.put(partner.getCode().trim(), partner);
        }
        for (int i = 1; i < originals.size(); i++) {
            Row row = originals.get(i);
            // Rows shorter than the header, or with a null code, are left unmapped.
            if (codeIndex >= row.columns.size()) continue;
            String code = row.columns.get(codeIndex).getValue();
            if (code == null) continue;
            PartnerRecord partner = byCode.get(code.trim());
            if (partner != null) byIndex.put(i, partner);
        }
        return byIndex;
    }

    private PartnerDetailsDialog details() {
        // A new dialog each time, using the current header row so labels match the current
        // columns.
        return new PartnerDetailsDialog(this, originals.get(0));
    }

    private PartnerStore store() {
        return PartnerStore.Factory.getStore(this);
    }
}
