// Stand-in for Google's AdMob SDK (not served here): the banner view. Usable in XML layouts;
// it fetches and draws nothing. With wrap_content it takes no space.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/** Nothing is fetched. */
	public void loadAd(AdRequest adRequest) {
	}

	public void destroy() {
	}

	public void pause() {
	}

	public void resume() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Exact sizes are honoured; wrap_content gives 0 instead of filling the parent.
		setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
	}
}
