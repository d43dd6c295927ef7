/*
 * Draws a series of separate polylines through one Path: the first lineTo after startNewSegment or
 * reset starts a new subpath at its point instead of drawing a line to it. When built with a
 * canvas and paint, that first lineTo also draws everything collected so far onto the canvas and
 * empties the path, so each finished segment is drawn once.
 */
package com.pelvador.ilife.ui.inspect;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class CanvasPath extends Path
{
    private static final String TAG = CanvasPath.class.getName();

    private final boolean enabled = true;
    private final boolean disabled = !enabled;

    private Canvas canvas;
    private Paint paint;
    private boolean drawOnFlush;

    private boolean newSegment = true;

    private float lastX;
    private float lastY;

    public CanvasPath()
    {

    }

    public CanvasPath(Canvas canvas, Paint paint)
    {
        this.canvas = canvas;
        // Copies the paint, so later changes to the caller's paint do not alter what flushToCanvas
        // draws.
        this.paint = new Paint(paint);

        drawOnFlush = this.enabled == true;
    }

    public void startNewSegment()
    {
        newSegment = true;
    }

    public void flushToCanvas()
    {
        canvas.drawPath(this, paint);
    }

    @Override
    public void lineTo(float x, float y)
    {
        if (CanvasPath.this.newSegment)
        {
            if (drawOnFlush)
            {
                flushToCanvas();
                super.reset();
            }

            moveTo(x, y);
        }
        else
        {
            super.lineTo(x, y);

            lastX = x;
            lastY = y;
        }
    }

    @Override
    public void moveTo(float x, float y)
    {
        CanvasPath.this.newSegment = false;

        lastX = x;
        lastY = y;

        super.moveTo(x, y);
    }

    @Override
    public void reset()
    {
        super.reset();

        startNewSegment();
    }
}
