package com.veltanix.translator.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.core.ColorRes;

import kotlin.collections.ArrayDeque;

import kotlin.ranges.RangesKt;

/**
 * Scrolling waveform. Draws the most recent bars, centered vertically, with
 * the newest bar at the right edge.
 */
public final class WaveformView extends View {

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // One color per level, indexed by the bar's level.
        colors = new int[] {
            context.getColor(ColorRes.waveformLow),
            context.getColor(ColorRes.waveformMid),
            context.getColor(ColorRes.waveformHigh),
            context.getColor(ColorRes.waveformPeak),
        };

        density = getResources().getDisplayMetrics().density;
        barWidth = 3f * density;
        gap      = 2.5f * density;
        step     = barWidth + gap;
        minBarPx = 3f * density;
        bars = new ArrayDeque<>();
    }

    // Number of samples merged into one drawn bar.
    private static final int WAVE_BAR_SAMPLES = 2;

    private static final class Bar {
        // Height in [0,1], already softened in addSample().
        final float height;
        final int color;
        Bar(float height, int color) { this.height = height; this.color = color; }
    }

    private final Paint paint;
    private final float density, barWidth, gap, step, minBarPx;
    private final ArrayDeque<Bar> bars;
    private final int[] colors;

    private int maxBars;
    private int pendingLevel; // color level of the bar being collected
    // Max level seen since the last committed bar.
    private float peak;
    // Samples received since the last committed bar; one bar is committed
    // every WAVE_BAR_SAMPLES samples.
    private int sampleCount;

    /**
     * Push one sample's peak level and color level.
     *
     * Every two samples are collapsed into one drawn bar: the bar's height is
     * the larger of the two peaks, and its color level is the larger of the
     * two levels, or 0 if either of them is 0.
     */
    public final void addSample(float peakRms, int level) {
        peak = Math.max(peak, peakRms);
        // The first sample of a bar takes its level as is; the second keeps the larger level, but
        // a 0 on either side makes the bar 0. For example, 2 then 3 gives 3, and 2 then 0 gives 0.
        pendingLevel = sampleCount == 0 ? level
                       : (level != 0 && pendingLevel != 0
                          ? Math.max(pendingLevel, level) : 0);
        sampleCount++;
        if (sampleCount < WAVE_BAR_SAMPLES) return;

        // Mild power curve on the clamped peak.
        float softenedPeak = (float) Math.pow(RangesKt.coerceIn(peak, 0.0, 1.0), 0.6);
        // Clamping keeps negative or too-large levels inside the colors array.
        int colorLevel = RangesKt.coerceIn(pendingLevel, 0, colors.length - 1);

        peak = 0f;
        sampleCount = 0;
        pendingLevel = 0;

        // Until onSizeChanged sets maxBars, it stays 0 and nothing is trimmed, so bars pile up
        // until the first layout.
        bars.addLast(new Bar(softenedPeak, colors[colorLevel]));
        while (maxBars > 0 && bars.size() > maxBars) bars.removeFirst();
        invalidate();
    }

    /** Clear all bars. */
    public final void reset() {
        bars.clear();
        peak = 0f;
        sampleCount = 0;
        pendingLevel = 0;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        float cy = h / 2f;
        float maxBar = h * 0.92f;
        paint.setStrokeWidth(barWidth);

        // Starting half a stroke in keeps the newest bar fully inside the right edge.
        float x = w - barWidth / 2f;
        for (int i = bars.size() - 1; i >= 0; i--) {
            Bar b = bars.get(i);
            // minBarPx is a pixel length, so a zero-height bar still draws a 3dp stub. With
            // h=100 and density 1, height 0.5 gives a half-length of (3 + 0.5*89)/2 = 23.75.
            float barHalf = (minBarPx + b.height * (maxBar - minBarPx)) / 2f;
            paint.setColor(b.color);
            canvas.drawLine(x, cy - barHalf, x, cy + barHalf, paint);
            x -= step;
            if (x < 0) break;
        }
    }

    /**
     * With w=1080 and density 3, step is 16.5px, so 65 bars fit.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Keep only as many bars as fit across the view's width.
        maxBars = step > 0 ? (int) (w / step) : 0;
        while (maxBars > 0 && bars.size() > maxBars) bars.removeFirst();
    }
}
