package app.map.ui;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

public class MapnikSource implements TileSourceInfo {
    @Override
    public String getName() {
        return "Mapnik";
    }

    @Override
    public int getMaxZoom() {
        return 17;
    }

    @Override
    public OnlineTileSourceBase getTileSource() {
        // Returns the library's shared MAPNIK instance, not a new one. The limits reported here
        // are 7 to 17.
        return TileSourceFactory.MAPNIK;
    }

    @Override
    public int getMinZoom() {
        return 7;
    }

    @Override
    public int getOrdinal() {
        return 1;
    }

}
