/*
 * Contract that each map source class fills in with a name, a zoom range, an ordinal and an
 * osmdroid online tile source.
 */
package app.map.ui;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

public interface TileSourceInfo {
    public String getName();
    public int getMaxZoom();
    public int getMinZoom();
    public int getOrdinal();
    public OnlineTileSourceBase getTileSource();
}
