/*
 * Draws map tiles from a tile provider onto an osmdroid map, passing every tile through one shared
 * color-matrix filter. The filter comes from one of 24 sets of 21 filters. The constructor and
 * selectFilter pick a set by mode, filter number and Android version, and then an entry within it
 * by level; during each draw pass, sources whose name starts with "Mapnik" instead take the entry
 * for the current zoom. draw turns the screen bounds into Mercator pixels, and drawTiles stores
 * the projection and runs the tile looper. The looper fetches each tile, falls back to a lazily
 * drawn grid placeholder, and passes the tile to onTileReadyToDraw, which applies activeFilter and
 * places the tile on screen.
 */
package app.map.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.ReusableBitmapDrawable;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.TileLooper;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.IOverlayMenuProvider;
import org.osmdroid.views.overlay.Overlay;

/**
 * An overlay which draws tiles through a zoom-dependent color filter.
 */
public class FilteredTileOverlay extends Overlay implements IOverlayMenuProvider {

	/**
	 * Menu id taken from osmdroid's shared id counter, so it cannot collide with ids claimed by
	 * other overlays.
	 */
	public static final int menuIdFilters = getSafeMenuId();
	/**
	 * First of a run of consecutive menu ids, one for each tile source TileSourceFactory knows
	 * when the class loads; onOptionsItemSelected maps an id back to a source by subtracting this
	 * base.
	 */
	public static final int menuIdSourceBase = getSafeMenuIdSequence(TileSourceFactory
			.getTileSources().size());
	/**
	 * Menu id that onOptionsItemSelected treats as a toggle for the map's data connection.
	 */
	public static final int menuIdDataToggle = getSafeMenuId();

	public static final int[] filterModes = {1, 2, 3, 4};

	/**
	 * Supplies the tile drawables and the tile cache; the constructor rejects null, and onDetach
	 * detaches it when the overlay leaves the map.
	 */
	protected final MapTileProviderBase tileProvider;
	protected final Paint paint = new Paint();
	// ===========================================================
	// Fields
	// ===========================================================

	private Projection projection;

	/**
	 * Scratch rectangle reused for every tile. handleTile sets it in Mercator pixels, and
	 * onTileReadyToDraw then moves it to screen pixels, so its contents hold only for the tile
	 * being drawn.
	 */
	private final Rect tileRect = new Rect();
	private final Point tileOrigin = new Point();
	/**
	 * Viewport in Mercator pixels, rebuilt by draw on each pass from the two screen corners.
	 */
	private final Rect mercatorRect = new Rect();

	/**
	 * Returned by isOptionsMenuEnabled and changed only through setOptionsMenuEnabled.
	 */
	private boolean menuEnabled = true;

	/**
	 * Mercator-pixel positions of the screen's top-left and bottom-right corners; draw overwrites
	 * both on every pass instead of allocating new points.
	 */
	private Point upperLeft = new Point();
	private Point lowerRight = new Point();
	/**
	 * Receives each tile's screen position in onTileReadyToDraw, so the per-tile conversion
	 * allocates nothing.
	 */
	private Point pixelOrigin = new Point();
	/**
	 * Placeholder built on first need by getLoadingTile and cached afterward; it stays null while
	 * building fails.
	 */
	private BitmapDrawable loadingTile = null;
	/**
	 * Fill colour of the placeholder; a value of 0 makes getLoadingTile skip building it, so
	 * missing tiles are not drawn at all.
	 */
	private int loadingTileBackground = Color.rgb(216, 208, 208);
	private int loadingTileLine = Color.rgb(200, 192, 192);
	/**
	 * Extra cache entries requested on top of the visible tile count in initialiseLoop; with 0,
	 * the cache is sized exactly to the visible tiles.
	 */
	private int tileCapacityOffset = 0;
	private Context context;

	/**
	 * Filter applied to every tile in onTileReadyToDraw; it is replaced by the constructor, by
	 * selectFilter, and by draw for Mapnik-named sources.
	 */
	private ColorFilter activeFilter = null;

	/**
	 * Records the filter number of the last selectFilter call, even when the mode matches no case.
	 */
	private int filterGroup = 1;

	/**
	 * Android color-matrix layout: four rows of five, giving red, green, blue and alpha. Each
	 * output channel is a*R + b*G + c*B + d*A + e, clamped to 0..255. Here an input red of 200
	 * gives 1.64*200 - 232 = 96, while an input red of 100 gives -68, which clamps to 0.
	 */
	final float[] matrixTint1 = {
			1.64f, 0, 0, 0, -232,
			0, 1.64f, 0, 0, -232,
			0, 0, 1.64f, 0, -232,
			0.55f, -0.31f, 0.55f, 0, 254};
	final float[] matrixTint2 = {
			1.78f, 0, 0, 0, -292,
			0, 1.78f, 0, 0, -292,
			0, 0, 1.78f, 0, -292,
			1f, -0.3f, 1f, 0, 127};
	/**
	 * Holds the same values as matrixInvert2, matrixInvert3, matrixBase1 and matrixInvert4, so
	 * filters built from any of them draw identically.
	 */
	final float[] matrixInvert1 = {
			0.1f, -0.4f, -1.2f, 0, 370,
			-0.5f, 0.1f, -1.1f, 0, 370,
			-1.1f, -0.4f, 0.1f, 0, 370,
			0, 0, 0, 1, 0};

