// Stand-in for MPAndroidChart (com.github.mikephil.charting), only the members our code calls, in the
// forms it calls them (our code mixes chart-library versions, so this follows our callers).
// A plain View: draws each entry's share of the circle in its data set colour as a ring around the
// hole, the ValueFormatter's text on each slice, the centre text, and the legend right of the chart.
// A tap on a slice calls onValueSelected(entry, highlight), a tap elsewhere onNothingSelected().
// Text sizes are in dp. Rotation by touch is not rebuilt (setRotationEnabled is only kept).
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * A plain View that draws the data set as a ring of stroked arcs, with the legend on the right
 * using up to half the width. Each onDraw stores the centre and radii, and sliceAt later uses them
 * to map a tap to an entry index. This differs from MPAndroidChart, where charts are ViewGroups.
 */
public class PieChart extends View {

    private static final float START_ANGLE = 270f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final RectF oval = new RectF();
    private PieData data;
    private OnChartValueSelectedListener listener;
    private boolean rotationEnabled = true;
    private boolean drawSliceText = true;
    private float holeRadiusPercent = 50f;
    private int holeColor = Color.WHITE;
    private int transparentCircleAlpha = 100;
    private CharSequence centerText = "";
    private int centerTextColor = Color.BLACK;
    private float centerTextSize = 12f;
    private String description = "";
    private float phase = 1f;
    // Geometry of the last onDraw, for taps.
    private float cx, cy, radius, holeRadius;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The flag is stored but never read, so dragging never spins the chart, unlike the library,
     * where an enabled rotation follows the finger.
     */
    public void setRotationEnabled(boolean enabled) { rotationEnabled = enabled; }
    public void setHoleRadius(float percent) { holeRadiusPercent = percent; }
    public void setTransparentCircleAlpha(int alpha) { transparentCircleAlpha = alpha; }
    public void setHoleColor(int color) { holeColor = color; }
    public void setCenterText(CharSequence text) { centerText = text != null ? text : ""; }
    public void setCenterTextColor(int color) { centerTextColor = color; }
    public void setCenterTextSize(float size) { centerTextSize = size; }
    public void setDescription(String text) { description = text != null ? text : ""; }
    public void setDrawSliceText(boolean enabled) { drawSliceText = enabled; }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { listener = l; }
    public Legend getLegend() { return legend; }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    /** Slices grow from 0 to their full sweep over the longer of the two durations. */
    public void animateXY(int durationX, int durationY) {
        // A single phase scales every slice's sweep over the longer duration, where the library
        // animates separate X and Y phases.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(durationX, durationY));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewPortHandler.setChartDimens(getWidth(), getHeight());
        List<PieEntry> entries = data != null ? data.getDataSet().getEntries() : null;
        PieDataSet set = data != null ? data.getDataSet() : null;

        // Legend: right of the chart, vertically centred.
        float legendWidth = 0;
        if (entries != null && !entries.isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(dp(legend.getTextSize()));
            float box = paint.getTextSize();
            for (PieEntry e : entries) {
                legendWidth = Math.max(legendWidth, box * 1.5f + paint.measureText(String.valueOf(e.getLabel())));
            }
            legendWidth = Math.min(legendWidth + dp(8), getWidth() / 2f);
            float rowH = box * 1.6f;
            float y = (getHeight() - rowH * entries.size()) / 2f;
            float x = getWidth() - legendWidth;
            for (int i = 0; i < entries.size(); i++, y += rowH) {
                paint.setColor(set.getColor(i));
                canvas.drawRect(x, y + rowH / 2 - box / 2, x + box, y + rowH / 2 + box / 2, paint);
                paint.setColor(legend.getTextColor());
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(String.valueOf(entries.get(i).getLabel()), x + box * 1.5f,
                        y + rowH / 2 - (paint.ascent() + paint.descent()) / 2, paint);
            }
        }

        float chartWidth = getWidth() - legendWidth;
        cx = chartWidth / 2f;
        cy = getHeight() / 2f;
        radius = Math.max(0f, Math.min(chartWidth, getHeight()) / 2f - dp(8));
        holeRadius = radius * holeRadiusPercent / 100f;

        float sum = set != null ? set.getSum() : 0f;
        if (sum > 0) {
            // Each slice is a ring segment between the hole and the outer radius.
            float mid = (radius + holeRadius) / 2f;
            oval.set(cx - mid, cy - mid, cx + mid, cy + mid);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(radius - holeRadius);
            float angle = START_ANGLE;
            for (int i = 0; i < entries.size(); i++) {
                float sweep = Math.max(0f, entries.get(i).getValue()) / sum * 360f * phase;
                paint.setColor(set.getColor(i));
                canvas.drawArc(oval, angle, entries.size() > 1 ? Math.max(0f, sweep - set.getSliceSpace()) : sweep, false, paint);
                angle += sweep;
            }
            paint.setStyle(Paint.Style.FILL);
            if (transparentCircleAlpha > 0 && holeRadius > 0) {
                paint.setColor(Color.argb(transparentCircleAlpha, 255, 255, 255));
                canvas.drawCircle(cx, cy, holeRadius + (radius - holeRadius) * 0.1f, paint);
            }
            if (holeRadius > 0) {
                paint.setColor(holeColor);
                canvas.drawCircle(cx, cy, holeRadius, paint);
            }
            // Value labels (and entry labels when slice text is on) at each slice's middle.
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(dp(set.getValueTextSize()));
            angle = START_ANGLE;
            for (int i = 0; i < entries.size(); i++) {
                float sweep = Math.max(0f, entries.get(i).getValue()) / sum * 360f * phase;
                double a = Math.toRadians(angle + sweep / 2f);
                float tx = cx + (float) Math.cos(a) * mid;
                float ty = cy + (float) Math.sin(a) * mid;
                paint.setColor(set.getValueTextColor());
                canvas.drawText(data.formatValue(i, viewPortHandler), tx, ty, paint);
                if (drawSliceText) {
                    canvas.drawText(String.valueOf(entries.get(i).getLabel()), tx, ty + paint.getTextSize(), paint);
                }
                angle += sweep;
            }
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        if (centerText.length() > 0) {
            paint.setColor(centerTextColor);
            paint.setTextSize(dp(centerTextSize));
            canvas.drawText(centerText.toString(), cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
        }
        if (description.length() > 0) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(dp(9));
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - dp(4), getHeight() - dp(4), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        performClick();
        if (listener == null) {
            return true;
        }
        int index = sliceAt(event.getX(), event.getY());
        if (index < 0) {
            listener.onNothingSelected();
        } else {
            // After a tap no slice is drawn as highlighted, unlike the library, which redraws the
            // selected slice shifted outward.
            listener.onValueSelected(data.getDataSet().getEntries().get(index), new Highlight(index, 0));
        }
        return true;
    }

    /** The index of the slice under (x, y), or -1 for the hole, outside the circle or no data. */
    private int sliceAt(float x, float y) {
        float dist = (float) Math.hypot(x - cx, y - cy);
        PieDataSet set = data != null ? data.getDataSet() : null;
        float sum = set != null ? set.getSum() : 0f;
        if (sum <= 0 || dist < holeRadius || dist > radius) {
            return -1;
        }
        float angle = (float) Math.toDegrees(Math.atan2(y - cy, x - cx));
        angle = ((angle - START_ANGLE) % 360f + 360f) % 360f;
        float start = 0;
        List<PieEntry> entries = set.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            start += Math.max(0f, entries.get(i).getValue()) / sum * 360f;
            if (angle < start) {
                return i;
            }
        }
        return -1;
    }
}
