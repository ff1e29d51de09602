package app.map.ui;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public class OpenTopoAltSource implements TileSourceInfo {

    public OpenTopoAltSource() {
    }

    @Override
    public String getName() {
        return "OpenTopo";
    }

    @Override
    public int getMaxZoom() {
        return 14;
    }

    @Override
    public OnlineTileSourceBase getTileSource() {
        // Uses the same name and URL as OpenTopoSource but with zoom 4 to 14. The getters match
        // these limits.
        return new XYTileSource("OpenTopo", 4, 14, 256, ".png",
                new String[] { "https://opentopomap.org/" });
    }

    @Override
    public int getMinZoom() {
        return 4;
    }

    @Override
    public int getOrdinal() {
        return 5;
    }

}