	/**
	 * Off-diagonal terms make each output channel depend on all three input colours, unlike the
	 * diagonal-only matrices that scale each channel on its own.
	 */
	final float[] matrixContrast1 = {
			1.4f, -0.96f, -2.14f, 0, 225,
			0.1f, 1.54f, 0.1f, 0, -363,
			-0.68f, 0.1f, 2.1f, 0, -290,
			0.66f, 0.66f, 0.66f, 0, 254};
	final float[] matrixContrast2 = {
			1.26f, 0, 0, 0, -143,
			0, 1.26f, 0, 0, -143,
			0, 0, 1.26f, 0, -143,
			0.23f, 0.23f, 0.23f, 0, 254};
	final float[] matrixContrast3 = {
			1.72f, 0, 0, 0, -225,
			0, 1.72f, 0, 0, -225,
			0, 0, 1.72f, 0, -225,
			0.15f, 0.34f, 0.39f, 0, 127};

	final float[] matrixInvert2 = {
			0.1f, -0.4f, -1.2f, 0, 370,
			-0.5f, 0.1f, -1.1f, 0, 370,
			-1.1f, -0.4f, 0.1f, 0, 370,
			0, 0, 0, 1, 0};
	final float[] matrixContrast4 = {
			1.4f, -0.96f, -2.14f, 0, 225,
			0.14f, 1.54f, 0.14f, 0, -372,
			-0.68f, 0.14f, 2.1f, 0, -288,
			0.26f, 0.61f, 0.21f, 0, 254};
	final float[] matrixContrast5 = {
			2.14f, 0, 0, 0, -243,
			0, 2.08f, 0, 0, -243,
			0, 0, 2.14f, 0, -243,
			0.22f, 0.15f, 0.22f, 0, 254};
	final float[] matrixContrast6 = {
			2.86f, 0, 0, 0, -450,
			-0.1f, 2.96f, 0, 0, -450,
			0, 0, 2.96f, 0, -452,
			0.49f, 0, 0, 0, 254};
	/**
	 * Same values as matrixBright4; likewise matrixBright2 matches matrixBright5, matrixWarm2
	 * matches matrixWarm5, matrixCool2 matches matrixCool3, and matrixSoft1 matches matrixSoft2.
	 */
	final float[] matrixBright1 = {
			1.78f, 0, 0, 0, -190,
			0, 1.78f, 0, 0, -190,
			0, 0, 1.78f, 0, -190,
			0.1f, 0.1f, 0.1f, 0, 254};
	final float[] matrixBright2 = {
			2.7f, 0, 0, 0, -407,
			0, 2.7f, 0, 0, -407,
			0, 0, 2.7f, 0, -407,
			0.1f, 0.1f, 0.1f, 0, 254};

	final float[] matrixInvert3 = {
			0.1f, -0.4f, -1.2f, 0, 370,
			-0.5f, 0.1f, -1.1f, 0, 370,
			-1.1f, -0.4f, 0.1f, 0, 370,
			0, 0, 0, 1, 0};

	final float[] matrixBase1 = {
			0.1f, -0.4f, -1.2f, 0, 370,
			-0.5f, 0.1f, -1.1f, 0, 370,
			-1.1f, -0.4f, 0.1f, 0, 370,
			0, 0, 0, 1, 0};

	final float[] matrixWarm1 = {
			2.62f, -0.96f, -3.48f, 0, 339,
			0.3f, 1.54f, 0.16f, 0, -414,
			-1.84f, 0.14f, 3.76f, 0, -414,
			-1.98f, 1.43f, 0.49f, 0, 254};

	final float[] matrixWarm2 = {
			2.42f, -0.96f, -3.48f, 0, 230,
			0.28f, 1.7f, 0, 0, -376,
			-1.82f, 0.66f, 3.4f, 0, -408,
			-0.07f, 0.15f, 0.15f, 0, 254};

	/**
	 * Leaves pixels unchanged: red 200 gives 1*200 + 0 = 200. matrixNeutral holds the same values.
	 */
	final float[] matrixIdentity = {
			1, 0, 0, 0, 0,
			0, 1, 0, 0, 0,
			0, 0, 1, 0, 0,
			0, 0, 0, 1, 0};

	final float[] matrixDim1 = {
			1.02f, 0, 0, 0, -88,
			0, 1.02f, 0, 0, -88,
			0, 0, 1.02f, 0, -88,
			0.39f, 0.39f, 0.39f, 0, 127};

	final float[] matrixSoft1 = {
			0.2f, -0.2f, -1f, 0, 205,
			-0.3f, 0.2f, -0.9f, 0, 205,
			-0.9f, -0.2f, 0.2f, 0, 205,
			0, 0, 0, 1, 0};

	final float[] matrixWarm3 = {
			1.66f, 0.14f, -1.96f, 0, -177,
			0.14f, 1.6f, 0.14f, 0, -400,
			-1.92f, 0.14f, 2.22f, 0, -50,
			-0.58f, 1.3f, 1.3f, 0, 127};

	final float[] matrixNeutral = {
			1, 0, 0, 0, 0,
			0, 1, 0, 0, 0,
			0, 0, 1, 0, 0,
			0, 0, 0, 1, 0};

	/**
	 * The alpha row has only the constant 254, so every output pixel gets alpha 254 whatever its
	 * input alpha.
	 */
	final float[] matrixDim2 = {
			1.26f, 0, 0, 0, -48,
			0, 1.26f, 0, 0, -48,
			0, 0, 1.26f, 0, -48,
			0, 0, 0, 0, 254};

	final float[] matrixSoft2 = {
			0.2f, -0.2f, -1f, 0, 205,
			-0.3f, 0.2f, -0.9f, 0, 205,
			-0.9f, -0.2f, 0.2f, 0, 205,
			0, 0, 0, 1, 0};

	final float[] matrixCool1 = {
			1.84f, -0.2f, -3.58f, 0, 103,
			0.3f, 1.54f, 0.16f, 0, -412,
			-2f, 0.32f, 3.66f, 0, -390,
			-1.98f, 1.39f, 0.47f, 0, 254};

