package com.pelvador.ilife.ui.pals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilife.R;

/**
 * First page of TeamEditFragment: the team's description and its rules. While the page may be
 * edited (a team being created, or the captain's own team), a tap on either asks the parent
 * fragment, through OnEditRequestListener, to edit that item.
 */
public class TeamDescriptionFragment extends Fragment {
	public static final int descriptionItem = 0;
	public static final int ruleItem = 1;

	private View rootView;
	private String description = "";
	private String ruleText = "";
	private boolean editable;

	public interface OnEditRequestListener {
		public void onEditRequested(int id);
	}

	public static TeamDescriptionFragment newInstance(String teamId, int editMode, String description, String ruleText) {
		TeamDescriptionFragment fragment = new TeamDescriptionFragment();
		final Bundle args = new Bundle();
		args.putString("teamId", teamId);
		args.putInt("editMode", editMode);
		args.putString("description", description);
		args.putString("ruleText", ruleText);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
		if (args != null) {
			description = args.getString("description", "");
			ruleText = args.getString("ruleText", "");
			// editMode bit 2 is a team being created by its owner
			editable = args.getBoolean("editable", (args.getInt("editMode") & 2) == 2);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.ile_teaminfo_fragment2, container, false);
		rootView.findViewById(R.id.ile_teaminfo_description_panel_id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestEdit(descriptionItem);
			}
		});
		rootView.findViewById(R.id.ile_teaminfo_rule_panel_id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestEdit(ruleItem);
			}
		});
		refreshViews();
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("description", description);
		outState.putString("ruleText", ruleText);
		outState.putBoolean("editable", editable);
	}

	private void requestEdit(int id) {
		Fragment parent = getParentFragment();
		if (editable && parent instanceof OnEditRequestListener) {
			((OnEditRequestListener) parent).onEditRequested(id);
		}
	}

	private void refreshViews() {
		if (rootView == null) return;
		((TextView) rootView.findViewById(R.id.ile_teaminfo_description_id)).setText(description);
		((TextView) rootView.findViewById(R.id.ile_teaminfo_rule_id)).setText(ruleText);
		int hint = editable ? View.VISIBLE : View.GONE;
		rootView.findViewById(R.id.ile_teaminfo_description_edit_id).setVisibility(hint);
		rootView.findViewById(R.id.ile_teaminfo_rule_edit_id).setVisibility(hint);
	}

	public void setDescription(String text) {
		description = text == null ? "" : text;
		refreshViews();
	}

	public String getDescription() {
		return description;
	}

	public void setRuleDescription(String text) {
		ruleText = text == null ? "" : text;
		refreshViews();
	}

	public void enableEditMode() {
		editable = true;
		refreshViews();
	}

	/** After the captaincy passed to {@code captain}, items stay editable only if that is this user. */
	public void resetItemClicks(FriendItem captain) {
		editable = captain != null && FitnessPalsSettings.load(getContext()).userId.equals(String.valueOf(captain.userId));
		refreshViews();
	}
}
