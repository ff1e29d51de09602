/*
 * Describes one online map tile source by its display name, its zoom limits, an ordinal and an
 * osmdroid tile source that is built when asked for.
 */
package app.map.ui;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public class FreemapSkSource implements TileSourceInfo {

    public FreemapSkSource() {
    }

    @Override
    public String getName() {
        return "FreemapSk";
    }

    @Override
    public int getMaxZoom() {
        return 16;
    }

    @Override
    public OnlineTileSourceBase getTileSource() {
        // Tiles use the .jfif extension instead of .png, with a zoom range of 6 to 16 that matches
        // the getters; each call builds a new instance.
        return new XYTileSource("FreemapSk", 6, 16, 256, ".jfif",
                new String[] { "http://outdoor.tiles.fremap.sk/" });
    }

    @Override
    public int getMinZoom() {
        return 6;
    }

    @Override
    public int getOrdinal() {
        return 7;
    }

}