	final float[] matrixCool2 = {
			0.08f, -0.2f, -3.58f, 0, 103,
			0.3f, 1.54f, 0.16f, 0, -412,
			-2f, 0.32f, 3.66f, 0, -390,
			-1.98f, 1.39f, 0.47f, 0, 254};

	/**
	 * Alpha output is -0.1*G + 0.5*A + 254; an opaque pixel with green 100 gives -10 + 127.5 + 254
	 * = 371.5, which clamps to 255.
	 */
	final float[] matrixDim3 = {
			1.2f, 0, 0, 0, -100,
			0, 1.2f, 0, 0, -100,
			0, 0, 1.2f, 0, -100,
			0, -0.1f, 0, 0.5f, 254};

	final float[] matrixBright3 = {
			1.44f, 0, 0, 0, -177,
			0, 1.44f, 0, 0, -177,
			0, 0, 1.44f, 0, -177,
			0.55f, -0.31f, 0.55f, 0, 254};

	/**
	 * Unlike matrixSoft1, the alpha row adds 120, so a fully transparent input pixel comes out
	 * with alpha 120, and an opaque one gives 426, which clamps to 255.
	 */
	final float[] matrixSoft3 = {
			0.2f, -0.2f, -1f, 0, 205,
			-0.3f, 0.2f, -0.9f, 0, 205,
			-0.9f, -0.2f, 0.2f, 0, 205,
			0, 0, 0, 1.2f, 120};

	final float[] matrixWarm4 = {
			1.66f, 0.14f, -1.96f, 0, -177,
			0.14f, 1.4f, 0.14f, 0, -360,
			-1.92f, 0.14f, 2.22f, 0, -50,
			-0.58f, 1.3f, 1.3f, 0, 177};

	final float[] matrixBright4 = {
			1.78f, 0, 0, 0, -190,
			0, 1.78f, 0, 0, -190,
			0, 0, 1.78f, 0, -190,
			0.1f, 0.1f, 0.1f, 0, 254};

	final float[] matrixBright5 = {
			2.7f, 0, 0, 0, -407,
			0, 2.7f, 0, 0, -407,
			0, 0, 2.7f, 0, -407,
			0.1f, 0.1f, 0.1f, 0, 254};

	final float[] matrixInvert4 = {
			0.1f, -0.4f, -1.2f, 0, 370,
			-0.5f, 0.1f, -1.1f, 0, 370,
			-1.1f, -0.4f, 0.1f, 0, 370,
			0, 0, 0, 1, 0};

	final float[] matrixWarm5 = {
			2.42f, -0.96f, -3.48f, 0, 230,
			0.28f, 1.7f, 0, 0, -376,
			-1.82f, 0.66f, 3.4f, 0, -408,
			-0.07f, 0.15f, 0.15f, 0, 254};

	final float[] matrixCool3 = {
			0.08f, -0.2f, -3.58f, 0, 103,
			0.3f, 1.54f, 0.16f, 0, -412,
			-2f, 0.32f, 3.66f, 0, -390,
			-1.98f, 1.39f, 0.47f, 0, 254};

	// One shared filter instance per matrix
	final ColorMatrixColorFilter tint1Filter = new ColorMatrixColorFilter(matrixTint1);
	final ColorMatrixColorFilter contrast2Filter = new ColorMatrixColorFilter(matrixContrast2);
	final ColorMatrixColorFilter tint2Filter = new ColorMatrixColorFilter(matrixTint2);
	final ColorMatrixColorFilter contrast3Filter = new ColorMatrixColorFilter(matrixContrast3);
	final ColorMatrixColorFilter invert1Filter = new ColorMatrixColorFilter(matrixInvert1);
	final ColorMatrixColorFilter invert2Filter = new ColorMatrixColorFilter(matrixInvert2);
	final ColorMatrixColorFilter contrast1Filter = new ColorMatrixColorFilter(matrixContrast1);
	final ColorMatrixColorFilter contrast4Filter = new ColorMatrixColorFilter(matrixContrast4);
	final ColorMatrixColorFilter contrast5Filter = new ColorMatrixColorFilter(matrixContrast5);
	final ColorMatrixColorFilter bright1Filter = new ColorMatrixColorFilter(matrixBright1);
	final ColorMatrixColorFilter contrast6Filter = new ColorMatrixColorFilter(matrixContrast6);
	final ColorMatrixColorFilter bright2Filter = new ColorMatrixColorFilter(matrixBright2);
	final ColorMatrixColorFilter invert3Filter = new ColorMatrixColorFilter(matrixInvert3);
	final ColorMatrixColorFilter base1Filter = new ColorMatrixColorFilter(matrixBase1);
	final ColorMatrixColorFilter warm1Filter = new ColorMatrixColorFilter(matrixWarm1);
	final ColorMatrixColorFilter warm2Filter = new ColorMatrixColorFilter(matrixWarm2);
	final ColorMatrixColorFilter identityFilter = new ColorMatrixColorFilter(matrixIdentity);
	final ColorMatrixColorFilter dim1Filter = new ColorMatrixColorFilter(matrixDim1);
	final ColorMatrixColorFilter soft1Filter = new ColorMatrixColorFilter(matrixSoft1);
	final ColorMatrixColorFilter warm3Filter = new ColorMatrixColorFilter(matrixWarm3);
	final ColorMatrixColorFilter neutralFilter = new ColorMatrixColorFilter(matrixNeutral);
	final ColorMatrixColorFilter dim2Filter = new ColorMatrixColorFilter(matrixDim2);
	final ColorMatrixColorFilter soft2Filter = new ColorMatrixColorFilter(matrixSoft2);
	final ColorMatrixColorFilter cool1Filter = new ColorMatrixColorFilter(matrixCool1);
	final ColorMatrixColorFilter cool2Filter = new ColorMatrixColorFilter(matrixCool2);
	final ColorMatrixColorFilter dim3Filter = new ColorMatrixColorFilter(matrixDim3);
	final ColorMatrixColorFilter bright3Filter = new ColorMatrixColorFilter(matrixBright3);
	final ColorMatrixColorFilter soft3Filter = new ColorMatrixColorFilter(matrixSoft3);
	final ColorMatrixColorFilter warm4Filter = new ColorMatrixColorFilter(matrixWarm4);
	final ColorMatrixColorFilter bright4Filter = new ColorMatrixColorFilter(matrixBright4);
	final ColorMatrixColorFilter bright5Filter = new ColorMatrixColorFilter(matrixBright5);
	final ColorMatrixColorFilter invert4Filter = new ColorMatrixColorFilter(matrixInvert4);
	final ColorMatrixColorFilter warm5Filter = new ColorMatrixColorFilter(matrixWarm5);
	final ColorMatrixColorFilter cool3Filter = new ColorMatrixColorFilter(matrixCool3);

