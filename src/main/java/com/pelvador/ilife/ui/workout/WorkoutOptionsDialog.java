/*
 * Shows an options dialog for one item with up to three actions, view, share and delete, each
 * hidden unless its bit is set in the options mask. A button tap records its flag in result and
 * dismisses the dialog. onDismiss then hands the item id and result to the parent fragment when it
 * implements ResultListener. The id and mask come from the arguments and are overwritten by saved
 * state on recreation. One touch listener shared by the three buttons runs on each press before
 * the click.
 */
package com.pelvador.ilife.ui.workout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.log.Logger;
import com.pelvador.ilife.R;
import com.pelvador.ilife.util.DisplayUtils;

public class WorkoutOptionsDialog extends DialogFragment {
	private static final String LOG_TAG = WorkoutOptionsDialog.class.getSimpleName();

	// Option flags, also used as the dialog result
	private static final int OPTION_ACTION_VIEW = 1;
	/**
	 * Each value is a distinct bit, so callers combine them. For example, options 5 (VIEW 1 |
	 * DELETE 4) keeps view and delete and hides share. result holds just one flag.
	 */
	private static final int OPTION_ACTION_SHARE = 2;
	private static final int OPTION_ACTION_DELETE = 4;

	/**
	 * Implemented by the parent fragment to receive the item id and the chosen flag, or 0 when no
	 * button was tapped.
	 */
	public interface ResultListener {
		void onDialogResult(int id, int result);
	}

	private int itemId;
	private int options;
	/**
	 * Starts at 0 (no action), so a dismissal without a button tap, such as a cancel,
	 * reports 0.
	 */
	private int result = 0;
	private View contentView;

	private AlertDialog dialog;

	public static WorkoutOptionsDialog newInstance(int id, int options) {
		WorkoutOptionsDialog fragment = new WorkoutOptionsDialog();

		Bundle args = new Bundle();
		args.putInt("m_id", id);
		args.putInt("m_options", options);
		fragment.setArguments(args);

		return fragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity context = getActivity();

		// Requires the arguments bundle that newInstance sets; without it, getArguments returns
		// null and this line throws.
		itemId = getArguments().getInt("m_id");
		options = getArguments().getInt("m_options");

		if (savedInstanceState != null) {
			// Restore saved state.
			itemId = savedInstanceState.getInt("m_id");
			options = savedInstanceState.getInt("m_options");
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.text_details)
			.setIcon(R.drawable.ic_title_record);
		dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dlg) {
				// Cancelable once shown, so the back key dismisses the dialog without a tap and
				// result stays 0.
				dialog.setCancelable(true);
			}
		});

		contentView = getActivity().getLayoutInflater().inflate(R.layout.item_options_dialog, null);
		Button btnView = (Button) contentView.findViewById(R.id.btnOptView);
		btnView.setOnTouchListener(touchListener);
		btnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				result = OPTION_ACTION_VIEW;
				dialog.dismiss();
			}
		});
		// The test needs the flag's bit set: with options 6 the view bit is clear, so the view
		// group is set to GONE.
		if ((options & OPTION_ACTION_VIEW) != OPTION_ACTION_VIEW) {
			ViewGroup grpView = (ViewGroup) contentView.findViewById(R.id.grpOptView);
			grpView.setVisibility(View.GONE);
		}

		Button btnShare = (Button) contentView.findViewById(R.id.btnOptShare);
		btnShare.setOnTouchListener(touchListener);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				result = OPTION_ACTION_SHARE;
				dialog.dismiss();
			}
		});
		if ((options & OPTION_ACTION_SHARE) != OPTION_ACTION_SHARE) {
			ViewGroup grpShare = (ViewGroup) contentView.findViewById(R.id.grpOptShare);
			grpShare.setVisibility(View.GONE);
		}

		Button btnDelete = (Button) contentView.findViewById(R.id.btnOptDelete);
		btnDelete.setOnTouchListener(touchListener);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				result = OPTION_ACTION_DELETE;
				dialog.dismiss();
			}
		});
		if ((options & OPTION_ACTION_DELETE) != OPTION_ACTION_DELETE) {
			ViewGroup grpDelete = (ViewGroup) contentView.findViewById(R.id.grpOptDelete);
			grpDelete.setVisibility(View.GONE);
		}

		dialog.setView(contentView);
		
		this.dialog = dialog;
		dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
		return dialog;
	}
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final int[] ids = {R.id.btnOptView, R.id.btnOptShare, R.id.btnOptDelete};
			// ACTION_MASK strips the pointer index bits so only the action code is compared with
			// ACTION_DOWN.
			final int pushedId = event.getAction() & MotionEvent.ACTION_MASK;
			if (pushedId == MotionEvent.ACTION_DOWN) {
				// On each press, every other option button found in contentView is passed to
				// DisplayUtils.resetViewState; the pressed one is left alone.
				for (int id : ids) {
					View item = contentView.findViewById(id);
					if (item != v && item != null)
						DisplayUtils.resetViewState(item);
				}
			}
			// Returning false leaves the event unconsumed, so the button's own touch handling and
			// its click listener still run.
			return false;
		}
	};

	@Override
	public void onDismiss(DialogInterface di) {
		Logger.log(LOG_TAG, "onDismiss");
		Fragment target = getParentFragment();
		// Only a parent fragment is notified; when the dialog has no parent fragment implementing
		// ResultListener, the result goes nowhere.
		if (target instanceof ResultListener) {
			((ResultListener) target).onDialogResult(itemId, result);
		}

		super.onDismiss(di);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the id and mask are saved; result is not, so it starts at 0 again after recreation.
		outState.putInt("m_id", itemId);
		outState.putInt("m_options", options);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
