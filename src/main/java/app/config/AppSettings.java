package app.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import gmin.app.p2proadinfo.free.R;

import java.util.Locale;

/**
 * Theme and UI helpers shared by the screens. The day or night theme follows config
 * appCfg_displayNightMode ("1" is night); the map colour scheme (1, 2 day; 3, 4 night) is kept in
 * the SharedPreferences named after the package under appShPref_mapColorModeID.
 */
public class AppSettings {

    /**
     * True when config appCfg_displayNightMode is "1".
     */
    private static boolean isNightMode(Context ctx) {
        return "1".equals(AppDbInitializer.readConfigValue(ctx, ctx.getString(R.string.appCfg_displayNightMode)));
    }

    /**
     * Sets the day or night theme. Must run before setContentView.
     */
    public static void applyTheme(Activity activity) {
        activity.setTheme(isNightMode(activity) ? R.style.AppThemeNight : R.style.AppThemeDay);
    }

    /**
     * The theme for an activity shown as a dialog.
     */
    public static void applyDialogTheme(Activity activity) {
        activity.setTheme(isNightMode(activity) ? R.style.AppDialogThemeNight : R.style.AppDialogThemeDay);
    }

    /**
     * Applies the language passed as extra "start_lang", if any, to the activity's resources.
     */
    public static void applyLanguage(Activity activity) {
        final String lang = activity.getIntent().getStringExtra("start_lang");
        if (lang == null || lang.isEmpty()) {
            return;
        }
        final Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.setLocale(new Locale(lang));
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }

    /**
     * 1 for the day theme (dark status bar icons on a light bar), 2 for the night theme.
     */
    public static int getDisplayMode(Activity activity) {
        return isNightMode(activity) ? 2 : 1;
    }

    /**
     * Stores the map colour scheme (1..4). When it moves between day (1, 2) and night (3, 4) the
     * theme changes too: the activity is then replaced by restartIntent and true is returned.
     */
    public static boolean dispatchAction(Activity activity, int colorScheme, Intent restartIntent) {
        final SharedPreferences pref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        pref.edit().putInt(activity.getString(R.string.appShPref_mapColorModeID), colorScheme).commit();
        final boolean night = colorScheme == 3 || colorScheme == 4;
        if (night == isNightMode(activity)) {
            return false;
        }
        AppDbInitializer.updateConfigValue(activity, activity.getString(R.string.appCfg_displayNightMode), night ? "1" : "0");
        activity.finish();
        activity.startActivity(restartIntent);
        return true;
    }

    /**
     * Shows the current theme's name on the button.
     */
    public static void setupThemeButton(Activity activity, Button button) {
        button.setText(isNightMode(activity) ? R.string.text_Night : R.string.text_Day);
    }

    /**
     * Lets the user pick the day or the night theme; the map colour scheme follows (1 or 3) and
     * the activity is recreated in the new theme.
     */
    public static void openThemePicker(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setItems(new String[]{activity.getString(R.string.text_Day), activity.getString(R.string.text_Night)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppDbInitializer.updateConfigValue(activity, activity.getString(R.string.appCfg_displayNightMode), "" + which);
                                activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit()
                                        .putInt(activity.getString(R.string.appShPref_mapColorModeID), which == 1 ? 3 : 1).commit();
                                activity.recreate();
                            }
                        })
                .show();
    }

    private static TypedValue resolveAttr(Context ctx, int attrRes) {
        final TypedValue value = new TypedValue();
        ctx.getTheme().resolveAttribute(attrRes, value, true);
        return value;
    }

    /**
     * The colour a theme attribute such as R.attr.textWhiteColor holds in the current theme.
     */
    public static int getAttrColor(Context ctx, int attrRes) {
        final TypedValue value = resolveAttr(ctx, attrRes);
        return value.resourceId != 0 ? ctx.getResources().getColor(value.resourceId, ctx.getTheme()) : value.data;
    }

    /**
     * The resource (e.g. a drawable) a theme attribute points to in the current theme.
     */
    public static int resolveThemeResource(Context ctx, int attrRes) {
        return resolveAttr(ctx, attrRes).resourceId;
    }

    public static void applyTextStyle(Context ctx, TextView view, int styleRes) {
        view.setTextAppearance(styleRes);
    }

    /**
     * Widens a dialog to most of the screen width.
     */
    public static void styleDialog(Dialog dialog) {
        final DisplayMetrics metrics = dialog.getContext().getResources().getDisplayMetrics();
        dialog.getWindow().setLayout((int) (metrics.widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The animation style of option popups.
     */
    public static int getPopupStyle(Activity activity) {
        return R.style.ActFotterMenuPopupAnimation2;
    }

    /**
     * Any drawable, vector or XML ones too, drawn into a bitmap of its own size; null if it has none.
     */
    public static Bitmap loadBitmap(Context ctx, int drawableRes) {
        final Drawable drawable = ctx.getResources().getDrawable(drawableRes, ctx.getTheme());
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static void showToast(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    public static void showMessage(Activity activity, String text) {
        showDialog(activity, text, null, null);
    }

    /**
     * A message with an OK button; redText, if any, follows in the theme's red. The callback, if
     * any, gets a message when the dialog closes.
     */
    public static void showDialog(Activity activity, String text, String redText, final Handler.Callback callback) {
        final SpannableStringBuilder message = new SpannableStringBuilder(text);
        if (redText != null) {
            message.append("\n\n");
            final int start = message.length();
            message.append(redText);
            message.setSpan(new ForegroundColorSpan(getAttrColor(activity, R.attr.textRedColor)), start, message.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.text_ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (callback != null) {
                            new Handler(callback).sendEmptyMessage(0);
                        }
                    }
                })
                .show();
    }

    /**
     * Copy, move or edit a map archive; the chosen item's id goes to the callback in arg1.
     */
    public static void showMapMenu(Activity activity, String title, Handler.Callback callback) {
        showMenu(activity, title, callback, new int[]{R.string.text_Copy, R.string.text_Move, R.string.text_Edit},
                new int[]{R.id.copy_map, R.id.move_map, R.id.edit_map});
    }

    /**
     * Create or import a map archive; the chosen item's id goes to the callback in arg1.
     */
    public static void showAddMapMenu(Activity activity, String title, Handler.Callback callback) {
        showMenu(activity, title, callback, new int[]{R.string.text_Create, R.string.text_Import},
                new int[]{R.id.create_map, R.id.import_map});
    }

    private static void showMenu(Activity activity, String title, final Handler.Callback callback, int[] labels, final int[] ids) {
        final String[] items = new String[labels.length];
        for (int i = 0; i < labels.length; i++) {
            items[i] = activity.getString(labels[i]);
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Message msg = new Message();
                        msg.arg1 = ids[which];
                        new Handler(callback).sendMessage(msg);
                    }
                })
                .show();
    }

    /**
     * Whether deleting in the file manager should skip its confirmation ("don't ask again").
     */
    public static boolean isDontDelNextTime(Activity activity) {
        return activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean("dontDelNextTime", false);
    }
}