	/**
	 * Set currently in use. draw indexes it by zoom level and selectFilter indexes it by
	 * filterLevel, so only indices 0 through 20 address an entry.
	 */
	ColorMatrixColorFilter activeFilters[] = null;

	// Filter sets, indexed by zoom level
	final ColorMatrixColorFilter filterNormalLow[] = {
			tint1Filter,
			tint1Filter,
			tint1Filter,
			tint1Filter,
			tint1Filter,
			tint1Filter,
			tint1Filter,
			tint1Filter,
			tint1Filter,
			tint1Filter,
			tint1Filter,
			tint1Filter,
			tint1Filter,
			contrast2Filter,
			contrast2Filter,
			contrast2Filter,
			contrast2Filter,
			contrast2Filter,
			contrast2Filter,
			contrast2Filter,
			contrast2Filter,
	};

	/**
	 * Chosen by selectFilter mode 1, filter 2 below Android P. Entries 0 to 12 hold tint2Filter
	 * and 13 to 20 hold contrast3Filter, so zoom 13 is the first level drawn with the second
	 * filter.
	 */
	final ColorMatrixColorFilter filterWarmLow[] = {
			tint2Filter,
			tint2Filter,
			tint2Filter,
			tint2Filter,
			tint2Filter,
			tint2Filter,
			tint2Filter,
			tint2Filter,
			tint2Filter,
			tint2Filter,
			tint2Filter,
			tint2Filter,
			tint2Filter,
			contrast3Filter,
			contrast3Filter,
			contrast3Filter,
			contrast3Filter,
			contrast3Filter,
			contrast3Filter,
			contrast3Filter,
			contrast3Filter,
	};

	/**
	 * Used by mode 1, filter 3 below P. Its two filters hold equal matrices, so output does not
	 * change at the zoom 13 switch.
	 */
	final ColorMatrixColorFilter filterCoolLow[] = {
			invert1Filter,
			invert1Filter,
			invert1Filter,
			invert1Filter,
			invert1Filter,
			invert1Filter,
			invert1Filter,
			invert1Filter,
			invert1Filter,
			invert1Filter,
			invert1Filter,
			invert1Filter,
			invert1Filter,
			invert2Filter,
			invert2Filter,
			invert2Filter,
			invert2Filter,
			invert2Filter,
			invert2Filter,
			invert2Filter,
			invert2Filter,
	};

	/**
	 * Used by mode 1, filter 4 below P. The switch comes one level earlier than in the sets above:
	 * contrast1Filter covers 0 to 11, and contrast4Filter covers 12 to 20.
	 */
	final ColorMatrixColorFilter filterContrastLow[] = {
			contrast1Filter,
			contrast1Filter,
			contrast1Filter,
			contrast1Filter,
			contrast1Filter,
			contrast1Filter,
			contrast1Filter,
			contrast1Filter,
			contrast1Filter,
			contrast1Filter,
			contrast1Filter,
			contrast1Filter,
			contrast4Filter,
			contrast4Filter,
			contrast4Filter,
			contrast4Filter,
			contrast4Filter,
			contrast4Filter,
			contrast4Filter,
			contrast4Filter,
			contrast4Filter,
	};

	/**
	 * Starting set on Android P and later, also used by mode 1 with any other filter number.
	 * contrast5Filter covers levels 0 to 12 and bright1Filter covers 13 to 20, so the
	 * constructor's index 10 gives contrast5Filter.
	 */
	final ColorMatrixColorFilter filterNormalHigh[] = {
			contrast5Filter,
			contrast5Filter,
			contrast5Filter,
			contrast5Filter,
			contrast5Filter,
			contrast5Filter,
			contrast5Filter,
			contrast5Filter,
			contrast5Filter,
			contrast5Filter,
			contrast5Filter,
			contrast5Filter,
			contrast5Filter,
			bright1Filter,
			bright1Filter,
			bright1Filter,
			bright1Filter,
			bright1Filter,
			bright1Filter,
			bright1Filter,
			bright1Filter,
	};

	/**
	 * Used by mode 1, filter 2 on P and later; it switches from contrast6Filter to bright2Filter
	 * at level 13.
	 */
	final ColorMatrixColorFilter filterWarmHigh[] = {
			contrast6Filter,
			contrast6Filter,
			contrast6Filter,
			contrast6Filter,
			contrast6Filter,
			contrast6Filter,
			contrast6Filter,
			contrast6Filter,
			contrast6Filter,
			contrast6Filter,
			contrast6Filter,
			contrast6Filter,
			contrast6Filter,
			bright2Filter,
			bright2Filter,
			bright2Filter,
			bright2Filter,
			bright2Filter,
			bright2Filter,
			bright2Filter,
			bright2Filter,
	};

