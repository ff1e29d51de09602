package app.map.ui;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public class OpenTopoSource implements TileSourceInfo {

    public OpenTopoSource() {
    }

    @Override
    public String getName() {
        return "OpenTopo";
    }

    @Override
    public int getMaxZoom() {
        return 15;
    }

    @Override
    public OnlineTileSourceBase getTileSource() {
        // Builds a new instance on each call, with zoom 7 to 15 matching the getters and 256-pixel
        // PNG tiles over HTTPS.
        return new XYTileSource("OpenTopo", 7, 15, 256, ".png",
                new String[] { "https://opentopomap.org/" });
    }

    @Override
    public int getMinZoom() {
        return 7;
    }

    @Override
    public int getOrdinal() {
        return 4;
    }

}
