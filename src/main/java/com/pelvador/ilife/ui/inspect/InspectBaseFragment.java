package com.pelvador.ilife.ui.inspect;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Base of the pages inside InspectFragment. The host hands chart data down through
 * dispatchDataToChild, the header values through updateHeader and the loading state through
 * dispatchUserVisible; each page overrides the ones it shows.
 */
public abstract class InspectBaseFragment extends Fragment {

	/** The host's chart attributes, taken when the page is created and resumed. */
	protected InspectAttr attr;

	protected void dispatchDataToChild(InspectAttr attr) {
	}

	protected void updateHeader(InspectAttr attr) {
	}

	protected void dispatchUserVisible(boolean visible) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		takeHostAttr();
	}

	@Override
	public void onResume() {
		super.onResume();
		takeHostAttr();
	}

	private void takeHostAttr() {
		InspectFragment host = getInspectFragment();
		if (host != null) attr = host.chartAttr;
	}

	/** The InspectFragment this page runs in, or null. */
	protected InspectFragment getInspectFragment() {
		for (Fragment f = getParentFragment(); f != null; f = f.getParentFragment()) {
			if (f instanceof InspectFragment) return (InspectFragment) f;
		}
		return null;
	}

	/** The panel (InspectDetailFragment) holding this page, or null. */
	protected InspectDetailFragment getChartHost() {
		for (Fragment f = getParentFragment(); f != null; f = f.getParentFragment()) {
			if (f instanceof InspectDetailFragment) return (InspectDetailFragment) f;
		}
		return null;
	}

	/** Asks the host to hand its current chart data down again. */
	protected void refreshData() {
		InspectFragment host = getInspectFragment();
		if (host != null) host.updateChartView();
	}

	protected boolean isUsable(Fragment fragment) {
		return fragment != null && fragment.isAdded() && fragment.getView() != null;
	}

	/** Puts a square of the given colour and size, in pixels, left of the text. */
	protected void setColorIndicator(int size, TextView textView, int color) {
		ShapeDrawable square = new ShapeDrawable(new RectShape());
		square.getPaint().setColor(color);
		square.setBounds(0, 0, size, size);
		textView.setCompoundDrawables(square, null, null, null);
		textView.setCompoundDrawablePadding(size / 2);
	}
}
