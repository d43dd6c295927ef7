/*
 * Draws an expanding, fading circle over a Button. startRipple builds an ObjectAnimator that
 * drives the "radius" property through setRadius. On each step setRadius rebuilds the fill
 * gradient, fades both paints as the radius nears maxRadius and invalidates, so onDraw paints the
 * circle at rippleCenterX/Y. The animating flag is set in the animator's start callback and
 * cleared on end, on cancel or in stopRipple; while it is set, a second startRipple is refused.
 * setColors only stores colors, and setRadius reads them on every step, so a change shows on the
 * next frame.
 */
package com.pelvador.ilife.ui.workout;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;

@SuppressLint("ClickableViewAccessibility")
public class LocationRippleView extends Button {
	private static String TAG = LocationRippleView.class.getSimpleName();

	private RadialGradient gradient;
	private ObjectAnimator rippleAnimator;
	private Paint fillPaint;
	private Paint strokePaint;
	private float density;
	private int strokeColor;
	private int fillColor;
	private float fillAlpha;
	private float currentRadius;
	private float startRadius;
	private float maxRadius;
	private float diagonal;
	private float rippleCenterX;
	private float rippleCenterY;
	/**
	 * -1 means no minimum has been set, so startRipple falls back to a 10 dp starting radius.
	 */
	private int minRadius = -1;
	private boolean animating = false;
	private boolean hoverEnabled = true;
	private Path clipPath = new Path();

	public LocationRippleView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}

	public LocationRippleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel; for example 10 dp at density 2.625
	 * gives 26.25 + 0.5 = 26.75, which truncates to 26.
	 */
	private int dpToPx(int dp) {
		return (int)(dp * density + 0.5f);
	}
	
	/**
	 * Scales the color's existing alpha by the factor and keeps RGB; for example alpha 255 with
	 * factor 0.5 gives 127.5, which rounds to 128.
	 */
	public int withAlpha(int color, float alpha) {
	    int a = Math.round(Color.alpha(color) * alpha);
	    int r = Color.red(color);
	    int g = Color.green(color);
	    int b = Color.blue(color);
	    return Color.argb(a, r, g, b);
	}

	public void init(){
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		// Density must be read here because startRipple converts the starting radius through
		// dpToPx.
		density = dm.density;
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// This alpha only holds until the first positive radius, when setRadius overwrites it.
		fillPaint.setAlpha(128);
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		setColors(Color.parseColor("#FF00BFF3"), 1, Color.parseColor("#0000A0"));
	}

	public void setColors(int color, float alpha, int strokeColor) {
		this.fillColor = color;
		this.strokeColor = strokeColor;
		this.fillAlpha = alpha;
	}

	/**
	 * Coordinates and maxRadius are in view pixels. The call does nothing while a ripple is still
	 * animating.
	 */
	public void startRipple(int startLeft, int startTop, int maxRadius) {
		if (animating) return;
		setVisibility(VISIBLE);
		this.rippleCenterX = startLeft;
		this.rippleCenterY = startTop;
		double half_distance = Math.sqrt(rippleCenterX*rippleCenterX + rippleCenterY*rippleCenterY);
		this.maxRadius = maxRadius;
		startRadius = dpToPx(minRadius == -1 ? 10 : minRadius);
		// The animator finds setRadius by reflection from the property name "radius", so renaming
		// that method stops the animation. It runs for three seconds with deceleration, from the
		// dp-based start radius to maxRadius.
		rippleAnimator = ObjectAnimator.ofFloat(this, "radius", startRadius, this.maxRadius);
		rippleAnimator.setDuration(3000);
		rippleAnimator.setInterpolator(new DecelerateInterpolator());
		rippleAnimator.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				animating = true;
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// A radius of 0 skips the paint updates and makes onDraw draw zero-size circles,
				// which clears the ripple.
				setRadius(0);
				animating = false;
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				setRadius(0);
				animating = false;
			}
		});
		rippleAnimator.start();
	}

	/**
	 * Does nothing when no ripple is running. cancel() triggers onAnimationCancel, which resets
	 * the radius to 0; dropping the animator makes the next startRipple build a new one.
	 */
	public void stopRipple() {
		if (animating) {
			animating = false;
			rippleAnimator.cancel();
			rippleAnimator = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (isInEditMode())
			return;
		
		canvas.save();
		clipPath.reset();
		clipPath.addCircle(rippleCenterX, rippleCenterY, currentRadius, Path.Direction.CW);
		canvas.clipPath(clipPath);
		canvas.restore();
		
		// The fill is drawn before the stroke so the 2 px outline stays on top of the gradient.
		canvas.drawCircle(rippleCenterX, rippleCenterY, currentRadius, fillPaint);
		canvas.drawCircle(rippleCenterX, rippleCenterY, currentRadius, strokePaint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		diagonal = (float)Math.sqrt(w*w + h*h);
	}
	
	public void setHover(boolean hover) {
		this.hoverEnabled = hover;
	}

	public void setMinRadius(int radius) {
		this.minRadius = radius;
	}

	/**
	 * Alpha falls linearly from 255 to 0 as the radius grows to maxRadius; for example maxRadius
	 * 200 and radius 50 give (1 - 0.25) * 255 = 191. A radius past maxRadius would go negative, so
	 * it is clamped to 0.
	 */
	public void setRadius(float radius) {
		currentRadius = radius;
		// RadialGradient rejects a radius that is not positive, so the shader is only rebuilt for
		// radii above zero.
		if (radius > 0) {
			int alpha = (int) ((1 - radius / maxRadius) * 255);
			if (alpha <= 0)
				alpha = 0;
			// The gradient runs from the fill color at the scaled alpha at the center to the full
			// fill color at the current edge.
			gradient = new RadialGradient(rippleCenterX, rippleCenterY, currentRadius, withAlpha(fillColor, fillAlpha), fillColor, Shader.TileMode.MIRROR);
			fillPaint.setShader(gradient);
			fillPaint.setAlpha(alpha);

			strokePaint.setColor(strokeColor);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(2f);
			strokePaint.setAlpha(alpha);
		}
		invalidate();
	}
}
