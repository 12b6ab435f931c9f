package si.valrinia.POS_local.entry;

/** The pages the entry screen shows. */
public enum EntryPage {
    CONFIGURATION,
    IMPORT,
    LOGIN
}
