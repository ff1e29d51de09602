/*
 * Builds a grid of colour buttons in code. The caller's initial colour and default colour come
 * first, then the fourteen palette colours, four buttons per row. Clicking a button passes its
 * colour and the caller's key to the listener and closes the dialog.
 */
package gmin.app.p2proadinfo.free;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.config.AppSettings;

/**
 * Picks a colour from a palette of swatches; the current colour comes first and the default
 * colour second. The pick goes to the listener with the caller's key.
 */
public class ColorPickerDialog extends Dialog {

    public interface OnColorPickedListener {
        void onColorPicked(String key, int color);
    }

    private static final int[] PALETTE = {Color.RED, 0xFFFF8000, Color.YELLOW, Color.GREEN, 0xFF008000, Color.CYAN,
            Color.BLUE, 0xFF000080, Color.MAGENTA, 0xFF800080, Color.WHITE, Color.GRAY, Color.BLACK, 0xFF804000};

    public ColorPickerDialog(Context ctx, final OnColorPickedListener listener, final String key, int initialColor, int defaultColor) {
        super(ctx, R.style.custom_dialog_style);
        final LinearLayout rows = new LinearLayout(ctx);
        rows.setOrientation(LinearLayout.VERTICAL);
        // Two fixed slots plus fourteen palette entries make sixteen swatches, which fill four
        // complete rows of four.
        final int[] colors = new int[PALETTE.length + 2];
        colors[0] = initialColor;
        colors[1] = defaultColor;
        System.arraycopy(PALETTE, 0, colors, 2, PALETTE.length);
        LinearLayout row = null;
        for (int i = 0; i < colors.length; i++) {
            // Index 0 starts the first row, so row is set before it is first used, and every
            // fourth index starts a new row.
            if (i % 4 == 0) {
                row = new LinearLayout(ctx);
                rows.addView(row);
            }
            // Copied into a final local so that each click listener keeps its own swatch's colour.
            final int color = colors[i];
            final Button swatch = new Button(ctx);
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onColorPicked(key, color);
                    dismiss();
                }
            });
            // A width of 0 with weight 1 splits each row's width equally. The height is 48 dp in
            // pixels, e.g. 144 px at density 3.0.
            row.addView(swatch, new LinearLayout.LayoutParams(0, (int) (48 * ctx.getResources().getDisplayMetrics().density), 1));
        }
        setContentView(rows);
        AppSettings.styleDialog(this);
    }
}
