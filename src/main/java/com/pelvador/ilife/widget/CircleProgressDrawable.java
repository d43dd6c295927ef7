package com.pelvador.ilife.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A ring progress: the background drawable is the track, the arc runs clockwise from 12 o'clock
 * over progress percent (0..100) of the ring, in the knob bitmap's colour, and the knob bitmap sits
 * at the arc's end. setProgress(p, true) moves there gradually; start()/startAnimation() turn the
 * arc round while the value is not known yet.
 */
public class CircleProgressDrawable extends Drawable implements Animatable, Runnable {

	private static final long FRAME_MS = 16;
	private static final float STEP_PER_FRAME = 2f;

	private Bitmap knob;
	private Drawable background;
	private final float halfStroke;
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final RectF oval = new RectF();
	private final RectF knobRect = new RectF();

	private float progress;
	private float target;
	private float rotation;
	private boolean spinning;
	private boolean scheduled;

	public CircleProgressDrawable(Context context, Bitmap knob, Drawable background, float halfStroke) {
		this.knob = knob;
		this.background = background;
		this.halfStroke = halfStroke;
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		arcPaint.setStrokeWidth(halfStroke * 2);
		arcPaint.setColor(knob != null ? knob.getPixel(knob.getWidth() / 2, knob.getHeight() / 2) | 0xFF000000 : Color.GRAY);
	}

	public CircleProgressDrawable(Context context, Bitmap knob, Bitmap background, float halfStroke) {
		this(context, knob, background != null ? new android.graphics.drawable.BitmapDrawable(context.getResources(), background) : null, halfStroke);
	}

	public void setProgress(float percent, boolean animate) {
		target = Math.max(0f, Math.min(100f, percent));
		if (!animate) {
			progress = target;
			invalidateSelf();
		} else {
			schedule();
		}
	}

	public float getProgress() {
		return progress;
	}

	@Override
	public void start() {
		spinning = true;
		schedule();
	}

	@Override
	public void stop() {
		spinning = false;
		rotation = 0;
		invalidateSelf();
	}

	@Override
	public boolean isRunning() {
		return spinning;
	}

	public void startAnimation() {
		start();
	}

	public void stopAnimation() {
		stop();
	}

	/** Stops the animation and lets go of the images. */
	public void release() {
		stop();
		unscheduleSelf(this);
		scheduled = false;
		knob = null;
		background = null;
	}

	private void schedule() {
		if (!scheduled) {
			scheduled = true;
			scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
		}
	}

	@Override
	public void run() {
		scheduled = false;
		if (progress < target)
			progress = Math.min(target, progress + STEP_PER_FRAME);
		else if (progress > target)
			progress = Math.max(target, progress - STEP_PER_FRAME);
		if (spinning)
			rotation = (rotation + 6f) % 360f;
		invalidateSelf();
		if (spinning || progress != target)
			schedule();
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		if (background != null)
			background.setBounds(bounds);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		if (background != null)
			background.draw(canvas);
		float size = Math.min(b.width(), b.height());
		float cx = b.exactCenterX(), cy = b.exactCenterY();
		float r = size / 2 - halfStroke;
		if (r <= 0)
			return;
		oval.set(cx - r, cy - r, cx + r, cy + r);
		float start = -90f + rotation;
		float sweep = progress * 3.6f;
		canvas.drawArc(oval, start, sweep, false, arcPaint);
		if (knob != null && !knob.isRecycled()) {
			double a = Math.toRadians(start + sweep);
			float kx = cx + (float) (r * Math.cos(a)), ky = cy + (float) (r * Math.sin(a));
			knobRect.set(kx - halfStroke, ky - halfStroke, kx + halfStroke, ky + halfStroke);
			canvas.drawBitmap(knob, null, knobRect, bitmapPaint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		arcPaint.setAlpha(alpha);
		bitmapPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		arcPaint.setColorFilter(colorFilter);
		bitmapPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
