package app.map.ui;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public class MapaTurPlSource implements TileSourceInfo {

    public MapaTurPlSource() {
    }

    @Override
    public String getName() {
        return "MapaTurPL";
    }

    @Override
    public int getMaxZoom() {
        return 17;
    }

    @Override
    public OnlineTileSourceBase getTileSource() {
        // Builds a new instance on each call. Zoom 9 to 17 matches getMinZoom and getMaxZoom, with
        // 256-pixel PNG tiles over HTTPS.
        return new XYTileSource("MapaTurPL", 9, 17, 256, ".png",
                new String[] { "https://tile.mapa-turystyczna.pl/map/" });
    }

    @Override
    public int getMinZoom() {
        return 9;
    }

    @Override
    public int getOrdinal() {
        return 8;
    }

}
