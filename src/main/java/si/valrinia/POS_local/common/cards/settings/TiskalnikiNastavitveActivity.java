/*
 * A card menu screen for printer settings, whose list of cards depends on the stored printer type.
 * A type choice and a test print are always offered. Non-Pax printers get a status card, and
 * Bluetooth printers a printer chooser. Bluetooth printers other than Telpo also get a code-page
 * choice and a code-page test. The connection check, test print and code-page test all end in
 * report(), which stores a text and a good/bad flag and refreshes, so the status card's subtitle
 * and colour read them back. Changing the type or the chosen printer clears the stored result, so
 * the card shows the live state again.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.printing.BackgroundPrint;
import si.valrinia.POS_local.printing.CodePageTest;
import si.valrinia.POS_local.printing.PrinterProbe;
import si.valrinia.POS_local.printing.TestDocument;
import si.valrinia.POS_local.printing.printer.PrinterChooser;
import si.valrinia.POS_local.printing.printer.PrinterCodePage;
import si.valrinia.POS_local.printing.printer.PrinterType;
import si.valrinia.POS_local.printing.printer.ThermalPrinter2;
import si.valrinia.POS_local.printing.printer.sunmi.SunmiPrinter;

/**
 * Printing: its type, which printer to use, and whether it prints.
 */
public class TiskalnikiNastavitveActivity extends CardMenuActivity {

    /**
     * The result of the last check or print, shown on the status card.
     */
    private String outcome;

    /**
     * Whether {@link #outcome} is good news, so the line can be
     * coloured accordingly.
     */
    private boolean outcomeIsGood;

    @Override
    protected String screenTitle() {
        return "Tiskalniki";
    }

    @Override
    protected List<CardItem> cards() {
        // The list is rebuilt from the current printer type each time cards() runs, which is why a
        // type change calls rebuild().
        List<CardItem> cards = new ArrayList<>();

        cards.add(

            StoredChoice
                .of("Tip tiskalnika",
                    "printerTip",
                    PrinterType.LABELS,
                    PrinterType.VALUES,
                    new Runnable() {
                        @Override
                        public void run() {
                            // The old result no longer speaks for the printer
                            // that has been chosen in its place.
                            outcome = null;
                            // Rebuild rather than refresh: the type decides whether the status,
                            // chooser and code-page cards exist at all.
                            rebuild();
                        }
                    })
                .withSubtitle(
                    new CardItem.Subtitle() {
                        @Override
                        public String read() {
                            // Replaces the choice's own subtitle with the description PrinterType
                            // gives for the stored type.
                            return PrinterType.describe();
                        }
                    }));

        // For Pax no status card is built, so describeStatus() and statusColour() are then never
        // shown.
        if (!PrinterType.isPax()) {
            cards.add(
                CardItem
                    .does("Stanje tiskalnika", new Runnable() {
                        @Override
                        public void run() {
                            checkConnection();
                        }
                    })
                    .withSubtitle(
                        new CardItem.Subtitle() {
                            @Override
                            public String read() {
                                return describeStatus();
                            }
                        })
                    .withSubtitleColour(
                        new CardItem.SubtitleColour() {
                            @Override
                            public int read() {
                                return statusColour();
                            }
                        }));
        }

        // Choosing a printer applies only to Bluetooth printers.
        if (PrinterType.isBluetooth()) {
            cards.add(
                CardItem
                    .does("Izberi tiskalnik", new Runnable() {
                        @Override
                        public void run() {
                            choosePrinter();
                        }
                    })
                    .withSubtitle(
                        new CardItem.Subtitle() {
                            @Override
                            public String read() {
                                return PrinterChooser.describeSelected();
                            }
                        }));
        }

        // Only Bluetooth printers other than Telpo offer a code page to choose.
        if (PrinterType.isBluetooth() && !PrinterType.isTelpo()) {
            // No callback is passed, so changing the code page keeps the last result and does not
            // rebuild.
            cards.add(StoredChoice
                .of("Kodna stran",
                    "printerKodnaStran",
                    PrinterCodePage.LABELS,
                    PrinterCodePage.VALUES)
                .withSubtitle("Ce se besedilo ne natisne ali sumniki niso pravilni, uporabite Preizkus kodnih strani"));
        }

        // Added for every printer type, with no check that a printer has been chosen.
        cards.add(CardItem.does("Preizkusni tisk", new Runnable() {
            @Override
            public void run() {
                testPrint();
            }
        }).withSubtitle("Natisne preizkusno stran"));

        if (PrinterType.isBluetooth() && !PrinterType.isTelpo()) {
            cards.add(CardItem
                .does("Preizkus kodnih strani", new Runnable() {
                @Override
                public void run() {
                    codePageTest();
                }
            })
                .withSubtitle("Natisne šumnike v vseh kodnih straneh"));
        }

        return cards;
    }

