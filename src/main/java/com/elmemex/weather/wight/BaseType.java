/*
 * Base for weather animations drawn into a DynamicWeatherView. The view calls onDraw every frame
 * and calls generate when its size changes. Subclasses read the view's live size and use the
 * helpers to clear the canvas and to convert dp to pixels.
 */
package com.elmemex.weather.wight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

/**
 * A weather animation drawn by a DynamicWeatherView. Java, so subclasses may take the canvas as
 * Canvas or Canvas?.
 */
public abstract class BaseType {
    private final Context context;
    private final DynamicWeatherView view;

    public BaseType(Context context, DynamicWeatherView view) {
        // A null context falls back to the view's own context, so view must not be null in that
        // case.
        this.context = context != null ? context : view.getContext();
        this.view = view;
    }

    public Context getContext() {
        return context;
    }

    public int getWidth() {
        // Read live from the view, so this is 0 before the view has been laid out.
        return view.getWidth();
    }

    public int getHeight() {
        return view.getHeight();
    }

    public abstract void onDraw(Canvas canvas);

    /**
     * Lays the animation out for the view's current size.
     */
    public abstract void generate();

    protected void clearCanvas(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    protected int dp2px(float dp) {
        // Adding 0.5 rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 + 0.5, truncated to
        // 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
