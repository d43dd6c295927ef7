/*
 * Shows a Holo Light alert with an optional scaled title icon, a message whose web, email, phone
 * and map text becomes tappable links, and up to two buttons. newInstance packs all of these into
 * the argument bundle. onCreateDialog stores the request id from those arguments in requestId and
 * hands it back on every outcome: the positive button calls onConfirm, and both the negative
 * button and a cancel (back key or outside touch) call onCancel2. The receiver is looked up when
 * the event happens, parent fragment first and then the hosting activity, so no reference to it is
 * held across recreation.
 */
package com.pelvador.ilife.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.util.DisplayUtils;

public class MessageDialog extends DialogFragment
{
	/**
	 * Copied from the "id" argument in onCreateDialog and passed to every listener callback; it
	 * stays 0 until then.
	 */
	private int requestId;
	private boolean dismissOnBack = true;
	private AlertDialog dialog;
	
	/**
	 * Implemented by the parent fragment or by the activity that shows the dialog.
	 */
	public interface MessageDialogListener
	{
		public void onConfirm(int id);
		public void onCancel2(int id);
	}
	
	public MessageDialog() {
	}

	/**
	 * A null or empty button text leaves that button out of the AlertDialog, so passing null for
	 * txtCancel gives a single-button message.
	 */
	public static MessageDialog newInstance(int id, int titleImgId, String title, String message, String txtOK, String txtCancel) {
		MessageDialog dialog = new MessageDialog();
		Bundle b = new Bundle();

		b.putInt("id", id);
		b.putInt("titleIcon", titleImgId);
		b.putString("title", title);
		b.putString("message", message);
		b.putString("txtOK", txtOK);
		b.putString("txtCancel", txtCancel);
		dialog.setArguments(b);

		return dialog;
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
	public void onCancel(DialogInterface dialog) {
    	// The parent fragment wins when it implements the interface; otherwise the activity is
    	// tried, and if neither does, the cancel is dropped silently; both button listeners below
    	// use the same lookup.
    	Object owner = getParentFragment();

    	if (owner instanceof MessageDialogListener == false) {
    		if (!(getActivity() instanceof MessageDialogListener))
    			return;
    		owner = getActivity();
    	}

    	MessageDialogListener mdl = (MessageDialogListener) owner;
    	mdl.onCancel2(requestId);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle b = getArguments();
		String title = "", message = "", txtOK = "", txtCancel = "";
		// This default applies only when there are no arguments at all; with arguments present, a
		// missing "titleIcon" reads as 0.
		int titleImgId = R.drawable.ic_launcher;

		if (b != null) {
			requestId = b.getInt("id");
			title = b.getString("title");
			message = b.getString("message");
			txtOK = b.getString("txtOK");
			txtCancel = b.getString("txtCancel");
			titleImgId = b.getInt("titleIcon");
		}

		if (savedInstanceState != null) {
			dismissOnBack = savedInstanceState.getBoolean("mBackkeyAsDismiss", true);
		}

        BitmapDrawable d = null;
		final FragmentActivity activity = getActivity();

        // Only positive resource ids are decoded and scaled to a 48dp square, for example 144 px
        // at density 3.0; any exception leaves d null so the raw id is used further down.
        if (titleImgId > 0) {
		    try {
                int reqIconSize = (int) DisplayUtils.dpToPx(48.0f, getContext());
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), titleImgId);
                bitmap = DeviceUtils.scaleBitmap(bitmap, reqIconSize, reqIconSize);
                d = new BitmapDrawable(getResources(), bitmap);
            }
            catch (Exception e) {}
        }

		// Linkify adds URL spans to a copy of the message, but the spans only react to taps once
		// the TextView has a LinkMovementMethod, which the show listener sets.
		SpannableString s = new SpannableString(message);
		Linkify.addLinks(s, Linkify.ALL);

		// The ContextThemeWrapper gives the dialog the Holo Light look whatever theme the activity
		// uses.
		AlertDialog.Builder dlg = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light));

		dialog = dlg.setTitle(title).setMessage(s).setPositiveButton( txtOK,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
		                	Object owner = getParentFragment();

		                	if (owner instanceof MessageDialogListener == false) {
		                		if (!(getActivity() instanceof MessageDialogListener))
		                			return;
		                		owner = getActivity();
		                	}

		                	MessageDialogListener mdl = (MessageDialogListener) owner;
		                	mdl.onConfirm(requestId);
		                }


					}).setNegativeButton(txtCancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
		                    {
		                    	Object owner = getParentFragment();

		                    	if (owner instanceof MessageDialogListener == false) {
		                    		if (!(getActivity() instanceof MessageDialogListener))
		                    			return;
		                    		owner = getActivity();
		                    	}

		                    	MessageDialogListener mdl = (MessageDialogListener) owner;
		                    	mdl.onCancel2(requestId);
		                    }
					}).create();

        // Without a scaled drawable the raw id goes to setIcon, and an id of 0 leaves the title
        // without an icon.
        if (d == null) {
		    dialog.setIcon(titleImgId);
        }
        else {
            dialog.setIcon(d);
        }

		dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog)
			{
				try
				{
					// The message TextView exists only after the dialog has been shown, so the
					// movement method is attached here rather than right after create(); if the
					// lookup fails, links are shown but cannot be tapped.
					TextView msgText = (TextView) MessageDialog.this.dialog.findViewById(android.R.id.message);
					msgText.setMovementMethod(LinkMovementMethod.getInstance());
				}
				catch (Exception e) {}
			}
		});

		return dialog;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putBoolean("mBackkeyAsDismiss", dismissOnBack);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
