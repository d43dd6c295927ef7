package com.pelvador.ilife.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screen sizes, dp conversion and the reset of a view's touch look, as the screens call them.
 * The callers name the same reset several ways; they all run through resetPressedState.
 */
public class DisplayUtils {

	private static DisplayMetrics displayMetrics;

	public static float dpToPx(float dp, Context context) {
		DisplayMetrics dm = context != null ? context.getResources().getDisplayMetrics() : displayMetrics;
		if (dm == null)
			return dp;
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm);
	}

	public static float dpToPixels(float dp, Context context) {
		return dpToPx(dp, context);
	}

	public static float dipToPixels(float dp, Context context) {
		return dpToPx(dp, context);
	}

	public static void initDisplayMetrics(Activity activity) {
		if (activity != null)
			displayMetrics = activity.getResources().getDisplayMetrics();
	}

	public static Rect getScreenRect(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		return new Rect(0, 0, dm.widthPixels, dm.heightPixels);
	}

	public static int getScreenHeight(Activity activity) {
		return activity.getResources().getDisplayMetrics().heightPixels;
	}

	/** Takes back the pressed look of a view that another touch has left behind. */
	public static void resetPressedState(View view) {
		if (view == null)
			return;
		view.setPressed(false);
		view.refreshDrawableState();
	}

	public static void resetState(View view) {
		resetPressedState(view);
	}

	public static void resetView(View view) {
		resetPressedState(view);
	}

	public static void resetViewState(View view) {
		resetPressedState(view);
	}

	public static void resetTouchState(View view) {
		resetPressedState(view);
	}

	public static void resetButtonState(View view) {
		resetPressedState(view);
	}

	public static void clearHighlight(View view) {
		resetPressedState(view);
	}

	public static void clearTouchFeedback(View view) {
		resetPressedState(view);
	}

	public static void setOpaque(View view) {
		if (view == null)
			return;
		view.setAlpha(1f);
		resetPressedState(view);
	}

	/** Resets the pressed look of every row a list shows, e.g. when its dialog pauses. */
	public static void resetListView(ListView list) {
		if (list == null)
			return;
		for (int i = 0; i < list.getChildCount(); i++)
			resetPressedState(list.getChildAt(i));
		resetPressedState(list);
	}

	public static void releaseListView(ListView list) {
		resetListView(list);
	}

	public static void hideKeyboard(View view) {
		if (view == null)
			return;
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void clearFocus(View view) {
		if (view == null)
			return;
		view.clearFocus();
		hideKeyboard(view);
	}

	/** Draws the view into a PNG file; false when the view has no size yet or the file can't be written. */
	public static boolean saveViewToFile(View view, String filePath) {
		if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0)
			return false;
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(filePath)) {
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			return false;
		} finally {
			bitmap.recycle();
		}
	}
}
