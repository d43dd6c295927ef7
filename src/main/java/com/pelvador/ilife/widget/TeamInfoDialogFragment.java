/*
 * Shows a dialog for editing a team's three building rules, each row made of a check box, a
 * summary label and three fields. onCreateDialog reads the team from the arguments, then wires key
 * listeners, input filters, editor actions and check-box toggles, while filling, watching and
 * focusing wait for the show listener. Every text change runs readEntryValues, which parses that
 * row back into the matching TeamRule and refreshes its summary, then updateOkButton, which
 * enables OK only when at least one row is checked and each checked row passes its group check. OK
 * clears the rules of unchecked rows to -1 and hands the team to the listener found in onAttach.
 */
package com.pelvador.ilife.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.pals.QSportClubTeamInfo;
import com.pelvador.ilife.ui.pals.QSportClubTeamInfo.TeamRule;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class TeamInfoDialogFragment extends DialogFragment {

	private Context context;
	private static final String TAG = TeamInfoDialogFragment.class.getSimpleName();
	private AlertDialog dialog;
	private View rootView;
	/**
	 * Read from the arguments in onCreateDialog; rule edits are written into this object in place,
	 * and it is what OK passes to the listener.
	 */
	private QSportClubTeamInfo teamInfo;
	private CheckedTextView typeOneBox;
	private CheckedTextView typeTwoBox;
	private CheckedTextView typeThreeBox;
	private EditText typeOneEdit1;
	private EditText typeOneEdit2;
	private EditText typeOneEdit3;
	private EditText typeTwoEdit1;
	private EditText typeTwoEdit2;
	private EditText typeTwoEdit3;
	private EditText typeThreeEdit1;
	private EditText typeThreeEdit2;
	private EditText typeThreeEdit3;
	private DialogInterface dialogListener = null;
	/**
	 * Each watcher serves all three fields of one row, so a change to any of them re-reads that
	 * whole row.
	 */
	private TextWatcher watcherOne;
	private TextWatcher watcherTwo;
	private TextWatcher watcherThree;
	/**
	 * Fetched in onCreateDialog and again on every updateSummary call; isMetric decides whether
	 * the second row shows kilometres or miles.
	 */
	private WatchSettings unitConfig;
	private boolean dataLoaded = false;

	/**
	 * Receives the edited team when OK is pressed; onAttach looks for it on the host activity
	 * first, then on the parent fragment.
	 */
	public interface TeamInfoListener{
		public void onTeamInfoSaved(QSportClubTeamInfo i);
	}

	private TeamInfoListener callback = null;

	/**
	 * Accepts digits and a point and asks for a numeric soft keyboard with a decimal key. How many
	 * digits sit on each side of the point is limited by the filter from setDecimalFilter, not
	 * here.
	 */
	private KeyListener createDecimalKeyListener(){
		return new NumberKeyListener() {
			@Override
			protected char [] getAcceptedChars() {
				return ("0123456789.").toCharArray();
			}
			@Override
			public int getInputType() {
				return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
			}
		};
	}

	/**
	 * Digits only, so integer fields can hold no sign or point and the parses in this class fail
	 * mainly on blank text.
	 */
	private KeyListener createIntegerKeyListener(){
		return new NumberKeyListener() {
			@Override
			protected char [] getAcceptedChars() {
				return ("0123456789").toCharArray();
			}
			@Override
			public int getInputType() {
				return InputType.TYPE_CLASS_NUMBER;
			}
		};
	}

	/**
	 * Handles the keyboard Next action by finding the field's place in the fixed row-by-row order
	 * and focusing the first later field that is enabled, so disabled rows are skipped. When the
	 * id is last, or no later field is enabled, focus stays where it is.
	 */
	private void focusNextField(int id){
		int [] fields = {R.id.team_one_edit_1, R.id.team_one_edit_2, R.id.team_one_edit_3,
				R.id.team_two_edit_1, R.id.team_two_edit_2, R.id.team_two_edit_3,
				R.id.team_three_edit_1, R.id.team_three_edit_2, R.id.team_three_edit_3,};
		for(int i = 0; i < fields.length; i++){
			if(id == fields[i]){
				for(int j = i+1; j < fields.length; j++){
					EditText edit = (EditText)rootView.findViewById(fields[j]);
					if(edit.isEnabled()){
						edit.requestFocus();
						return;
					}
				}
			}
		}
	}

	/**
	 * Stores a QSportClubTeamInfo built from the given one under the key that onCreateDialog reads
	 * back.
	 */
	public static TeamInfoDialogFragment newInstance(QSportClubTeamInfo tinfo){
		TeamInfoDialogFragment fragment = new TeamInfoDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("teamInfo", new QSportClubTeamInfo(tinfo));
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Focuses the first field of the first checked row and puts the cursor after its text; when no
	 * row is checked nothing is focused.
	 */
	private void focusFirstChecked(){
		int [] checkIDs = {R.id.team_build_type_one_check, R.id.team_build_type_two_check, R.id.team_build_type_three_check,};
		int [] editIDs = {R.id.team_one_edit_1, R.id.team_two_edit_1, R.id.team_three_edit_1,};
		for(int i = 0; i < checkIDs.length; i++){
			CheckedTextView checkbox = (CheckedTextView)rootView.findViewById(checkIDs[i]);
			if(checkbox.isChecked()){
				EditText edit = (EditText)rootView.findViewById(editIDs[i]);
				edit.requestFocus();
				edit.setSelection(edit.getText().length());
				break;
			}
		}
	}

	/**
	 * Runs from the show listener after populateFields; reversed, each setText in populateFields
	 * would already call readEntryValues and updateOkButton while the rows are half filled.
	 */
	private void addWatchers(){
		typeOneEdit1.addTextChangedListener(watcherOne);
		typeOneEdit2.addTextChangedListener(watcherOne);
		typeOneEdit3.addTextChangedListener(watcherOne);
		typeTwoEdit1.addTextChangedListener(watcherTwo);
		typeTwoEdit2.addTextChangedListener(watcherTwo);
		typeTwoEdit3.addTextChangedListener(watcherTwo);
		typeThreeEdit1.addTextChangedListener(watcherThree);
		typeThreeEdit2.addTextChangedListener(watcherThree);
		typeThreeEdit3.addTextChangedListener(watcherThree);
	}

	/**
	 * The cast on the activity throws ClassCastException when it does not implement
	 * TeamInfoListener, and the catch then tries the parent fragment. If neither fits, callback
	 * stays null and OK passes the edits to no one.
	 */
	@Override
	public void onAttach(Activity activity){
		try{
			callback = (TeamInfoListener)activity;
		}
		catch(Exception ex){
			try{
				if(getParentFragment() instanceof TeamInfoListener){
					callback = (TeamInfoListener)getParentFragment();
				}
			}
			catch(Exception e){
				callback = null;
				e.printStackTrace();
			}
		}
		super.onAttach(activity);
	}

	/**
	 * Builds the text the edit would produce by splicing source into dest between dstart and dend,
	 * then drops the edit by returning an empty string when that text has too many digits on
	 * either side of the point. Example with 2 and 1: typing 5 after 12.3 gives 12.35, two
	 * decimals, so it is dropped; typing 3 after 12 gives 123, three integer digits, also dropped.
	 */
	private void setDecimalFilter(EditText edit, final int intDigit, final int decimalDigit){
		edit.setFilters(new InputFilter[] {
				new DigitsKeyListener(false,true){
					@Override
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
						String current = dest.toString();
						String changed = source.toString();
						String merged = "";
						// An insertion has dstart equal to dend; otherwise the selected range is
						// replaced by the new text.
						if(dstart == dend)
							merged = current.substring(0, dstart) + changed + current.substring(dstart, current.length());
						else
							merged = (dstart > 0 ? current.substring(0, dstart) : "")
									+ changed
									+ (dend <= current.length() ? current.substring(dend, current.length()) : "");

						// A lone point typed at position 0 is returned as 0., so the field reads
						// 0. rather than a bare point.
						if(merged.equals(".")){
							if(dstart <= 0)
								return "0.";
							else
								return "";
						}
						else{
							if(merged.indexOf(".") == -1){
								if(merged.length() > intDigit){//integer digits only
									return "";
								}
							}
							else{
								if(merged.substring(merged.indexOf(".") + 1).length() > decimalDigit){//max decimal digits
									return "";
								}
								else if(merged.substring(0, merged.indexOf(".")).length() > intDigit){//max integer digits
									return "";
								}
							}
						}
						// The digit counts passed, so the DigitsKeyListener filter still removes
						// anything that is not a digit or an extra point.
						return super.filter(source, start, end, dest, dstart, dend);
					}
				}
		});
	}

	/**
	 * Replaces any filters already on the field with one length cap.
	 */
	private void setMaxLength(EditText edit, final int maxLength){
		edit.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(maxLength)
		});
	}

	/**
	 * Unchecks all three boxes first, then for each rule of a known type checks its box and
	 * enables its fields only when both criteria and point are positive. Each field shows its
	 * value, or stays blank when the value is not positive, and the row's summary is refreshed. A
	 * row with no matching rule stays unchecked, and its fields are not touched.
	 */
	private void populateFields(){
		ArrayList<TeamRule> rules = teamInfo.rules;
		int [] typeChecks = {R.id.team_build_type_one_check, R.id.team_build_type_two_check, R.id.team_build_type_three_check,};
		for(int i = 0; i < typeChecks.length; i++){//reset all checkbox states
			CheckedTextView cb = (CheckedTextView)rootView.findViewById(typeChecks[i]);
			cb.setChecked(false);
		}
		for(int i = 0; i < rules.size(); i++){
			TeamRule rule = rules.get(i);
			boolean enabled = false;
			if(rule.type == TeamRule.RULE_TYPE_ONE){
				CheckedTextView cb = (CheckedTextView)rootView.findViewById(R.id.team_build_type_one_check);
				enabled = rule.criteria > 0 && rule.point > 0 ? true : false;
				cb.setChecked(enabled);
				TextView label = (TextView)rootView.findViewById(R.id.team_one_text_summary);
				label.setTextColor(enabled ? getResources().getColor(R.color.text_black) : getResources().getColor(R.color.text_gray_light));
				EditText edit1 = (EditText)rootView.findViewById(R.id.team_one_edit_1);
				String value = rule.criteria > 0 ? String.format("%d", rule.criteria) : "";
				edit1.setText(value);
				edit1.setEnabled(enabled);
				EditText edit2 = (EditText)rootView.findViewById(R.id.team_one_edit_2);
				value = rule.point > 0 ? String.format("%d", rule.point) : "";
				edit2.setText(value);
				edit2.setEnabled(enabled);
				EditText edit3 = (EditText)rootView.findViewById(R.id.team_one_edit_3);
				value = rule.minLimit > 0 ? String.format("%d", rule.minLimit) : "";
				edit3.setText(value);
				edit3.setEnabled(enabled);
			}
			else if(rule.type == TeamRule.RULE_TYPE_TWO){
				CheckedTextView cb = (CheckedTextView)rootView.findViewById(R.id.team_build_type_two_check);
				enabled = rule.criteria > 0 && rule.point > 0 ? true : false;
				cb.setChecked(enabled);
				TextView label = (TextView)rootView.findViewById(R.id.team_two_text_summary);
				label.setTextColor(enabled ? getResources().getColor(R.color.text_black) : getResources().getColor(R.color.text_gray_light));
				EditText edit1 = (EditText)rootView.findViewById(R.id.team_two_edit_1);
				// Second-row values are stored in metres, so a criteria of 2500 shows as 2.5 in
				// metric settings; otherwise both values pass through kmToMiles first.
				double dist = (double)rule.criteria / 1000.0d;
				double minDist = (double)rule.minLimit / 1000.0d;
				if(!unitConfig.isMetric()){
					dist = DeviceUtils.kmToMiles(dist);
					minDist = DeviceUtils.kmToMiles(minDist);
				}
				// Locale.US keeps a point as the decimal separator, matching the filter and key
				// listener, which accept only a point.
				String value = rule.criteria > 0 ? String.format(Locale.US, "%.1f", dist)  : "";
				edit1.setText(value);
				edit1.setEnabled(enabled);
				EditText edit2 = (EditText)rootView.findViewById(R.id.team_two_edit_2);
				value = rule.point > 0 ? String.format("%d", rule.point) : "";
				edit2.setText(value);
				edit2.setEnabled(enabled);
				EditText edit3 = (EditText)rootView.findViewById(R.id.team_two_edit_3);
				value = rule.minLimit > 0 ? String.format(Locale.US, "%.1f", minDist) : "";
				edit3.setText(value);
				edit3.setEnabled(enabled);
			}
			else if(rule.type == TeamRule.RULE_TYPE_THREE){
				CheckedTextView cb = (CheckedTextView)rootView.findViewById(R.id.team_build_type_three_check);
				enabled = rule.criteria > 0 && rule.point > 0 ? true : false;
				cb.setChecked(enabled);
				TextView label = (TextView)rootView.findViewById(R.id.team_three_text_summary);
				label.setTextColor(enabled ? getResources().getColor(R.color.text_black) : getResources().getColor(R.color.text_gray_light));
				EditText edit1 = (EditText)rootView.findViewById(R.id.team_three_edit_1);
				String value = rule.criteria > 0 ? String.format("%d", rule.criteria) : "";
				edit1.setText(value);
				edit1.setEnabled(enabled);
				EditText edit2 = (EditText)rootView.findViewById(R.id.team_three_edit_2);
				value = rule.point > 0 ? String.format("%d", rule.point) : "";
				edit2.setText(value);
				edit2.setEnabled(enabled);
				EditText edit3 = (EditText)rootView.findViewById(R.id.team_three_edit_3);
				value = rule.minLimit > 0 ? String.format("%d", rule.minLimit) : "";
				edit3.setText(value);
				edit3.setEnabled(enabled);
			}
			else{
				// Unknown rule types are skipped without a summary update.
				continue;
			}
			updateSummary(rule);
		}
	}

	/**
	 * Formats one row's summary label from its rule; each value that is not positive becomes an
	 * empty string, and the limit clause is added only when minLimit is positive. All three rows
	 * fill the same template with tag, amount, unit text, point value and limit clause, in that
	 * order.
	 */
	private void updateSummary(TeamRule rule){
		// df1 groups thousands with no fraction, so 12500 becomes 12,500 where the locale groups
		// with commas; df2 keeps at most one decimal, so 2.25 shows as 2.2 under its default
		// half-even rounding.
		DecimalFormat df1 = new DecimalFormat("###,###,###");
		DecimalFormat df2 = new DecimalFormat("###,###,###.#");
		unitConfig = WatchSettings.getInstance(getActivity());
		boolean metric = unitConfig.isMetric();
		if(rule.type == TeamRule.RULE_TYPE_ONE){
			String tag = getString(R.string.team_build_type_one_tag);
			String dist = String.format("%s", rule.criteria > 0 ? df1.format(rule.criteria) : "");
			String times = getString(R.string.title_time);
			String point = String.format("%s", rule.point > 0 ? df1.format(rule.point) : "");
			String maxPoint = String.format("%s", rule.minLimit > 0 ? df1.format(rule.minLimit) : "");
			String limit = rule.minLimit > 0 ? String.format(getString(R.string.team_build_type_limit), maxPoint, times) : "";
			String msg = String.format(getString(R.string.team_build_type_sum_text), tag, dist, times, point, limit);
			TextView label = (TextView)rootView.findViewById(R.id.team_one_text_summary);
			label.setText(msg);
		}
		else if(rule.type == TeamRule.RULE_TYPE_TWO){
			String tag = getString(R.string.team_build_type_two_tag);
			// Metres become kilometres, and miles too when the settings are not metric, before df2
			// formats them; the unit word follows the same setting.
			double dist = (double)rule.criteria / 1000.0d;
			double distLimit = (double)rule.minLimit / 1000.0d;
			if(!metric){
				dist = DeviceUtils.kmToMiles(dist);
				distLimit = DeviceUtils.kmToMiles(distLimit);
			}
			String distValue = String.format("%s", rule.criteria > 0 ? df2.format(dist) : "");
			String unit = metric ? getString(R.string.unit_km) : getString(R.string.unit_mi);
			String times = String.format("%s", rule.point > 0 ? df1.format(rule.point) : "");
			String distLimitValue = String.format("%s", rule.minLimit > 0 ? df2.format(distLimit) : "");
			String limit = rule.minLimit > 0 ? String.format(getString(R.string.team_build_type_limit), distLimitValue, unit) : "";
			String msg = String.format(getString(R.string.team_build_type_sum_text), tag, distValue, unit, times, limit);
			TextView label = (TextView)rootView.findViewById(R.id.team_two_text_summary);
			label.setText(msg);
		}
		else if(rule.type == TeamRule.RULE_TYPE_THREE){
			String tag = getString(R.string.team_build_type_three_tag);
			String kcals = String.format("%s", rule.criteria > 0 ? df1.format(rule.criteria) : "");
			String unit = getString(R.string.unit_kcal);
			String times = String.format("%s", rule.point > 0 ? df1.format(rule.point) : "");
			String maxKcal = String.format("%s", rule.minLimit > 0 ? df1.format(rule.minLimit) : "");
			String limit = rule.minLimit > 0 ? String.format(getString(R.string.team_build_type_limit), maxKcal, unit) : "";
			String msg = String.format(getString(R.string.team_build_type_sum_text), tag, kcals, unit, times, limit);
			TextView label = (TextView)rootView.findViewById(R.id.team_three_text_summary);
			label.setText(msg);
		}
	}

	/**
	 * Writes into the team's rule of this type: a team holds one of each type (QSportClubTeamInfo).
	 */
	private void saveEntry(int type, int criteria, int point, int maxLimit){
		// Linear search for the rule of the given type; the assignments below need the team to
		// hold one.
		TeamRule rule = null;
		for(int i = 0; i < teamInfo.rules.size(); i++){
			TeamRule candidate = teamInfo.rules.get(i);
			if(candidate.type == type){
				rule = candidate;
				break;
			}
		}
		rule.criteria = criteria;
		rule.point = point;
		rule.minLimit = maxLimit;
		// The summary is rebuilt from the values just parsed, so it follows each keystroke.
		updateSummary(rule);
	}

	/**
	 * Enables or greys out one row's three fields and its label; the check-box handlers use it,
	 * while populateFields sets the same state itself when filling.
	 */
	private void setTypeEnabled(int type, boolean enable){
		if(type == TeamRule.RULE_TYPE_ONE){
			int [] fields = {R.id.team_one_edit_1, R.id.team_one_edit_2, R.id.team_one_edit_3,};
			for(int i = 0; i < fields.length; i++){
				EditText edit = (EditText)rootView.findViewById(fields[i]);
				edit.setEnabled(enable);
			}
			TextView label = (TextView)rootView.findViewById(R.id.team_one_text_summary);
			label.setTextColor(!enable ? getResources().getColor(R.color.text_gray_light) : getResources().getColor(R.color.text_black));
		}
		else if(type == TeamRule.RULE_TYPE_TWO){
			int [] fields = {R.id.team_two_edit_1, R.id.team_two_edit_2, R.id.team_two_edit_3,};
			for(int i = 0; i < fields.length; i++){
				EditText edit = (EditText)rootView.findViewById(fields[i]);
				edit.setEnabled(enable);
			}
			TextView label = (TextView)rootView.findViewById(R.id.team_two_text_summary);
			label.setTextColor(!enable ? getResources().getColor(R.color.text_gray_light) : getResources().getColor(R.color.text_black));
		}
		else if(type == TeamRule.RULE_TYPE_THREE){
			int [] fields = {R.id.team_three_edit_1, R.id.team_three_edit_2, R.id.team_three_edit_3,};
			for(int i = 0; i < fields.length; i++){
				EditText edit = (EditText)rootView.findViewById(fields[i]);
				edit.setEnabled(enable);
			}
			TextView label = (TextView)rootView.findViewById(R.id.team_three_text_summary);
			label.setTextColor(!enable ? getResources().getColor(R.color.text_gray_light) : getResources().getColor(R.color.text_black));
		}
	}

	/**
	 * Validates the second row: every field but the last must be non-blank and parse to a positive
	 * number, and the last one, the limit, may be blank but must parse when filled. The final test
	 * accepts a positive limit, or a blank limit left at -1 when the criteria is positive; a limit
	 * of zero fails. Example: 2.5, 3 and blank passes, while 2.5, 3 and 0 fails.
	 */
	private boolean isDecimalGroupValid(int [] fieldID){
		String value = "";
		EditText edit = null;
		double criteria = -1.0d, limit = -1.0d;
		for(int i = 0; i < fieldID.length - 1; i++){
			edit = (EditText)rootView.findViewById(fieldID[i]);
			value = edit.getText().toString();
			if(value.length() > 0){
				try{
					if(Double.valueOf(value) <= 0.0d)
						return false;
				}
				catch(Exception ex){
					return false;
				}
			}
			else
				return false;
		}

		//last one in list should be max point limit (could be blank)
		edit = (EditText)rootView.findViewById(fieldID[fieldID.length -1]);
		value = edit.getText().toString();
		if(value.length() > 0){
			try{
				limit = Double.valueOf(value);
			}
			catch(Exception ex){
				return false;
			}
		}
		else{
			limit = -1.0d;
		}

		//first one in list should be criteria value (could be blank)
		edit = (EditText)rootView.findViewById(fieldID[0]);
		value = edit.getText().toString();
		if(value.length() > 0){
			try{
				criteria = Double.valueOf(value);
			}
			catch(Exception ex){
				//do nothing
			}
		}
		else{
			criteria = -1.0d;
		}
		if((limit > 0) || (limit != 0 && criteria > 0))//max point limit must not be zero
			return true;
		else
			return false;
	}

	/**
	 * Integer group check for rows one and three. A non-blank field that does not parse is ignored
	 * rather than rejected, and the final test holds for any limit other than zero, including a
	 * blank limit left at -1. Example: 10, 5 and blank passes; 10, 0 and blank fails in the loop;
	 * 10, 5 and 0 fails.
	 */
	private boolean isIntegerGroupValid(int [] fieldID){
		String value = "";
		EditText edit = null;
		int limit = -1;
		for(int i = 0; i < fieldID.length - 1; i++){
			edit = (EditText)rootView.findViewById(fieldID[i]);
			value = edit.getText().toString();
			if(value.length() > 0){
				try{
					if(Integer.valueOf(value) <= 0)
						return false;
				}
				catch(Exception ex){
					//do nothing
				}
			}
			else
				return false;
		}

		//last one in list should be max point limit (could be blank)
		edit = (EditText)rootView.findViewById(fieldID[fieldID.length -1]);
		value = edit.getText().toString();
		if(value.length() > 0){
			try{
				limit = Integer.valueOf(value);
			}
			catch(Exception ex){
				//do nothing
			}
		}
		else{
			limit = -1;
		}

		//first one in list is the criteria value; it is only parsed here
		edit = (EditText)rootView.findViewById(fieldID[0]);
		value = edit.getText().toString();
		if(value.length() > 0){
			try{
				Integer.valueOf(value);
			}
			catch(Exception ex){
				//do nothing
			}
		}
		if((limit > 0) || (limit != 0))//max point limit must not be zero
			return true;
		else
			return false;
	}
	/**
	 * Parses one row's three fields into criteria, point and limit, using -1 for any blank or
	 * unparsable field, and passes them to saveEntry. Row two turns distances back into metres:
	 * 2.5 in metric settings gives (int)(2.5 * 1000) = 2500, and in miles the value first goes
	 * through milesToKm; the cast drops any fraction of a metre.
	 */
	private void readEntryValues(int type){
		int criteria = -1;
		int point = -1;
		int maxLimit = -1;
		if(type == TeamRule.RULE_TYPE_ONE){
			String value = typeOneEdit1.getText().toString();
			try{
				criteria = Integer.valueOf(value);
			}
			catch(Exception ex){
				criteria = -1;
			}
			value = typeOneEdit2.getText().toString();
			try{
				point = Integer.valueOf(value);
			}
			catch(Exception ex){
				point = -1;
			}
			value = typeOneEdit3.getText().toString();
			try{
				maxLimit = Integer.valueOf(value);
			}
			catch(Exception ex){
				maxLimit = -1;
			}
		}
		else if(type == TeamRule.RULE_TYPE_TWO){
			String value = typeTwoEdit1.getText().toString();
			try{
				double dist = Double.valueOf(value);
				if(!unitConfig.isMetric())
					dist = DeviceUtils.milesToKm(dist);
				criteria = (int)(dist * 1000.0d);
			}
			catch(Exception ex){
				criteria = -1;
			}
			value = typeTwoEdit2.getText().toString();
			try{
				point = Integer.valueOf(value);
			}
			catch(Exception ex){
				point = -1;
			}
			value = typeTwoEdit3.getText().toString();
			try{
				double dist = Double.valueOf(value);
				if(!unitConfig.isMetric())
					dist = DeviceUtils.milesToKm(dist);
				maxLimit = (int)(dist * 1000.0d);
			}
			catch(Exception ex){
				maxLimit = -1;
			}
		}
		else if(type == TeamRule.RULE_TYPE_THREE){
			String value = typeThreeEdit1.getText().toString();
			try{
				criteria = Integer.valueOf(value);
			}
			catch(Exception ex){
				criteria = -1;
			}
			value = typeThreeEdit2.getText().toString();
			try{
				point = Integer.valueOf(value);
			}
			catch(Exception ex){
				point = -1;
			}
			value = typeThreeEdit3.getText().toString();
			try{
				maxLimit = Integer.valueOf(value);
			}
			catch(Exception ex){
				maxLimit = -1;
			}
		}
		saveEntry(type, criteria, point, maxLimit);
	}

	/**
	 * Checks only the rows that are checked; an unchecked row's fields may hold anything. It runs
	 * from the box handlers and the text watchers, which act only once the dialog is shown.
	 */
	private void updateOkButton(){
		boolean validated = false;
		if(!(typeOneBox.isChecked() || typeTwoBox.isChecked() || typeThreeBox.isChecked()))
			validated = false;
		else if(typeOneBox.isChecked() && !isIntegerGroupValid(new int [] {R.id.team_one_edit_1, R.id.team_one_edit_2, R.id.team_one_edit_3,}))
			validated = false;
		else if(typeTwoBox.isChecked() && !isDecimalGroupValid(new int [] {R.id.team_two_edit_1, R.id.team_two_edit_2, R.id.team_two_edit_3,}))
			validated = false;
		else if(typeThreeBox.isChecked() && !isIntegerGroupValid(new int [] {R.id.team_three_edit_1, R.id.team_three_edit_2, R.id.team_three_edit_3,}))
			validated = false;
		else
			validated = true;
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(validated);
	}

	/**
	 * Builds the dialog and looks up every view from rootView right after inflating it, so all
	 * handlers can reach the fields once they fire.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		context = getActivity();
		// Every edit made in this dialog changes this object.
		teamInfo = getArguments().getParcelable("teamInfo");
		unitConfig = WatchSettings.getInstance(getContext());
		String title = getString(R.string.team_build_title);
		dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Rules of unchecked rows get -1 in all three values, so the listener
						// receives them that way and populateFields would later show them blank
						// and unchecked.
						for(int i = 0; i < teamInfo.rules.size(); i++){
							TeamRule rule = teamInfo.rules.get(i);
							boolean disabled = (rule.type == TeamRule.RULE_TYPE_ONE && !typeOneBox.isChecked()
									|| rule.type == TeamRule.RULE_TYPE_TWO && !typeTwoBox.isChecked()
									|| rule.type == TeamRule.RULE_TYPE_THREE && !typeThreeBox.isChecked());
							if(disabled){
								rule.point = -1;
								rule.criteria = -1;
								rule.minLimit = -1;
							}
						}
						// With no listener found in onAttach, the edits go nowhere when the dialog
						// closes.
						if(callback != null){
							callback.onTeamInfoSaved(teamInfo);
						}
						dismiss();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						dismiss();
					}
				})
				.create();
		rootView = getActivity().getLayoutInflater().inflate(R.layout.dlg_team_info, null);
		// The window animation is set on the created dialog's attributes before it is shown.
		dialog.getWindow().getAttributes().windowAnimations = R.style.BottomUpAnimation;
		dialog.setView(rootView);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// populateFields must come before addWatchers; focusFirstChecked needs the box
				// states that populateFields has just set.
				populateFields();
				addWatchers();
				focusFirstChecked();
			}
		});
		//team building type number one
		typeOneBox = (CheckedTextView)rootView.findViewById(R.id.team_build_type_one_check);
		// The checked state is flipped by hand, then the row's fields and label follow it and OK
		// is re-evaluated. Unchecking keeps the row's values; only OK resets them.
		typeOneBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean enable = !typeOneBox.isChecked();
				typeOneBox.setChecked(enable);
				setTypeEnabled(TeamRule.RULE_TYPE_ONE, enable);
				updateOkButton();
			}
		});
		// Only onTextChanged does work: any change in a row-one field re-reads the whole row, then
		// updates OK.
		watcherOne = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				readEntryValues(TeamRule.RULE_TYPE_ONE);
				updateOkButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		// Row one caps the first and third fields at 5 digits and points at 3.
		setMaxLength(typeOneEdit1 = (EditText)rootView.findViewById(R.id.team_one_edit_1), 5);
		typeOneEdit1.setKeyListener(createIntegerKeyListener());
		// Next moves to the next enabled field through focusNextField; returning false for other
		// actions leaves them to default handling.
		typeOneEdit1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_NEXT){
					focusNextField(R.id.team_one_edit_1);
					return true;
				}
				return false;
			}
		});
		setMaxLength(typeOneEdit2 = (EditText)rootView.findViewById(R.id.team_one_edit_2), 3);
		typeOneEdit2.setKeyListener(createIntegerKeyListener());
		typeOneEdit2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_NEXT){
					focusNextField(R.id.team_one_edit_2);
					return true;
				}
				return false;
			}
		});
		setMaxLength(typeOneEdit3 = (EditText)rootView.findViewById(R.id.team_one_edit_3), 5);
		typeOneEdit3.setKeyListener(createIntegerKeyListener());
		typeOneEdit3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_NEXT){
					focusNextField(R.id.team_one_edit_3);
					return true;
				}
				return false;
			}
		});
		//team building type number two
		typeTwoBox = (CheckedTextView)rootView.findViewById(R.id.team_build_type_two_check);
		// Same toggle logic as row one, for the distance row.
		typeTwoBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean enable = !typeTwoBox.isChecked();
				typeTwoBox.setChecked(enable);
				setTypeEnabled(TeamRule.RULE_TYPE_TWO, enable);
				updateOkButton();
			}
		});
		// Same as watcherOne, for the second row.
		watcherTwo = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				readEntryValues(TeamRule.RULE_TYPE_TWO);
				updateOkButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		// Distance fields take at most 2 integer digits and 1 decimal, so 99.9 is the largest
		// value they accept; points keep the integer listener with 3 digits.
		setDecimalFilter(typeTwoEdit1 = (EditText)rootView.findViewById(R.id.team_two_edit_1), 2, 1);
		typeTwoEdit1.setKeyListener(createDecimalKeyListener());
		typeTwoEdit1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_NEXT){
					focusNextField(R.id.team_two_edit_1);
					return true;
				}
				return false;
			}
		});
		setMaxLength(typeTwoEdit2 = (EditText)rootView.findViewById(R.id.team_two_edit_2), 3);
		typeTwoEdit2.setKeyListener(createIntegerKeyListener());
		typeTwoEdit2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_NEXT){
					focusNextField(R.id.team_two_edit_2);
					return true;
				}
				return false;
			}
		});
		setDecimalFilter(typeTwoEdit3 = (EditText)rootView.findViewById(R.id.team_two_edit_3), 2, 1);
		typeTwoEdit3.setKeyListener(createDecimalKeyListener());
		typeTwoEdit3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_NEXT){
					focusNextField(R.id.team_two_edit_3);
					return true;
				}
				return false;
			}
		});
		//team building type number three
		typeThreeBox = (CheckedTextView)rootView.findViewById(R.id.team_build_type_three_check);
		typeThreeBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean enable = !typeThreeBox.isChecked();
				typeThreeBox.setChecked(enable);
				setTypeEnabled(TeamRule.RULE_TYPE_THREE, enable);
				updateOkButton();
			}
		});
		watcherThree = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				readEntryValues(TeamRule.RULE_TYPE_THREE);
				updateOkButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		// Row three caps all three fields at 3 digits.
		setMaxLength(typeThreeEdit1 = (EditText)rootView.findViewById(R.id.team_three_edit_1), 3);
		typeThreeEdit1.setKeyListener(createIntegerKeyListener());
		typeThreeEdit1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_NEXT){
					focusNextField(R.id.team_three_edit_1);
					return true;
				}
				return false;
			}
		});
		setMaxLength(typeThreeEdit2 = (EditText)rootView.findViewById(R.id.team_three_edit_2), 3);
		typeThreeEdit2.setKeyListener(createIntegerKeyListener());
		typeThreeEdit2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_NEXT){
					focusNextField(R.id.team_three_edit_2);
					return true;
				}
				return false;
			}
		});
		// The last field gets no editor-action handler; focusNextField would find no later field
		// for it.
		setMaxLength(typeThreeEdit3 = (EditText)rootView.findViewById(R.id.team_three_edit_3), 3);
		typeThreeEdit3.setKeyListener(createIntegerKeyListener());
		return dialog;
	}

	/**
	 * These lifecycle overrides only call through to the superclass.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
}
