/*
 * Final wizard screen that shows the finish message and icon with cancel turned off. The action
 * views are shown while it is displayed and hidden in onHide, but the icon stays until the view is
 * destroyed.
 */
package com.pelvador.ilife.ui.setupwizard;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.setupwizard.wizardcore.WizardStep;

public class WizardStep_Finished extends WizardStep  {
	private static final String TAG = WizardStep_Finished.class.getSimpleName();

	private TextView messageText;
	private ImageView iconView;

	@Keep
	public WizardStep_Finished() {

	}

	@Override
	public void onShow() {
		final SetupWizardActivity activity = (SetupWizardActivity)getActivity();
		Drawable drawable;

		activity.setCancelEnabled(false);
		final SetupWizardFragment stepFragment = (SetupWizardFragment)getWizardFragment();
		// The first action view is removed from the layout and the second is made visible.
		stepFragment.setActionViewsVisibility(View.GONE, View.VISIBLE);
		messageText.setText(activity.getFilteredString(R.string.finish_msg));

		drawable = activity.getDrawable(R.drawable.finished, null, 2);
		iconView.setImageDrawable(drawable);

	}

	@Override
	public void onHide(int status) {
		((SetupWizardFragment)getWizardFragment()).setActionViewsVisibility(View.INVISIBLE, View.INVISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_wizard_finish, container, false);
		messageText = view.findViewById(R.id.text1);
		iconView = view.findViewById(R.id.icon);
		return view;
	}

	@Override
	public void onDestroyView() {
		// The drawable is released before the superclass tears the view down.
		iconView.setImageDrawable(null);
		super.onDestroyView();
	}

}