	/**
	 * Used by mode 1, filter 3 on P and later; invert3Filter and base1Filter hold equal matrices,
	 * so every level draws the same.
	 */
	final ColorMatrixColorFilter filterCoolHigh[] = {
			invert3Filter,
			invert3Filter,
			invert3Filter,
			invert3Filter,
			invert3Filter,
			invert3Filter,
			invert3Filter,
			invert3Filter,
			invert3Filter,
			invert3Filter,
			invert3Filter,
			invert3Filter,
			invert3Filter,
			base1Filter,
			base1Filter,
			base1Filter,
			base1Filter,
			base1Filter,
			base1Filter,
			base1Filter,
			base1Filter,
	};

	/**
	 * Used by mode 1, filter 4 on P and later; warm1Filter covers 0 to 11 and warm2Filter covers
	 * 12 to 20.
	 */
	final ColorMatrixColorFilter filterTintHigh[] = {
			warm1Filter,
			warm1Filter,
			warm1Filter,
			warm1Filter,
			warm1Filter,
			warm1Filter,
			warm1Filter,
			warm1Filter,
			warm1Filter,
			warm1Filter,
			warm1Filter,
			warm1Filter,
			warm2Filter,
			warm2Filter,
			warm2Filter,
			warm2Filter,
			warm2Filter,
			warm2Filter,
			warm2Filter,
			warm2Filter,
			warm2Filter,
	};

	/**
	 * Used by modes 4 and 5 with a filter other than 2 to 4 below P; every level holds the
	 * unchanged-pixel filter.
	 */
	final ColorMatrixColorFilter filterBrightLow[] = {
			identityFilter,
			identityFilter,
			identityFilter,
			identityFilter,
			identityFilter,
			identityFilter,
			identityFilter,
			identityFilter,
			identityFilter,
			identityFilter,
			identityFilter,
			identityFilter,
			identityFilter,
			identityFilter,
			identityFilter,
			identityFilter,
			identityFilter,
			identityFilter,
			identityFilter,
			identityFilter,
			identityFilter,
	};

	/**
	 * Used by modes 4 and 5, filter 2 below P. This and every set down to filterBrightTop repeats
	 * one filter at all 21 levels, so zoom changes never alter their output.
	 */
	final ColorMatrixColorFilter filterDimLow[] = {
			dim1Filter,
			dim1Filter,
			dim1Filter,
			dim1Filter,
			dim1Filter,
			dim1Filter,
			dim1Filter,
			dim1Filter,
			dim1Filter,
			dim1Filter,
			dim1Filter,
			dim1Filter,
			dim1Filter,
			dim1Filter,
			dim1Filter,
			dim1Filter,
			dim1Filter,
			dim1Filter,
			dim1Filter,
			dim1Filter,
			dim1Filter,
	};

	/**
	 * Used by modes 4 and 5, filter 3 below P.
	 */
	final ColorMatrixColorFilter filterSoftLow[] = {
			soft1Filter,
			soft1Filter,
			soft1Filter,
			soft1Filter,
			soft1Filter,
			soft1Filter,
			soft1Filter,
			soft1Filter,
			soft1Filter,
			soft1Filter,
			soft1Filter,
			soft1Filter,
			soft1Filter,
			soft1Filter,
			soft1Filter,
			soft1Filter,
			soft1Filter,
			soft1Filter,
			soft1Filter,
			soft1Filter,
			soft1Filter,
	};

	/**
	 * Used by modes 4 and 5, filter 4 below P.
	 */
	final ColorMatrixColorFilter filterSoftHigh[] = {
			warm3Filter,
			warm3Filter,
			warm3Filter,
			warm3Filter,
			warm3Filter,
			warm3Filter,
			warm3Filter,
			warm3Filter,
			warm3Filter,
			warm3Filter,
			warm3Filter,
			warm3Filter,
			warm3Filter,
			warm3Filter,
			warm3Filter,
			warm3Filter,
			warm3Filter,
			warm3Filter,
			warm3Filter,
			warm3Filter,
			warm3Filter,
	};

	/**
	 * Used by modes 4 and 5 with any other filter number on P and later; like filterBrightLow, it
	 * leaves pixels unchanged.
	 */
	final ColorMatrixColorFilter filterWarmAlt[] = {
			neutralFilter,
			neutralFilter,
			neutralFilter,
			neutralFilter,
			neutralFilter,
			neutralFilter,
			neutralFilter,
			neutralFilter,
			neutralFilter,
			neutralFilter,
			neutralFilter,
			neutralFilter,
			neutralFilter,
			neutralFilter,
			neutralFilter,
			neutralFilter,
			neutralFilter,
			neutralFilter,
			neutralFilter,
			neutralFilter,
			neutralFilter,
	};

	/**
	 * Used by modes 4 and 5, filter 2 on P and later.
	 */
	final ColorMatrixColorFilter filterDimAlt[] = {
			dim2Filter,
			dim2Filter,
			dim2Filter,
			dim2Filter,
			dim2Filter,
			dim2Filter,
			dim2Filter,
			dim2Filter,
			dim2Filter,
			dim2Filter,
			dim2Filter,
			dim2Filter,
			dim2Filter,
			dim2Filter,
			dim2Filter,
			dim2Filter,
			dim2Filter,
			dim2Filter,
			dim2Filter,
			dim2Filter,
			dim2Filter,
	};

	/**
	 * Used by modes 4 and 5, filter 3 on P and later.
	 */
	final ColorMatrixColorFilter filterCoolAlt[] = {
			soft2Filter,
			soft2Filter,
			soft2Filter,
			soft2Filter,
			soft2Filter,
			soft2Filter,
			soft2Filter,
			soft2Filter,
			soft2Filter,
			soft2Filter,
			soft2Filter,
			soft2Filter,
			soft2Filter,
			soft2Filter,
			soft2Filter,
			soft2Filter,
			soft2Filter,
			soft2Filter,
			soft2Filter,
			soft2Filter,
			soft2Filter,
	};


