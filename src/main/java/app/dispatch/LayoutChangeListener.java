/*
 * Dispatches layout-change callbacks by kind: kind 0 forwards every change to
 * MainActivity.onFlexLayoutChange, while other kinds hold a CarouselLayoutManager and post
 * follow-up work only when the view's size changes.
 */
package app.dispatch;

import android.view.View;

import app.glide.MainActivity;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class LayoutChangeListener implements View.OnLayoutChangeListener
{
	public final int kind;
	public final Object target;

	public LayoutChangeListener(int kind, Object target) { this.kind = kind; this.target = target; }

	@Override
	public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
	{
		switch (kind)
		{
			case 0: MainActivity.onFlexLayoutChange((MainActivity) target, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom); break;
			default:
				CarouselLayoutManager manager = (CarouselLayoutManager) target;
				// Only react when the view's size actually changed
				if ((right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop))
					view.post(new androidx.activity.d_2(16, manager));
		}
	}
}
