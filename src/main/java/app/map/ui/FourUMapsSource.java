/*
 * Describes one online map tile source by its display name, its zoom limits, an ordinal and an
 * osmdroid tile source that is built when asked for.
 */
package app.map.ui;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public class FourUMapsSource implements TileSourceInfo {
    @Override
    public String getName() {
        return "4UMaps";
    }

    @Override
    public int getMaxZoom() {
        return 15;
    }

    @Override
    public OnlineTileSourceBase getTileSource() {
        // The tile source is built with the same zoom range of 6 to 15 that the getters report,
        // with 256-pixel .png tiles.
        return new XYTileSource("4UMaps", 6, 15, 256, ".png",
                new String[] { "http://www.4umaps.eu/" });
    }

    @Override
    public int getMinZoom() {
        return 6;
    }

    @Override
    public int getOrdinal() {
        return 3;
    }

}
