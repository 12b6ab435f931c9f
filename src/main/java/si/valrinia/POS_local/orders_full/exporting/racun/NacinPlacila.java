package si.valrinia.POS_local.orders_full.exporting.racun;

/**
 * Payment method of an exported racun (Gson: externalId, name).
 */
public class NacinPlacila {
    private String externalId;
    private String name;

    public void setExternalId(String externalId) { this.externalId = externalId; }
    public void setName(String name) { this.name = name; }
}
