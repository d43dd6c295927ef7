/*
 * Draws a workout route as straight lines between screen points. Each RouteSegment picks an
 * inclusive index range of one shared points array plus a color style. setRoute swaps points and
 * segments and invalidates. onDraw paints every segment's wider dark underlay first
 * (drawHighlight), then the colored line on top (drawRoute), so visible segments look outlined.
 * Any exception while drawing ends that frame's drawing silently.
 */
package com.pelvador.ilife.ui.workout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.pelvador.ilife.R;

import java.util.ArrayList;

public class WorkoutRouteView extends View{
	private static final String TAG = WorkoutRouteView.class.getSimpleName();
	/**
	 * Shared by all segments; RouteSegment indices point into this array.
	 */
	private Point[] points;
	private Paint linePaint;
	private Paint highlightPaint;

	private ArrayList<RouteSegment> segments;
	/**
	 * Set by setRoute in pixels; the highlight underlay is drawn 2 px wider so it shows as a
	 * border.
	 */
	private float strokeWidth = 7;
	private Bitmap startIcon = null;
	private Bitmap endIcon = null;
	private Bitmap pinIcon = null;
	private Bitmap flagIcon = null;
	private PathEffect[] pathEffects;

	public WorkoutRouteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints(context);
	}

	/**
	 * Dimmed segments get a transparent underlay, so only active segments are outlined. For each
	 * segment, lines join each point to the next, so startIndex 0 and endIndex 3 draw 0-1, 1-2 and
	 * 2-3, and equal indices draw nothing.
	 */
	private void drawHighlight(Canvas canvas) {
		highlightPaint.setStrokeWidth(strokeWidth + 2);
		int szSeg = segments.size();
		for (int i = 0; i < szSeg; i++) {
			if (segments.get(i).dimmed) {
				highlightPaint.setColor(Color.TRANSPARENT);
			} else {
				highlightPaint.setColor(0xff2F2F2F);
			}
			Path path = new Path();
			path.moveTo(points[segments.get(i).startIndex].x, points[segments.get(i).startIndex].y);
			highlightPaint.setStrokeJoin(Paint.Join.ROUND);
			highlightPaint.setStrokeCap(Paint.Cap.ROUND);
			for (int j = segments.get(i).startIndex + 1; j <= segments.get(i).endIndex ; j++) {
				canvas.drawLine(points[j - 1].x,points[j - 1].y, points[j].x,points[j].y, highlightPaint);
			}
		}
	}

	/**
	 * Each segment gets one of three styles: gray when dimmed, whatever its colors; a linear
	 * gradient when gradient is set; or its solid color otherwise.
	 */
	private void drawRoute(Canvas canvas) {
		linePaint = new Paint();
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setDither(true);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(strokeWidth);
		int szSeg = segments.size();
		for (int i = 0; i < szSeg; i++) {
			if (segments.get(i).dimmed) {
				// The shader must be cleared for solid segments, because the Paint is reused
				// across segments and a leftover shader from an earlier gradient segment would
				// override the color.
				linePaint.setShader(null);
				linePaint.setColor(0xff7f7f7f);
			} else if (segments.get(i).gradient) {
				// The gradient spans the segment's first to last point, and CLAMP holds the end
				// colors beyond those points.
				Shader s = new LinearGradient(points[segments.get(i).startIndex].x,points[segments.get(i).startIndex].y, points[segments.get(i).endIndex].x,points[segments.get(i).endIndex].y,
						new int[] {segments.get(i).color, segments.get(i).gradientEndColor}, null, Shader.TileMode.CLAMP);
				linePaint.setShader(s);
			} else {
				linePaint.setShader(null);
				linePaint.setColor(segments.get(i).color);
			}
			linePaint.setStrokeCap(Paint.Cap.ROUND);
			linePaint.setStrokeJoin(Paint.Join.ROUND);
			for (int j = segments.get(i).startIndex + 1; j <= segments.get(i).endIndex ; j++) {
				canvas.drawLine(points[j - 1].x,points[j - 1].y, points[j].x,points[j].y, linePaint);
			}
		}
	}

	private void initPaints(Context context) {
		// The same drawable is decoded for all four icons.
		setFocusable(true);
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(7);
		linePaint.setDither(true);
		linePaint.setAntiAlias(true);
		pathEffects = new PathEffect[2];
		pathEffects[0] = new CornerPathEffect(3);

		pathEffects[1] = new CornerPathEffect(5);

		pinIcon = BitmapFactory.decodeResource(context.getResources(),R.drawable.pin_map);

		startIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.pin_map);
		endIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.pin_map);
		flagIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.pin_map);

		highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		highlightPaint.setStyle(Paint.Style.STROKE);
		highlightPaint.setStrokeWidth(7.5f);
		highlightPaint.setDither(true);
		highlightPaint.setAntiAlias(true);
	}


	/**
	 * Null points make onDraw return at once, so nothing is drawn.
	 */
	public void clearRoute() {
		setRoute(null, null, 0);
	}

	/**
	 * Points and segments are assigned together under the view's lock. A non-null points array
	 * with null segments draws nothing, because the resulting exception is caught in onDraw.
	 */
	public void setRoute(Point[] points, ArrayList<RouteSegment> segments, float strokeWidth){
		synchronized (this) {
			this.points = points;
			this.segments = segments;
		}
		this.strokeWidth = strokeWidth;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (points == null){
			return;
		}

		try {
			drawHighlight(canvas);

			drawRoute(canvas);
		} catch (Exception e) {
			// drawing errors are ignored
		}
	}

	/**
	 * A dimmed segment overrides the gradient flag, and gradientEndColor is only read when
	 * gradient is set and dimmed is not.
	 */
	public static class RouteSegment {
		public int startIndex;
		public int endIndex;
		public int color;
		public int gradientEndColor;
		public boolean gradient;
		public boolean dimmed;

		public RouteSegment(int startIndex, int endIndex, int color, int gradientEndColor, boolean gradient, boolean dimmed){
			this.startIndex = startIndex;
			this.endIndex = endIndex;
			this.color = color;
			this.gradientEndColor = gradientEndColor;
			this.gradient = gradient;
			this.dimmed = dimmed;
		}
	}
}
