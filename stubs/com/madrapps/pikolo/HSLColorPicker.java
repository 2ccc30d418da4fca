// Stand-in for Pikolo's HSLColorPicker (com.madrapps.pikolo): a hue ring for the current colour's
// saturation and lightness; a touch picks the hue at the finger's angle around the centre.
package com.madrapps.pikolo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.madrapps.pikolo.listeners.SimpleColorSelectionListener;

public class HSLColorPicker extends View {
    // Hue in degrees, saturation and lightness in 0..1.
    private final float[] hsl = new float[3];
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float ringWidth;
    private SimpleColorSelectionListener listener;

    public HSLColorPicker(Context context) {
        this(context, null);
    }

    public HSLColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringWidth = 24 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        setColor(Color.RED);
    }

    public int getColor() {
        return ColorUtils.HSLToColor(hsl);
    }

    public void setColor(int color) {
        ColorUtils.colorToHSL(color, hsl);
        invalidate();
    }

    public void setColorSelectionListener(SimpleColorSelectionListener listener) {
        this.listener = listener;
    }

    private float radius() {
        return (Math.min(getWidth(), getHeight()) - ringWidth) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
        // The sweep starts at 3 o'clock and turns clockwise, as the angle in onTouchEvent does.
        int[] colors = new int[13];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = ColorUtils.HSLToColor(new float[]{(i * 30) % 360, hsl[1], hsl[2]});
        }
        ringPaint.setShader(new SweepGradient(cx, cy, colors, null));
        canvas.drawCircle(cx, cy, r, ringPaint);
        // Marker on the ring at the current hue, filled with the current colour.
        double a = Math.toRadians(hsl[0]);
        float mx = cx + (float) (r * Math.cos(a)), my = cy + (float) (r * Math.sin(a));
        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setColor(getColor());
        canvas.drawCircle(mx, my, ringWidth * 0.7f, markerPaint);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(ringWidth / 8);
        markerPaint.setColor(Color.WHITE);
        canvas.drawCircle(mx, my, ringWidth * 0.7f, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Only the hue follows the finger; Pikolo's picker also lets saturation and
                // lightness be dragged on arcs of their own.
                double deg = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f,
                        event.getX() - getWidth() / 2f));
                hsl[0] = (float) ((deg + 360) % 360);
                invalidate();
                if (listener != null) listener.onColorSelected(getColor());
                if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
