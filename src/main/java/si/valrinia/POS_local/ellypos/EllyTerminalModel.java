package si.valrinia.POS_local.ellypos;

/**
 * One terminal of the gateway's terminal list; Gson fills the fields from the JSON names.
 */
public class EllyTerminalModel {

    private String terminalId;

    private String name;

    private String location;

    public String getTerminalId() {
        return terminalId;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }
}