    private void choosePrinter() {
        PrinterChooser.choose(this,
            new Runnable() {
            @Override
            public void run() {
                // The old result was about the printer that is no
                // longer there.
                outcome = null;
                // refresh() is enough here, since the set of cards depends only on the type, which
                // has not changed.
                refresh();
            }
        });
    }

    private void checkConnection() {

        // A Bluetooth printer has to be chosen before it can be connected to.
        if (PrinterType.isBluetooth() && !PrinterChooser.isSelected()) {
            Utility.showWarningDialog(this, "Tiskalnik ni izbran. Izberite ga s kartico Izberi tiskalnik.");
            return;
        }

        // PrinterProbe gets one callback for success and one for failure; each ends in report(),
        // so the status card shows the latest attempt.
        PrinterProbe.go(this,
            new Runnable() {
            @Override
            public void run() {
                report("Povezava je vzpostavljena, ob " + now(), true);
            }
        },
            new Consumer<Exception>() {
            @Override
            public void accept(Exception failure) {
                report(messageOf(failure), false);
                // Besides the red status line, the failure is also shown in a dialog, but only
                // when say() finds that one can be shown.
                say(failure);
            }
        });
    }

    private void testPrint() {

        // The test document is sent to the printer as it is, uncomposed.
        BackgroundPrint.goUncomposed(this, TestDocument.lines(this),
            new Runnable() {
            @Override
            public void run() {
                report("Preizkusna stran natisnjena ob " + now(), true);
            }
        },
            new Consumer<Exception>() {
            @Override
            public void accept(Exception failure) {
                report(messageOf(failure), false);
                say(failure);
            }
        });
    }

    private void codePageTest() {

        // The test prints on the chosen printer, so one has to be chosen first.
        if (!PrinterChooser.isSelected()) {
            Utility.showWarningDialog(this, "Tiskalnik ni izbran. Izberite ga s kartico Izberi tiskalnik.");
            return;
        }

        // Reached only with a printer chosen; its outcome is reported the same way as a probe or
        // test print.
        CodePageTest.go(this,
            new Runnable() {
            @Override
            public void run() {
                report("Preizkus kodnih strani natisnjen ob " + now(), true);
            }
        },
            new Consumer<Exception>() {
            @Override
            public void accept(Exception failure) {
                report(messageOf(failure), false);
                say(failure);
            }
        });
    }

    /**
     * The order of the checks decides the text. An unchosen Bluetooth printer comes before any
     * stored result, which comes before the live connection. For example, with a Bluetooth printer
     * chosen, no check run yet and ThermalPrinter2 not connected, it returns "Povezava ni bila
     * preverjena".
     */
    private String describeStatus() {

        if (PrinterType.isBluetooth() && !PrinterChooser.isSelected()) {
            return "Tiskalnik ni izbran";
        }

        if (outcome != null) {
            return outcome;
        }

        boolean open;
        // The live state is asked of the singleton that matches the type: SunmiPrinter for Sunmi,
        // ThermalPrinter2 for every other type.
        if (PrinterType.isSunmi()) {
            open = SunmiPrinter.getInstance().isConnected();
        } else {
            open = ThermalPrinter2.getInstance().isConnected();
        }

        return open ? "Povezava je odprta" : "Povezava ni bila preverjena";
    }

    private int statusColour() {
        // With no stored result the colour is 0 rather than green or red; with one, the flag set
        // by report() picks between them.
        if (outcome == null) return 0;
        return outcomeIsGood ? R.color.tina_green : R.color.tina_red;
    }

    /**
     * Text and flag are always set together, so the colour cannot belong to an older message, and
     * refresh() makes the status card read them again.
     */
    private void report(String text, boolean good) {
        outcome = text;
        outcomeIsGood = good;
        refresh();
    }

    /**
     * Builds a message that is never empty. A null failure gives "Neznana napaka". A null or blank
     * message falls back to the class name, so an IOException without a message gives
     * "IOException".
     */
    private static String messageOf(Exception failure) {
        String message = failure == null ? null : failure.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return failure == null ? "Neznana napaka" : failure.getClass().getSimpleName();
        }
        return message;
    }

    /**
     * Asks BackgroundPrint.canShowDialog first, so no dialog is raised when it says one cannot be
     * shown.
     */
    private void say(Exception failure) {
        if (BackgroundPrint.canShowDialog(this)) {
            Utility.showWarningDialog(this, messageOf(failure));
        }
    }

    /**
     * 24-hour hours and minutes in the default locale, for example "14:05", appended to the
     * success texts.
     */
    private static String now() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
    }

    /**
     * The superclass handles the result first.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 100 is answered; results for any other code are left to the superclass
        // alone.
        if (requestCode != 100) return;

        // When the first result is granted, the printer chooser is opened again. A denial or an
        // empty result leaves things as they are.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            choosePrinter();
        }
    }
}
