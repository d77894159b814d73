// Stand-in for android-viewbadger's BadgeView (com.readystatesoftware.viewbadger), only the members
// our code calls. A small TextView over the top-right corner of its target: the constructor wraps the
// target in a FrameLayout at the target's place in its parent, with the badge on top. It starts
// hidden; show() and hide() toggle its visibility and isShown() reports it. A target without a parent
// gets no wrapper, and then the badge is never on screen.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    private boolean shown;

    public BadgeView(Context context, View target) {
        super(context);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        int pad = dp(5);
        setPadding(pad, 0, pad, 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.RED);
        bg.setCornerRadius(dp(8));
        setBackground(bg);
        setMinWidth(dp(16));
        setMinHeight(dp(16));
        setVisibility(View.GONE);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT);
        setLayoutParams(lp);
        if (target != null && target.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) target.getParent();
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams targetParams = target.getLayoutParams();
            parent.removeView(target);
            FrameLayout wrapper = new FrameLayout(context);
            if (targetParams != null) {
                parent.addView(wrapper, index, targetParams);
            } else {
                parent.addView(wrapper, index);
            }
            wrapper.addView(target, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            wrapper.addView(this, lp);
        }
    }

    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics()));
    }

    /** Margins (in pixels) from the right and top edges of the target's area. */
    public void setBadgeMargin(int horizontal, int vertical) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.rightMargin = horizontal;
        lp.topMargin = vertical;
        setLayoutParams(lp);
    }

    public void show() {
        shown = true;
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        shown = false;
        setVisibility(View.GONE);
    }

    /** Whether the badge is showing (shown and not hidden since), whether or not it is on screen. */
    @Override
    public boolean isShown() {
        return shown;
    }
}
