package app.map.ui;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

public class MapquestOsmSource implements TileSourceInfo {
    @Override
    public String getName() {
        return "MapquestOSM";
    }

    @Override
    public int getMaxZoom() {
        return 17;
    }

    @Override
    public OnlineTileSourceBase getTileSource() {
        // Returns the library's shared instance, not a new one per call. The app reports zoom 6 to
        // 17.
        return TileSourceFactory.MAPQUESTOSM;
    }

    @Override
    public int getMinZoom() {
        return 6;
    }

    @Override
    public int getOrdinal() {
        return 2;
    }

}