	/**
	 * Used by modes 4 and 5, filter 4 on P and later; cool1Filter covers levels 0 to 11 and
	 * cool2Filter covers 12 to 20.
	 */
	final ColorMatrixColorFilter filterContrastAlt[] = {
			cool1Filter,
			cool1Filter,
			cool1Filter,
			cool1Filter,
			cool1Filter,
			cool1Filter,
			cool1Filter,
			cool1Filter,
			cool1Filter,
			cool1Filter,
			cool1Filter,
			cool1Filter,
			cool2Filter,
			cool2Filter,
			cool2Filter,
			cool2Filter,
			cool2Filter,
			cool2Filter,
			cool2Filter,
			cool2Filter,
			cool2Filter,
	};


	/**
	 * Used by mode 8 with any other filter number below P.
	 */
	final ColorMatrixColorFilter filterTintAlt[] = {
			dim3Filter,
			dim3Filter,
			dim3Filter,
			dim3Filter,
			dim3Filter,
			dim3Filter,
			dim3Filter,
			dim3Filter,
			dim3Filter,
			dim3Filter,
			dim3Filter,
			dim3Filter,
			dim3Filter,
			dim3Filter,
			dim3Filter,
			dim3Filter,
			dim3Filter,
			dim3Filter,
			dim3Filter,
			dim3Filter,
			dim3Filter,
	};

	/**
	 * Used by mode 8, filter 2 below P.
	 */
	final ColorMatrixColorFilter filterBrightAlt[] = {
			bright3Filter,
			bright3Filter,
			bright3Filter,
			bright3Filter,
			bright3Filter,
			bright3Filter,
			bright3Filter,
			bright3Filter,
			bright3Filter,
			bright3Filter,
			bright3Filter,
			bright3Filter,
			bright3Filter,
			bright3Filter,
			bright3Filter,
			bright3Filter,
			bright3Filter,
			bright3Filter,
			bright3Filter,
			bright3Filter,
			bright3Filter,
	};

	/**
	 * Used by mode 8, filter 3 below P.
	 */
	final ColorMatrixColorFilter filterSoftAlt[] = {
			soft3Filter,
			soft3Filter,
			soft3Filter,
			soft3Filter,
			soft3Filter,
			soft3Filter,
			soft3Filter,
			soft3Filter,
			soft3Filter,
			soft3Filter,
			soft3Filter,
			soft3Filter,
			soft3Filter,
			soft3Filter,
			soft3Filter,
			soft3Filter,
			soft3Filter,
			soft3Filter,
			soft3Filter,
			soft3Filter,
			soft3Filter,
	};

	/**
	 * Used by mode 8, filter 4 below P.
	 */
	final ColorMatrixColorFilter filterInvertAlt[] = {
			warm4Filter,
			warm4Filter,
			warm4Filter,
			warm4Filter,
			warm4Filter,
			warm4Filter,
			warm4Filter,
			warm4Filter,
			warm4Filter,
			warm4Filter,
			warm4Filter,
			warm4Filter,
			warm4Filter,
			warm4Filter,
			warm4Filter,
			warm4Filter,
			warm4Filter,
			warm4Filter,
			warm4Filter,
			warm4Filter,
			warm4Filter,
	};

	/**
	 * Used by mode 8 with any other filter number on P and later.
	 */
	final ColorMatrixColorFilter filterNormalAlt[] = {
			bright4Filter,
			bright4Filter,
			bright4Filter,
			bright4Filter,
			bright4Filter,
			bright4Filter,
			bright4Filter,
			bright4Filter,
			bright4Filter,
			bright4Filter,
			bright4Filter,
			bright4Filter,
			bright4Filter,
			bright4Filter,
			bright4Filter,
			bright4Filter,
			bright4Filter,
			bright4Filter,
			bright4Filter,
			bright4Filter,
			bright4Filter,
	};


	/**
	 * Used by mode 8, filter 2 on P and later.
	 */
	final ColorMatrixColorFilter filterBrightTop[] = {
			bright5Filter,
			bright5Filter,
			bright5Filter,
			bright5Filter,
			bright5Filter,
			bright5Filter,
			bright5Filter,
			bright5Filter,
			bright5Filter,
			bright5Filter,
			bright5Filter,
			bright5Filter,
			bright5Filter,
			bright5Filter,
			bright5Filter,
			bright5Filter,
			bright5Filter,
			bright5Filter,
			bright5Filter,
			bright5Filter,
			bright5Filter,
	};

	/**
	 * Used by mode 8, filter 3 on P and later.
	 */
	final ColorMatrixColorFilter filterWarmTop[] = {
			invert4Filter,
			invert4Filter,
			invert4Filter,
			invert4Filter,
			invert4Filter,
			invert4Filter,
			invert4Filter,
			invert4Filter,
			invert4Filter,
			invert4Filter,
			invert4Filter,
			invert4Filter,
			invert4Filter,
			invert4Filter,
			invert4Filter,
			invert4Filter,
			invert4Filter,
			invert4Filter,
			invert4Filter,
			invert4Filter,
			invert4Filter,
	};

	/**
	 * Used by mode 8, filter 4 on P and later; warm5Filter covers 0 to 11 and cool3Filter covers
	 * 12 to 20.
	 */
	final ColorMatrixColorFilter filterInvertTop[] = {
			warm5Filter,
			warm5Filter,
			warm5Filter,
			warm5Filter,
			warm5Filter,
			warm5Filter,
			warm5Filter,
			warm5Filter,
			warm5Filter,
			warm5Filter,
			warm5Filter,
			warm5Filter,
			cool3Filter,
			cool3Filter,
			cool3Filter,
			cool3Filter,
			cool3Filter,
			cool3Filter,
			cool3Filter,
			cool3Filter,
			cool3Filter,
	};

