/*
 * Shows a title and a numbered list of strings, both taken from newInstance's arguments, with a
 * confirm button labelled from R.string.got_it and a Cancel button. onCreateDialog inflates one
 * numbered_list_item per string into the item_container of the inflated layout, numbering from 1.
 * Each button reports to the parent fragment when it implements NumberedListCallback; otherwise it
 * casts the hosting activity to MainActivity and calls the matching method there.
 */
package com.pelvador.ilife.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvador.ilife.R;

import java.util.ArrayList;

public class NumberedListDialog extends DialogFragment
{
	private static final String TAG = NumberedListDialog.class.getSimpleName();
	
	private AlertDialog dialog;
	private View customView;
	
	/*----------------public interface start----------------*/
	/**
	 * 
	 * define callback interface that is invoked by this dialog
	 * 
	 * Only one method should be invoked after dialog creation, 
	 *   confirmed means "User confirmed", and cancelled means "User cancels action"
	 *   
	 * 
	 */
	public static interface NumberedListCallback
	{
		public abstract void onCancelled();
		public abstract void onConfirmed();
	}
	/*----------------public interface end----------------*/
	


	public NumberedListDialog()
	{
		
	}
	
	/**
	 * The list is turned into a String array for the Bundle, keeping its order, which is also the
	 * order shown and numbered. namelist must not be null, since its size is read.
	 */
	public static NumberedListDialog newInstance(final String title, final ArrayList<String> namelist)
	{
		final NumberedListDialog frag = new NumberedListDialog();
		final Bundle args = new Bundle();
		args.putString("title", title);
		String[] checkList = new String[namelist.size()];
		for (int i=0; i < namelist.size(); i++)
		{
			checkList[i] = namelist.get(i);
		}
		args.putStringArray("checkList", checkList);
		frag.setArguments(args);
		return frag;
	}
	
	/* Override of Fragment */
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity act)
	{
		super.onAttach(act);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// read the title and the list entries
		final FragmentActivity activity = getActivity();
		// Only the arguments are read, and nothing is written in onSaveInstanceState, because the
		// title and list come back from the arguments on recreation.
		final String[] checkList = getArguments().getStringArray("checkList");
		final String title = getArguments().getString("title");
		
		// define view
		LayoutInflater inflater = getActivity().getLayoutInflater();
		customView = inflater.inflate(R.layout.numbered_list, null);
		
		// create dialog
		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle(title)
			.setPositiveButton(getString(R.string.got_it), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// When the parent fragment is not a NumberedListCallback, the activity must be
					// a MainActivity, because the cast is made without a check; the same holds for
					// the Cancel button.
					Fragment fragment = getParentFragment();
					if (fragment instanceof NumberedListCallback)
					{
						((NumberedListCallback)fragment).onConfirmed();
					}
					else
					{
						((MainActivity) getActivity()).onConfirmed();
					}
				}
			})
			.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Fragment fragment = getParentFragment();
					if (fragment instanceof NumberedListCallback)
					{
						((NumberedListCallback)fragment).onCancelled();
					}
					else
					{
						((MainActivity) getActivity()).onCancelled();
					}
				}
			})
			.create();
		
		// add template and fill it
		ViewGroup parent = (ViewGroup)customView.findViewById(R.id.item_container);
		// Each number is the position plus one followed by a period, so three strings show as 1.,
		// 2. and 3.; an empty list leaves the container empty.
		for (int i=0; i < checkList.length; i++)
		{
			View template = inflater.inflate(R.layout.numbered_list_item, null);
			((TextView)template.findViewById(R.id.number)).setText((i+1)+".");
			((TextView)template.findViewById(R.id.text)).setText(checkList[i]);
			parent.addView(template);
		}
		
		// The buttons are the only places a callback is sent, so dismissing the dialog with back
		// reports nothing.
		dialog.setView(customView);
		this.dialog = dialog;
		dialog.getWindow().getAttributes().windowAnimations= android.R.style.Animation_Translucent;
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
}
