package app.popup;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.config.AppSettings;
import gmin.app.p2proadinfo.free.R;

/**
 * A focusable popup holding an inflated option layout, shown at the bottom of the screen.
 */
public class DownloadOptionsPanel {
    private View layout;
    private PopupWindow popup;

    public void inflate(Activity act, int layoutRes) {
        layout = act.getLayoutInflater().inflate(layoutRes, null);
        popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(AppSettings.getAttrColor(act, android.R.attr.colorBackground)));
        popup.setOutsideTouchable(true);
    }

    public View getLayout() {
        return layout;
    }

    public PopupWindow getPopup() {
        return popup;
    }

    public void setTitle(String title) {
        ((TextView) layout.findViewById(R.id.title_tv)).setText(title);
    }

    /**
     * Shows the popup as wide as widthProviderView (the whole width when that is not laid out).
     */
    public void show(Activity act, View widthProviderView, int popupStyle) {
        if (widthProviderView != null && widthProviderView.getWidth() > 0) {
            popup.setWidth(widthProviderView.getWidth());
        }
        popup.setAnimationStyle(popupStyle);
        popup.showAtLocation(act.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }
}
