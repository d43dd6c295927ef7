/*
 * Shows a web page of terms in a full-screen dialog with an agreement checkbox, and keeps the
 * answer as a boolean under a caller-given key in default shared preferences. Ticking the checkbox
 * writes the preference at once and enables Confirm. Confirm writes true and Cancel writes false
 * before dismissing, and the back key is consumed. On every dismissal, onDismiss reads the stored
 * value back and passes it with the uid to the listener found on the activity or parent fragment.
 * The page loads when the dialog is shown, and the WebView's layout is re-requested until the page
 * first becomes visible.
 */
package com.pelvador.ilife.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckedTextView;

import androidx.fragment.app.DialogFragment;

import com.pelvador.ilife.R;

public class WebAgreementDialogFragment extends DialogFragment {
    private static final String TAG = WebAgreementDialogFragment.class.getSimpleName();

    private AlertDialog dialog;
    private View dialogView;

    private CheckedTextView checkBox;
    /**
     * The "sKey" argument; every read and write of the agreement uses this key.
     */
    private String preferenceKey;

    private int uid;
    private String url;

    private Context context;
    private DialogInterface dialogInterface = null;

    public interface OnAgreementDismissListener {
        void onAgreementDismissed(int uUid, boolean confirmed);
    }

    private WebView webView;
    /**
     * Becomes true at the first visible page commit, which lets the global layout listener remove
     * itself.
     */
    private boolean pageLoaded = false;
    private OnAgreementDismissListener callback = null;

    public static WebAgreementDialogFragment newInstance(int uUid, String sTitle, String sUrl, String sKey) {
        WebAgreementDialogFragment dialogFragment = new WebAgreementDialogFragment();

        Bundle args = new Bundle();
        args.putInt("uUid", uUid);
        args.putString("sTitle", sTitle);
        args.putString("sUrl", sUrl);
        args.putString("sKey", sKey);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Tries the activity, then the parent fragment. Casting a null parent succeeds and leaves
     * callback null, while a parent that does not implement the interface throws and is caught,
     * also giving null.
     */
    @Override
    public void onAttach(Activity activity) {
        try {
            callback = (OnAgreementDismissListener)activity;
        } catch (Exception e) {
            try {
                callback = (OnAgreementDismissListener)getParentFragment();
            } catch (Exception e1) {
                callback = null;
                e1.printStackTrace();
            }
        }

        super.onAttach(activity);
    }

    /**
     * Reads the arguments, builds the dialog and its checkbox logic, and defers the page load and
     * the window sizing to onShow.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = getActivity();
        uid = getArguments().getInt("uUid");
        String title = getArguments().getString("sTitle");
        url = getArguments().getString("sUrl");
        preferenceKey = getArguments().getString("sKey");

        // Not loaded
        pageLoaded = false;

        Dialog newdialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        // Stored before dismiss, so onDismiss reads true and reports it to the
                        // callback.
                        preferences.edit().putBoolean(preferenceKey, true).commit();
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        preferences.edit().putBoolean(preferenceKey, false).commit();
                        dismiss();
                    }
                }).create();

        dialogView = getActivity().getLayoutInflater().inflate(R.layout.layout_web_agreement, null);
        checkBox = (CheckedTextView)dialogView.findViewById(R.id.checkbox);
        // The click handler flips the check state itself, stores the new state, and enables
        // Confirm only while the box is ticked. Unticking therefore both stores false and disables
        // Confirm.
        checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                boolean checked = checkBox.isChecked();

                // Toggle checkbox
                checkBox.setChecked(!checked);

                // Update preference
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                preferences.edit().putBoolean(preferenceKey, !checked).commit();

                // Enable confirm button
                dialog.getButton(dialog.BUTTON_POSITIVE).setEnabled(!checked);
            }
        });
        // Assigned here, before onShow and the checkbox handler read it.
        dialog = (AlertDialog)newdialog;
        dialog.getWindow().getAttributes().windowAnimations = R.style.Animation_Translucent;

        dialog.setView(dialogView);

        webView = (WebView)dialogView.findViewById(R.id.web_agreement);

        // Runs on each show. It restores the checkbox and Confirm state from the stored
        // preference, which is false when the key is unset. It then installs the web client, loads
        // the url and stretches the window to match its parent in both directions.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // Get preferences
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                boolean agreed = preferences.getBoolean(preferenceKey, false);

                // Update checkbox
                checkBox.setChecked(agreed);

                // Update button status
                WebAgreementDialogFragment.this.dialog.getButton(dialog.BUTTON_POSITIVE).setEnabled(agreed);

                // Set client
                webView.setWebViewClient(new WebViewClient() {
                    public void onLoadResource(WebView view, String url) {
                        super.onLoadResource(view, url);
                    }

                    // Re-requests layout and sets pageLoaded, so the global layout listener stops
                    // on its next call.
                    public void onPageCommitVisible(WebView view, String url) {
                        super.onPageCommitVisible(view, url);
                        webView.requestLayout();
                        pageLoaded = true;
                    }

                    public void onPageFinished(WebView view, String url) {
                        webView.requestLayout();
                    }

                    public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
                        return super.onRenderProcessGone(view, detail);
                    }

                    // tel: links open the dialer, any url containing mailto: opens a view intent,
                    // and everything else loads in this WebView. Every branch returns true, so
                    // links are never handed off to the default handling.
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (url.startsWith("tel:")) {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(intent);
                            return true;
                        }

                        if(url.contains("mailto:")) {
                            // Deliver email intent
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            view.getContext().startActivity(intent);
                            return true;
                        }

                        view.loadUrl(url);
                        return true;
                    }
                });
                webView.loadUrl(url);

                WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                getDialog().getWindow().setAttributes(params);
            }
        });

        // Consumes every back key event, both down and up, so back does not close the dialog;
        // other keys pass through.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }

                return false;
            }
        });

        // Re-requests WebView layout on each global layout until the page has become visible, then
        // unregisters. If the page never becomes visible, it keeps running for as long as the view
        // lives.
        ViewTreeObserver vto1 = dialogView.getViewTreeObserver();
        vto1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout () {
                webView.requestLayout();

                if(pageLoaded) {
                    ViewTreeObserver obs = dialogView.getViewTreeObserver();
                    obs.removeOnGlobalLayoutListener(this);
                }
            }
        });

        return dialog;
    }

    @Override
    public void onDestroyView () {
        super.onDestroyView();
    }

    /**
     * Reports the stored preference, not the checkbox, so the listener gets whatever the last
     * button or checkbox click saved, or false if the key was never written. This runs on any
     * dismissal.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Get preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean agreed = preferences.getBoolean(preferenceKey, false);

        if(callback != null) {
            callback.onAgreementDismissed(uid, agreed);
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