	/**
	 * osmdroid's loop() works out the tile index range covering the viewport, calls initialiseLoop
	 * once, calls handleTile for each tile in that range, then calls finaliseLoop.
	 */
	private final TileLooper tileLooper = new TileLooper() {
		@Override
		public void initialiseLoop(final int pZoomLevel, final int pTileSizePx) {
			// Bounds are inclusive, hence the +1: from (3,5) to (6,7) gives (7-5+1)*(6-3+1) = 12
			// tiles.
			final int tileCount = (mLowerRight.y - mUpperLeft.y + 1)
					* (mLowerRight.x - mUpperLeft.x + 1);
			// Grows the provider's cache so every visible tile can stay cached during the pass;
			// otherwise tiles fetched early could be evicted before the pass ends.
			tileProvider.ensureCapacity(tileCount + tileCapacityOffset);
		}

		@Override
		public void handleTile(final Canvas pCanvas, final int pTileSizePx, final MapTile pTile,
							   final int pX, final int pY) {
			// Returns null while a tile is not yet available, which triggers the placeholder
			// below.
			Drawable currentMapTile = tileProvider.getMapTile(pTile);
			// A reusable drawable's bitmap can be handed back to a pool, so it must be marked in
			// use while drawing and checked for validity.
			boolean isReusable = currentMapTile instanceof ReusableBitmapDrawable;
			ReusableBitmapDrawable reusableBitmapDrawable = null;
			if (isReusable) {
				reusableBitmapDrawable = (ReusableBitmapDrawable) currentMapTile;
			}

			if (currentMapTile == null)
				currentMapTile = getLoadingTile();

			// Null only if building the placeholder failed or its background is 0; in that case
			// nothing is drawn for this tile.
			if (currentMapTile != null) {
				// Position in Mercator pixels: tile column 5 at 256 px starts at x = 1280.
				tileOrigin.set(pX * pTileSizePx, pY * pTileSizePx);
				tileRect.set(tileOrigin.x, tileOrigin.y, tileOrigin.x + pTileSizePx, tileOrigin.y + pTileSizePx);
				if (isReusable) {
					// Marks the bitmap as in use, so the pool does not hand it out while the tile
					// is drawn.
					reusableBitmapDrawable.beginUsingDrawable();
				}
				try {
					// The bitmap may already have been recycled; the placeholder is drawn in its
					// place.
					if (isReusable && !((ReusableBitmapDrawable) currentMapTile).isBitmapValid()) {
						isReusable = false;
						currentMapTile = getLoadingTile();
					}
					onTileReadyToDraw(pCanvas, currentMapTile, tileRect);
				} finally {
					if (isReusable) {
						// Inside finally, so the use mark is released even if drawing throws.
						reusableBitmapDrawable.finishUsingDrawable();
					}
				}
			}
		}

		// No per-pass cleanup is needed, since all scratch objects are fields reused on the next
		// pass.
		@Override
		public void finaliseLoop() {
		}
	};

	// ===========================================================
	// Constructors
	// ===========================================================

	public FilteredTileOverlay(final MapTileProviderBase tileProvider, final Context pContext) {
		// Stores the context for later use and validates the provider before anything can draw.
		super(pContext);
		this.context = pContext;
		if (tileProvider == null)
			throw new IllegalArgumentException("You must pass a valid tile provider to the tiles overlay.");
		this.tileProvider = tileProvider;
		// Starting set depends on Android version: filterNormalLow below P, filterNormalHigh from
		// P on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) activeFilters = filterNormalLow;
		else activeFilters = filterNormalHigh;
		// Index 10 selects tint1Filter below P and contrast5Filter from P on; it stays active
		// until draw or selectFilter replaces it.
		activeFilter = activeFilters[10];
	}

	/**
	 * Builds the placeholder once: a square of the tile source's pixel size (256 if there is no
	 * source), filled with the background colour and crossed by a grid of lines.
	 */
	private Drawable getLoadingTile() {

		// Skipped when a placeholder already exists or when the background colour is 0.
		if (loadingTile == null && loadingTileBackground != 0) {

			try {
				int size = 256;
				if (tileProvider.getTileSource() != null)
					size = tileProvider.getTileSource().getTileSizePixels();
				Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				Paint paint = new Paint();
				canvas.drawColor(loadingTileBackground);
				paint.setColor(loadingTileLine);
				paint.setStrokeWidth(0);
				// Grid spacing is one sixteenth of the size; at 256 px, lines fall every 16 px,
				// from 0 to 240, in both directions.
				int inc = size / 16;
				for (int offset = 0; offset < size; offset += inc) {
					canvas.drawLine(0, offset, size, offset, paint);
					canvas.drawLine(offset, 0, offset, size, paint);
				}
				loadingTile = new BitmapDrawable(bitmap);
			} catch (final OutOfMemoryError | NullPointerException pE) {
				System.gc();

			}
		}

		return loadingTile;

	}


	/**
	 * Draws one pass: finds the visible Mercator area, updates the filter for Mapnik sources, and
	 * draws the tiles.
	 */
	@Override
	protected void draw(final Canvas c, final MapView osmv, final boolean shadow) {
		// Tiles are drawn only in the non-shadow pass; the shadow pass draws nothing.
		if (shadow) {
			return;
		}

		final Projection pj = osmv.getProjection();

		//get current screen bounds
		Rect currentScreenBounds = pj.getScreenRect();

		// Convert the screen corners to points on the Mercator map
		pj.toMercatorPixels(currentScreenBounds.left, currentScreenBounds.top, upperLeft);//screen top-left
		// Together with the top-left corner, gives the Mercator-pixel viewport that decides which
		// tiles the looper visits.
		pj.toMercatorPixels(currentScreenBounds.right, currentScreenBounds.bottom, lowerRight);//screen bottom-right
		mercatorRect.set(upperLeft.x, upperLeft.y, lowerRight.x, lowerRight.y);

		// Mapnik-based sources get the filter for the current zoom level
		if (osmv.getTileProvider().getTileSource().name().startsWith("Mapnik"))
			activeFilter = activeFilters[pj.getZoomLevel()];

		// For a Mapnik source at zoom 14 with filterNormalLow active, activeFilter has just become
		// contrast2Filter. For other sources, it keeps whatever was set last.
		drawTiles(c, pj, pj.getZoomLevel(), TileSystem.getTileSize(), mercatorRect);

	}

