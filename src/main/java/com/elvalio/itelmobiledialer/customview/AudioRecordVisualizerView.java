/*
 * Draws a symmetric damped wave along the view's horizontal centre line, scaled by a level given
 * through setFactor. The wave's shape is fixed: init fills samples once with about 240 values of a
 * decaying cosine. onDraw lays those values out mirrored around the middle of the view, with the
 * peak at the centre. A factor of zero draws a flat line instead.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class AudioRecordVisualizerView extends View {

    Paint paint;
    int factor = 0;

    /**
     * Filled once by init and never changed; only the scale applied in onDraw varies.
     */
    ArrayList<Double> samples = new ArrayList<>();

    final class Point {
        double x;
        double y;

        Point(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    private void init() {
        computeSamples();
        this.paint = new Paint();
        this.paint.setColor(-65536);
        this.paint.setStrokeWidth(3.0f);
        this.paint.setStyle(Paint.Style.STROKE);
    }

    private void computeSamples() {
        // Steps of 0.025 over [0, 6) give about 240 points; the first is 1, and by the end exp(-d)
        // has shrunk the amplitude below 0.003.
        for (double d = 0.0d; d < 6.0d; d += 0.025d) {
            this.samples.add(Double.valueOf(dampedCosine(d)));
        }
    }

    public void setFactor(int i) {
        // Stored negated because canvas y grows downward, so a positive level makes the centre
        // peak point up; invalidate schedules a redraw.
        this.factor = -i;
        invalidate();
    }

    private static double dampedCosine(double d) {
        return Math.exp(-d) * Math.cos(d * 12.566370614359172d);
    }

    public AudioRecordVisualizerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public AudioRecordVisualizerView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int i = 0;
        if (this.factor == 0) {
            Path path = new Path();
            path.lineTo((float) (getMeasuredWidth() - 1), 0.0f);
            canvas.translate(0.0f, ((float) getMeasuredHeight()) / 2.0f);
            canvas.drawPath(path, this.paint);
            return;
        }
        // Mirrored wave: samples in reverse order, then in forward order, centred horizontally
        ArrayList arrayList = new ArrayList();
        // Start x sits one pixel per sample left of centre and each point adds one; for example,
        // width 1080 with 240 samples runs from x 300 to 779.
        double measuredWidth = ((double) (getMeasuredWidth() / 2)) - (((double) this.samples.size()) * 1.0d);
        for (int size = this.samples.size() - 1; size >= 0; size--) {
            arrayList.add(new Point(measuredWidth, ((double) this.factor) * this.samples.get(size).doubleValue()));
            measuredWidth += 1.0d;
        }
        for (int index = 0; index < this.samples.size(); index++) {
            arrayList.add(new Point(measuredWidth, ((double) this.factor) * this.samples.get(index).doubleValue()));
            measuredWidth += 1.0d;
        }
        Path curve = new Path();
        // The first segment has its control at the origin and joins the left edge to the first
        // point.
        curve.quadTo(0.0f, 0.0f, (float) ((int) ((Point) arrayList.get(0)).x), (float) ((int) ((Point) arrayList.get(0)).y));
        while (i < arrayList.size() - 1) {
            int controlX = (int) ((Point) arrayList.get(i)).x;
            int controlY = (int) ((Point) arrayList.get(i)).y;
            // Each control point is the segment's own start, so each piece draws as a straight
            // line between neighbouring points, truncated to whole pixels.
            curve.quadTo((float) controlX, (float) controlY, (float) ((int) ((Point) arrayList.get(i + 1)).x), (float) ((int) ((Point) arrayList.get(i + 1)).y));
            i++;
        }
        // The tail runs flat at the last point's height out to the right edge.
        curve.quadTo((float) ((int) ((Point) arrayList.get(arrayList.size() - 1)).x), (float) ((int) ((Point) arrayList.get(arrayList.size() - 1)).y), (float) (getMeasuredWidth() - 1), (float) ((int) ((Point) arrayList.get(arrayList.size() - 1)).y));
        // Translating by half the height puts y 0 on the centre line, so negative values are drawn
        // above it.
        canvas.translate(0.0f, ((float) getMeasuredHeight()) / 2.0f);
        canvas.drawPath(curve, this.paint);
    }
}
