/*
 * Shows a language picker that pairs display names from a resource array with the fixed
 * languageCodes table by row position, and keeps the tapped row's code in selectedCode. The
 * starting code comes from the m_defLng argument, or from saved state after a recreation, and
 * onSaveInstanceState writes it back under the same key. Tapping a row only moves the check mark
 * and keeps the dialog open. The choice is reported through LanguageCallback, first to the parent
 * fragment and then to the activity, when OK is pressed or Back is released.
 */
package com.pelvador.ilife.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelvador.ilife.R;
import com.pelvador.ilife.util.DisplayUtils;

public class LanguageDialogFragment extends DialogFragment {
	private static final String	tag	= LanguageDialogFragment.class.getSimpleName();

	/**
	 * Row i of the displayed name array must describe languageCodes[i], because the adapter and
	 * the click handler both index this table by list position.
	 */
	private static String[]	languageCodes = {
		"en",								//	English
        "rTW",								//	Chinese
        "rCN",
        "nl",								//	Dutch
        "fr",								//	French
        "de",								//	German
        "it",								//	Italian
        "ja",								//	Japanese
        "es",								//	Spanish
        "ko",								//	Korean
        "ru",								//	Russian
        "rTH",								//	Thai
        "vi",								//	Vietnamese
        "pl",								//	Polish
        "sk",								//	Slovak
        "hr",		                    	//  Croatian
        "cs"		                		//  Czech
    };

	private AlertDialog	dialog;

	/**
	 * The adapter compares every row's code with this value, so changing it and calling
	 * notifyDataSetChanged moves the check mark.
	 */
	private String		selectedCode = "";

	private View		customView;

	private String[]	languageNames;

	public static interface LanguageCallback {
		public void onLanguageConfirmed(String langCode);
	}

	private void refreshSelection() {
	}

	/**
	 * Reports the current selectedCode to the parent fragment if it implements LanguageCallback;
	 * otherwise it tries the activity.
	 */
	private void notifyParentOnConfirm() {
		Object parent = getParentFragment();

		if (parent instanceof LanguageCallback) {
			LanguageCallback callback = (LanguageCallback) parent;

			callback.onLanguageConfirmed(selectedCode);
		} else {
			parent = getActivity();

			if (parent instanceof LanguageCallback) {
				LanguageCallback callback = (LanguageCallback) parent;

				callback.onLanguageConfirmed(selectedCode);
			}
		}
	}

	/**
	 * Linear search that falls back to 0 when the code is not in the table. For example, "rCN"
	 * gives 2, and an unknown code scrolls to the first row. The code must not be null.
	 */
	private int indexOfLanguage(String code) {
		for (int i = 0; i < languageCodes.length; i++) {
			if (code.contentEquals(languageCodes[i]))
				return (i);
		}

		return (0);
	}


	/**
	 * Inner class for managing the adapter.
	 */
	private class LanguageAdapter extends BaseAdapter {
		private Context			context;
		private LayoutInflater	inflater;

		private String[]		names;

		public LanguageAdapter(Context context, String[] names) {
			this.context        = context;
			inflater            = LayoutInflater.from(context);
			this.names          = names;
		}


		public int getCount() {
			return names.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * The check state is worked out again at every bind from selectedCode, so recycled rows
		 * always show the current choice.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.list_simpletext_checkbox, null);

			((TextView)convertView.findViewById(R.id.text_simple_text)).setText(names[position]);

			CheckedTextView	box = (CheckedTextView)convertView.findViewById(R.id.checkBox);

			box.setChecked(languageCodes[position].contentEquals(selectedCode));

			return convertView;
		}
	}

	/**
	 * Class Constructor.
	 */
	public LanguageDialogFragment() {
		super();
	}

	// *************************************
	// DialogFragment Extension
	// *************************************

	public static LanguageDialogFragment newInstance(String defaultLanguage) {
		LanguageDialogFragment	fragment = new LanguageDialogFragment();

		Bundle	args = new Bundle();
		// The given code becomes the starting selection, unless saved state replaces it.
		args.putString("m_defLng", defaultLanguage);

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
		final Context context = getActivity();

		selectedCode = getArguments().getString("m_defLng");

		// Device types in the listed set take their names from language_names_double and all other
		// types from language_names; both arrays follow the order of languageCodes.
		int deviceType = DeviceUtils.getDeviceType(getContext());
        if ((deviceType == 4)
                || (deviceType == 3) || (deviceType == 10) || (deviceType == 11) ||
                (deviceType == 13) || (deviceType == 14) || (deviceType == 15) ||
                (deviceType == 16) || (deviceType == 17) || (deviceType == 18))
			languageNames   = context.getResources().getStringArray(R.array.language_names_double);
        else
			languageNames   = context.getResources().getStringArray(R.array.language_names);

		// After a recreation, the saved code wins over the argument.
		if (savedInstanceState != null)
			selectedCode = savedInstanceState.getString("m_defLng");

		final LanguageAdapter	adapter = new LanguageAdapter(context, languageNames);

		AlertDialog	alertDialog = new AlertDialog.Builder(context)
													.setTitle(R.string.if_language_button)
													.setAdapter(adapter, null)
													.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															notifyParentOnConfirm();
														}
													})
													.create();

		final ListView list = alertDialog.getListView();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Updates only the selection and the check marks; the dialog stays open until OK
				// or Back.
				selectedCode = languageCodes[position];

				adapter.notifyDataSetChanged();

				refreshSelection();
			}
		});

		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				refreshSelection();

				// Scrolls to the selected row once the list exists.
				list.setSelection(indexOfLanguage(selectedCode));
			}
		});

		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Acting only on ACTION_UP reports once per Back press instead of on both key down
				// and key up. Returning false leaves the default Back handling in place.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
					notifyParentOnConfirm();

				return false;
			}
		});

		alertDialog.setView(customView);

		dialog = alertDialog;

		Window window = dialog.getWindow();
		// Changes the window's attributes directly to set the animation style used when the dialog
		// appears and disappears.
		window.getAttributes().windowAnimations = android.R.style.Animation_Translucent;

		return alertDialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onPause() {
		super.onPause();

        DisplayUtils.resetListView(dialog.getListView());
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the current choice, not the argument, so a recreation keeps whatever row was
		// tapped last.
		savedInstanceState.putString("m_defLng", selectedCode);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}

// end of file
