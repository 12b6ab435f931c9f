package si.valrinia.POS_local.common.touchscreen_sifrant;

import java.util.ArrayList;
import java.util.List;

/**
 * One category of the touchscreen sifrant: a page of article tiles. id is the local identity,
 * serverKey the identity of the server page it came from ("" for a local category). Text getters
 * never return null.
 */
public class SifrantCategory {
    private String id;
    private String serverKey;
    private String name;
    /** Hex colour, "" for the default one. */
    private String color;
    private boolean hidden;
    private int nCol;
    private List<SifrantTile> tiles;

    public SifrantCategory() {
    }

    public SifrantCategory(String id, String serverKey, String name, int nCol) {
        this.id = id;
        this.serverKey = serverKey;
        this.name = name;
        this.nCol = nCol;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getServerKey() {
        return serverKey == null ? "" : serverKey;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color == null ? "" : color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public int getnCol() {
        return nCol;
    }

    public List<SifrantTile> getTiles() {
        // Created on first read and kept, so additions to the returned list persist.
        if (tiles == null) tiles = new ArrayList<>();
        return tiles;
    }
}
