package si.valrinia.POS_local.printing.printer.utils;

/**
 * ESC/POS commands the legacy Bluetooth printing writes before the text: font height, alignment,
 * line feed and the character code table (ESC t n, three bytes each).
 */
public final class PrinterCommands {

    private static final byte ESC = 0x1B;

    public static final byte[] FONT_HEIGHT_DOUBLE_DISABLE = {ESC, '!', 0x00};
    public static final byte[] FONT_HEIGHT_DOUBLE_ENABLE = {ESC, '!', 0x10};

    public static final byte[] ESC_ALIGN_LEFT = {ESC, 'a', 0};
    public static final byte[] ESC_ALIGN_CENTER = {ESC, 'a', 1};
    public static final byte[] ESC_ALIGN_RIGHT = {ESC, 'a', 2};

    public static final byte[] FEED_LINE = {0x0A};

    public static final byte[] SELECT_437_CHARACTER_CODE_TABLE = {ESC, 't', 0};
    public static final byte[] SELECT_850_CHARACTER_CODE_TABLE = {ESC, 't', 2};
    public static final byte[] SELECT_860_CHARACTER_CODE_TABLE = {ESC, 't', 3};
    public static final byte[] SELECT_1252_CHARACTER_CODE_TABLE = {ESC, 't', 16};
    public static final byte[] SELECT_852_CHARACTER_CODE_TABLE = {ESC, 't', 18};
    public static final byte[] SELECT_858_CHARACTER_CODE_TABLE = {ESC, 't', 19};
    public static final byte[] SELECT_1253_CHARACTER_CODE_TABLE = {ESC, 't', 47};

    private PrinterCommands() {}
}