	/**
	 * Draws the map tiles for the given zoom level and area in a single pass.
	 */
	public void drawTiles(final Canvas pCanvas, final Projection pProjection, final int pZoomLevel,
						  final int pTileSizePx, final Rect pViewport) {

		// Must be stored before the loop, because onTileReadyToDraw reads this field for every
		// tile to convert its position.
		this.projection = pProjection;
		tileLooper.loop(pCanvas, pZoomLevel, pTileSizePx, pViewport);


	}

	/**
	 * Chooses the active set from mode and filter number, split by Android version, then takes
	 * entry filterLevel as the active filter. Mode 1, filter 3, level 14 below P gives
	 * filterCoolLow[14], which is invert2Filter.
	 */
	public void selectFilter(int filterMode, int filter, int filterLevel) {
		// Recorded before the switch, so it updates even when the mode is ignored.
		filterGroup = filter;
		switch (filterMode) {
			case 1:
				if (filter == 2) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) activeFilters = filterWarmLow;
					else activeFilters = filterWarmHigh;
				} else if (filter == 3) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) activeFilters = filterCoolLow;
					else activeFilters = filterCoolHigh;
				} else if (filter == 4) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) activeFilters = filterContrastLow;
					else activeFilters = filterTintHigh;
				} else {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) activeFilters = filterNormalLow;
					else activeFilters = filterNormalHigh;
				}
				// filterLevel is used directly as an index, so it must be 0 to 20; the set chosen
				// here also drives later zoom-based updates in draw.
				activeFilter = activeFilters[filterLevel];
				break;
			// Modes 4 and 5 share the same sets.
			case 4:
			case 5:
				if (filter == 2) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) activeFilters = filterDimLow;
					else activeFilters = filterDimAlt;
				} else if (filter == 3) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) activeFilters = filterSoftLow;
					else activeFilters = filterCoolAlt;
				} else if (filter == 4) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) activeFilters = filterSoftHigh;
					else activeFilters = filterContrastAlt;
				} else {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) activeFilters = filterBrightLow;
					else activeFilters = filterWarmAlt;
				}
				activeFilter = activeFilters[filterLevel];
				break;
			case 8:
				if (filter == 2) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) activeFilters = filterBrightAlt;
					else activeFilters = filterBrightTop;
				} else if (filter == 3) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) activeFilters = filterSoftAlt;
					else activeFilters = filterWarmTop;
				} else if (filter == 4) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) activeFilters = filterInvertAlt;
					else activeFilters = filterInvertTop;
				} else {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) activeFilters = filterTintAlt;
					else activeFilters = filterNormalAlt;
				}
				activeFilter = activeFilters[filterLevel];
				break;
			// Any other mode leaves both activeFilters and activeFilter as they were.
			default:
				break;
		}
	}

	@Override
	public boolean isOptionsMenuEnabled() {
		return menuEnabled;
	}

	/**
	 * Adds no items to the menu and reports success.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu pMenu, final int pMenuIdOffset,
									   final MapView pMapView) {
		return true;
	}

	@Override
	public void onDetach(final MapView pMapView) {
		// Releases the provider when the overlay leaves the map; drawing afterward would use a
		// detached provider.
		tileProvider.detach();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem pItem, final int pMenuIdOffset,
										 final MapView pMapView) {

		// Removes the offset osmdroid adds to this overlay's ids. With base 10 and item id
		// offset+12, the index is 12, which selects tile source 2.
		final int index = pItem.getItemId() - pMenuIdOffset;
		if (index >= menuIdSourceBase
				&& index < menuIdSourceBase + TileSourceFactory.getTileSources().size()) {
			pMapView.setTileSource(TileSourceFactory.getTileSources().get(index - menuIdSourceBase));
			return true;
		} else if (index == menuIdDataToggle) {
			// Flips the map's current data-connection setting.
			pMapView.setUseDataConnection(!pMapView.useDataConnection());
			return true;
		}
		return false;
	}

	/**
	 * Leaves the menu unchanged and reports success.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu pMenu, final int pMenuIdOffset,
										final MapView pMapView) {
		return true;
	}

	/**
	 * Applies the active filter, moves the tile from Mercator to screen pixels and draws it. The
	 * incoming rectangle is overwritten in place.
	 */
	protected void onTileReadyToDraw(final Canvas c, final Drawable currentMapTile, final Rect tileRect) {

		// Clears any earlier filter before setting the current one, so the drawable always ends up
		// with exactly activeFilter, even when that is null.
		currentMapTile.setColorFilter(null);
		currentMapTile.setColorFilter(activeFilter);
		// reuses pixelOrigin to avoid allocations
		projection.toPixelsFromMercator(tileRect.left, tileRect.top, pixelOrigin);
		// offsetTo keeps the width and height, so only the top-left corner needs converting.
		tileRect.offsetTo(pixelOrigin.x, pixelOrigin.y);
		currentMapTile.setBounds(tileRect);
		currentMapTile.draw(c);
	}

	@Override
	public void setOptionsMenuEnabled(final boolean pOptionsMenuEnabled) {
		this.menuEnabled = pOptionsMenuEnabled;
	}
}
