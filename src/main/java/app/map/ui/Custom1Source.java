/*
 * Describes one online map tile source by its display name, its zoom limits, an ordinal and an
 * osmdroid tile source that is built when asked for.
 */
package app.map.ui;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public class Custom1Source implements TileSourceInfo {

    public Custom1Source() {
    }

    @Override
    public String getName() {
        return "Custom1";
    }

    @Override
    public int getMaxZoom() {
        return 17;
    }

    @Override
    public OnlineTileSourceBase getTileSource() {
        // The XYTileSource arguments are name, minimum zoom 6, maximum zoom 16, 256-pixel tiles,
        // the .png extension and the base URL list; each call builds a new instance.
        return new XYTileSource("Custom1", 6, 16, 256, ".png",
                new String[] { "http://m0.mapa-turystyczna.pl/map/" });
    }

    @Override
    public int getMinZoom() {
        return 2;
    }

    @Override
    public int getOrdinal() {
        return 6;
    }

}
