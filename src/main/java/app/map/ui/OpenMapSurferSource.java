package app.map.ui;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public class OpenMapSurferSource implements TileSourceInfo {
    @Override
    public String getName() {
        return "OpenMapSurfer";
    }

    @Override
    public int getMaxZoom() {
        return 17;
    }

    @Override
    public OnlineTileSourceBase getTileSource() {
        // Builds a new instance on each call, with zoom 6 to 17 matching the getters and 256-pixel
        // PNG tiles.
        return new XYTileSource("OpenMapSurfer", 6, 17, 256, ".png",
                new String[] { "http://korona.geog.uni-heidelberg.de/tiles/roads/" });
    }

    @Override
    public int getMinZoom() {
        return 6;
    }

    @Override
    public int getOrdinal() {
        return 5;
    }

}
