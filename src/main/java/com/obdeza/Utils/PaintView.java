/*
 * Keeps every stroke as a Path with its own Paint, and onDraw replays the whole list onto an
 * offscreen bitmap cleared to transparent, then copies that bitmap onto the view. Drawing into a
 * separate bitmap is what lets a CLEAR-mode stroke cut holes in earlier strokes rather than in
 * whatever lies under the view. init must run before anything is shown, and it also drops all
 * strokes.
 */
package com.obdeza.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A sheet for finger drawing. Each stroke keeps the colour and brush size set when it began;
 * while clear is 1 a stroke erases instead, so the picture behind the sheet shows again.
 */
public class PaintView extends View {
    /**
     * Read only when a stroke begins, so changing clear, BRUSH_SIZE or DEFAULT_COLOR affects later
     * strokes and never those already drawn.
     */
    public int clear = 0;
    public int BRUSH_SIZE = 20;
    public int DEFAULT_COLOR = Color.BLACK;

    private final ArrayList<Stroke> strokes = new ArrayList<>();
    private Bitmap bitmap;
    private Canvas sheet;

    private static class Stroke {
        final Path path = new Path();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public PaintView(Context context) {
        super(context);
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Makes the sheet as large as the screen. */
    public void init(DisplayMetrics metrics) {
        // Math.max keeps each side at least 1 pixel, since createBitmap rejects a zero width or
        // height.
        bitmap = Bitmap.createBitmap(Math.max(1, metrics.widthPixels), Math.max(1, metrics.heightPixels), Bitmap.Config.ARGB_8888);
        sheet = new Canvas(bitmap);
        strokes.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null)
            return;
        // The bitmap is wiped and every stroke redrawn on each frame, so a stroke's later points
        // and an eraser's effect both show without keeping any drawn state.
        bitmap.eraseColor(Color.TRANSPARENT);
        for (Stroke stroke : strokes)
            sheet.drawPath(stroke.path, stroke.paint);
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Stroke stroke = new Stroke();
                stroke.paint.setStyle(Paint.Style.STROKE);
                stroke.paint.setStrokeJoin(Paint.Join.ROUND);
                stroke.paint.setStrokeCap(Paint.Cap.ROUND);
                stroke.paint.setStrokeWidth(BRUSH_SIZE);
                stroke.paint.setColor(DEFAULT_COLOR);
                if (clear == 1)
                    stroke.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                stroke.path.moveTo(x, y);
                strokes.add(stroke);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // A move or up with no stroke to extend, such as after init cleared the list
                // mid-gesture, is not consumed.
                if (strokes.isEmpty())
                    return false;
                strokes.get(strokes.size() - 1).path.lineTo(x, y);
                break;
            default:
                // Other actions, such as cancel, are not consumed and leave the strokes unchanged.
                return false;
        }
        invalidate();
        return true;
    }

}
