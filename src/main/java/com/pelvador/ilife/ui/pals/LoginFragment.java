/*
 * Lets a user sign in to the pals service by email and password, through Facebook or Google, or by
 * quick registration, and requests a password reset. Each button or field opens a child dialog
 * tagged "SINGLE_TAG", so only one of them can be open at a time, and the results are handled by
 * the listener methods this fragment implements. Every sign-in path first checks a stored
 * terms-of-use flag; when it is unset, the terms dialog opens and loginType lets
 * onAgreementDismissed restart the same path. On success the account settings are reloaded, merged
 * with the server's profile data and saved, then steps and workouts are synced and a log event is
 * broadcast.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.StatusAlertTask;
import com.pelvador.ilib.TokenSyncTask;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilib.service.EventLoggerService;
import com.pelvador.ilib.share.sns.SnsRequest;
import com.pelvador.ilib.storage.EventRecord;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.InputDialog;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.util.DisplayUtils;
import com.pelvador.ilife.widget.MessageDialog;
import com.pelvador.ilife.widget.WebAgreementDialogFragment;

import app.log.Logger;

/**
 * Implements five dialog callbacks. The dialogs are shown through getChildFragmentManager, so
 * their results return to this fragment rather than to the host activity.
 */
public class LoginFragment extends Fragment implements
        InputDialog.InputDialogHost,
        SnsShareFragment.ShareResultListener,
        SnsFriendDialogFragment.FriendDialogCallback,
        PalsAccountDialog.CommandResultListener,
        WebAgreementDialogFragment.OnAgreementDismissListener
{
    private static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Set to the host activity in onCreate and used when saving the account after a social
     * sign-in.
     */
    private Context context = null;
    /**
     * Set in onResume and cleared in onPause; nothing in this fragment reads it.
     */
    private boolean isResumed;
    /**
     * In-memory copy of the stored account settings. It is loaded in onCreate, edited by the
     * dialog callbacks and written back with FitnessPalsSettings.saveSettings. Login success
     * replaces it with a fresh load.
     */
    private FitnessPalsSettings account;
    /**
     * Records which input dialog is open, because onInputConfirmed ignores its requestCode: 0 is
     * the account email, 1 is the password, and 2 is the email for a password reset. It is saved
     * in the instance state so a recreated fragment still routes the answer correctly.
     */
    private int curInputType;
    /**
     * One of the LOGIN_* constants. It is set before the terms check so that onAgreementDismissed
     * can resume the flow the user started.
     */
    private int loginType;
    /**
     * True when the fragment fills a login activity. On success it then asks MALoginActivity to
     * close, and it is also passed to the action bar setup in onResume.
     */
    private boolean asActivity;
    private View rootView;

    private TextView emailField;
    private TextView passwordField;
    private Button btnConfirm;
    private Button btnRegister;
    private Button btnFacebook;
    private Button btnGoogle;
    private TextView tvForgotPassword;

    /**
     * Reads the terms-of-use flag from the default shared preferences, false when it is absent.
     * The same key name is given to the agreement dialog in showTermsOfUse. Failed sign-ins store
     * false here, so the terms are shown again on the next attempt.
     */
    private boolean isTermsAgreed() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("MA_AGREE_TERM_OF_USED", false);
    }

    public LoginFragment() {
    }

    /**
     * A single listener shared by all seven input views. Returning false means it only adds focus
     * handling on top of the views' normal click handling.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Lists the same views that get this listener in onCreateView, so touching any one of
            // them clears focus from the other six.
            int[] viewIds = new int[] {
                    R.id.btn_fb,
                    R.id.btn_google,
                    R.id.btn_confirm,
                    R.id.btn_register,
                    R.id.text_email,
                    R.id.text_password,
                    R.id.tv_forgot_pwd,
            };

            // The mask removes the pointer index bits so multi-touch events still match
            // ACTION_DOWN. Only the initial press clears focus, not moves or releases.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    for (int i = 0; i < viewIds.length; ++ i) {
                        // A null rootView here would throw. It is only non-null after
                        // onCreateView, which is also where this listener is attached.
                        View view = rootView.findViewById(viewIds[i]);
                        if (view != v) {
                            DisplayUtils.clearFocus(view);
                        }
                    }
                    break;
                }
            }
            return false; // let the view handle the event
        }

    };

    /**
     * Shows a text-entry dialog prefilled with the current email field. inputType is 0 for the
     * account email or 2 for the reset email, and txt is the title. If any dialog already holds
     * "SINGLE_TAG", nothing is shown and curInputType keeps its old value, so a later confirmation
     * is still routed to the dialog that is open.
     */
    private void showInputDialog(int inputType, String txt) {

        FragmentManager fm = getChildFragmentManager();
        final String tag = "SINGLE_TAG";
        Fragment prev = fm.findFragmentByTag(tag);
        if (prev == null) {
            DialogFragment dlg = InputDialog.newInstanceEmptyOkTitle(inputType, InputType.TYPE_CLASS_TEXT, txt, emailField.getText().toString(), 64, 3, true);
            dlg.show(fm, tag);
            // The dialog can only be closed through its own buttons, so onInputConfirmed or
            // onInputCancelled always refreshes the confirm button.
            dlg.setCancelable(false);
            curInputType = inputType;
        }

    }
    /**
     * Same pattern as showInputDialog, but it uses a masked password input type, prefills from the
     * password field and fixes curInputType to 1.
     */
    private void showPasswordDialog() {
        FragmentManager fm = getChildFragmentManager();
        final String tag = "SINGLE_TAG";
        Fragment prev = fm.findFragmentByTag(tag);
        if (prev == null) {
            DialogFragment dlg = InputDialog.newInstanceEmptyOkTitle(1, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, getString(R.string.profile_password),passwordField.getText().toString(), 16, 6, true);
            dlg.show(fm, tag);
            dlg.setCancelable(false);
            curInputType= 1;
        }
    }

    /**
     * With no email entered, this asks for one first (mode 2). onInputConfirmed then starts the
     * reset request under its own tag. With an email present, it clears the caches and sends the
     * reset command for the email shown in the field.
     */
    private void showForgotPasswordDialog() {
        if (TextUtils.isEmpty(emailField.getText().toString())) {
            showInputDialog(2, getString(R.string.reset_password_prompt));
        } else {
            PalsHelper.clearAllCaches(getContext());

            FragmentManager fragmentManager = getChildFragmentManager();
            final String tag = "SINGLE_TAG";
            Fragment prev = fragmentManager.findFragmentByTag(tag);
            if (null == prev) {
                PalsAccountDialog dlg = PalsAccountDialog.newInstance(PalsAccountDialog.CMD_FORGOT_PASSWORD, emailField.getText().toString());
                dlg.show(fragmentManager, tag);
            }
        }
    }

    /**
     * The factory is the only shown way the "activity" argument is set. onCreate reads
     * getArguments() without a null check, so the fragment needs arguments supplied this way.
     */
    public static LoginFragment newInstance(boolean asActivity) {

        LoginFragment ret = new LoginFragment();

        Bundle args = new Bundle();
        args.putBoolean("activity", asActivity);
        ret.setArguments(args);

        return ret;
    }

    /**
     * Quick registration. loginType is set before the terms check so that accepting the terms
     * calls this method again.
     */
    private void startRegister() {
        loginType = LOGIN_REGISTER;

        if (!isTermsAgreed()) {
            showTermsOfUse();
            return;
        }
        // Cached data is cleared only once the terms are accepted, just before the request dialog
        // opens.
        PalsHelper.clearAllCaches(getContext());

        FragmentManager fragmentManager = getChildFragmentManager();
        final String tag = "SINGLE_TAG";
        Fragment prev = fragmentManager.findFragmentByTag(tag);
        if (null == prev) {
            PalsAccountDialog dlg = PalsAccountDialog.newInstance(PalsAccountDialog.CMD_QUICK_LOGIN);
            dlg.show(fragmentManager, tag);
        }
    }

    /**
     * Builds the asset path from the localized cultureCode string, so each locale opens its own
     * HTML file. The dialog's own tag keeps a second tap from stacking another copy. It can be
     * cancelled, and the result comes back through onAgreementDismissed.
     */
    private void showTermsOfUse() {
        final String filepath = String.format("file:///android_asset/term_of_used/term_of_used_iLife_%s.html", getString(R.string.cultureCode));
        FragmentManager fragmentManager = getChildFragmentManager();
        final String tag = "DIALOG_TERM_OF_USED";
        Fragment prev = fragmentManager.findFragmentByTag(tag);
        if (null == prev) {
            DialogFragment dlg = WebAgreementDialogFragment.newInstance(0
                    , getString(R.string.dialog_title_about_us_terms_of_used)
                    , filepath
                    , "MA_AGREE_TERM_OF_USED");
            dlg.setCancelable(true);
            dlg.show(fragmentManager, tag);
        }
    }

    /**
     * Steps are checked in order: email, password, terms, then the request. A missing value opens
     * the matching input dialog instead of sending anything. The email check reads account.email,
     * which onInputConfirmed keeps in sync, while the password comes from the field.
     */
    private void submitLogin() {
            if (null == account.email || account.email.isEmpty()) {
                showInputDialog(0, getString(R.string.msg_input_account));
            } else {
                String p = passwordField.getText().toString();
                if(p.isEmpty()) showPasswordDialog();
                else {
                    loginType = LOGIN_PALS;

                    if (!isTermsAgreed()) {
                        showTermsOfUse();
                    } else {
                        PalsHelper.clearAllCaches(getContext());

                        // The password is stored in the account only at submit time,
                        // Base64-encoded with DeviceUtils, and it is saved before the login dialog
                        // runs. onCommandResult later reloads the account from storage and decodes
                        // this value for quick accounts.
                        account.password = DeviceUtils.encodeBase64(passwordField.getText().toString());
                        FitnessPalsSettings.saveSettings(getActivity(), account);

                        FragmentManager fragmentManager = getChildFragmentManager();
                        final String tag = "SINGLE_TAG";
                        Fragment prev = fragmentManager.findFragmentByTag(tag);
                        if (null == prev) {
                            PalsAccountDialog dlg = PalsAccountDialog.newInstance(PalsAccountDialog.CMD_LOGIN);
                            dlg.show(fragmentManager, tag);
                        }
                    }
                }
            }
    }

    /**
     * Enables confirm only when both fields have text. For example, an email with an empty
     * password leaves it disabled. It runs after every input dialog closes and once when the view
     * is built.
     */
    private void updateConfirmButton() {
        boolean enabled = !TextUtils.isEmpty(emailField.getText()) && !TextUtils.isEmpty(passwordField.getText());

        btnConfirm.setEnabled(enabled);
    }

    /**
     * Values for loginType. They only select which method onAgreementDismissed replays and are not
     * sent anywhere.
     */
    private static final int LOGIN_FACEBOOK = 0;
    private static final int LOGIN_GOOGLE = 1;
    private static final int LOGIN_PALS = 2;
    private static final int LOGIN_REGISTER = 3;


    /**
     * The Facebook path opens SnsShareFragment with TYPE_ABOUT_ME and an empty text. Its result
     * arrives in onShareResult, which then runs the server-side one-step login.
     */
    private void loginWithFacebook() {
        loginType = LOGIN_FACEBOOK;
        if (!isTermsAgreed()) {
            showTermsOfUse();
            return;
        }
        PalsHelper.clearAllCaches(getContext());

        FragmentManager fragmentManager = getChildFragmentManager();
        final String tag = "SINGLE_TAG";
        Fragment prev = fragmentManager.findFragmentByTag(tag);
        if (null == prev) {
            SnsShareFragment dlg = SnsShareFragment.newInstance(SnsShareFragment.TYPE_ABOUT_ME, "");
            dlg.show(fragmentManager, tag);
        }
    }
    /**
     * The Google path opens SnsFriendDialogFragment with REQ_ABOUT_ME. Its result arrives in
     * onDialogResult, which mirrors the Facebook handling with account type 3.
     */
    private void loginWithGoogle() {
        loginType = LOGIN_GOOGLE;
        if (!isTermsAgreed()) {
            showTermsOfUse();
            return;
        }
        PalsHelper.clearAllCaches(getContext());

        FragmentManager fragmentManager = getChildFragmentManager();
        final String tag = "SINGLE_TAG";
        Fragment prev = fragmentManager.findFragmentByTag(tag);
        if (null == prev) {
            SnsFriendDialogFragment dlg = SnsFriendDialogFragment.newInstance(SnsFriendDialogFragment.REQ_ABOUT_ME);
            dlg.show(fragmentManager, tag);
        }
    }

    public boolean isValidEmail(String email)
    {
        if (email != null && email.length() > 0) {
            if (android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                int index = email.indexOf("@");
                return index >= 0;
            }
        }
        return false;
    }


    /**** SnsShareFragment IMPLS ****/
    @Override
    public void onShareResult(int shareType, int result, Object data) {

        // Only profile ("about me") requests are handled; other share types are ignored.
        if (shareType == SnsShareFragment.TYPE_ABOUT_ME) { // for three party login
            if (result == SnsShareFragment.RESULT_OK) {
                SnsRequest.PersonResponse response = (SnsRequest.PersonResponse) data;
                // setup account settings
                account.userName = response.person.name;
                // Account type 2 marks a Facebook account. This value and the gender are saved
                // now, because the one-step login result keeps them when it reloads the account.
                account.accountType = 2;
                account.thirdPartyId = response.person.id;
                account.gender = PalsHelper.getGender(getActivity(), response.person.gender);
                FitnessPalsSettings.saveSettings(context, account);

                FitnessPalsSettings.LoginProvider provider = new FitnessPalsSettings.LoginProvider(
                            response.person.id, 2, response.person.image);

                // The provider gets the person's id, type 2 and profile image, and is passed to
                // saveStickerBitmaps.
                PalsHelper.saveStickerBitmaps(context, provider);

                // The server request gets the provider name, the third-party id and the gender as
                // strings.
                String[] inputs = new String[]{"fb", response.person.id, String.valueOf(response.person.gender)};
                FragmentManager fragmentManager = getChildFragmentManager();
                // This tag differs from "SINGLE_TAG", so the lookup does not see the SNS dialog
                // that may still be attached under that tag.
                final String tag = "FP_REQUEST_ID_3RD_LOGIN";
                Fragment prev = fragmentManager.findFragmentByTag(tag);
                if (null == prev) {
                    PalsAccountDialog dlg = PalsAccountDialog.newInstance(PalsAccountDialog.CMD_ONE_STEP_LOGIN, inputs);
                    dlg.show(fragmentManager, tag);
                }
            } else {
                // Any non-OK result clears the terms flag, so the next attempt shows the terms
                // again. It also stores false through saveLastActiveQsportClub.
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("MA_AGREE_TERM_OF_USED", false).commit();
                PalsHelper.saveLastActiveQsportClub(getActivity(), false);
            }
        }
    }

    /**** InputDialogHost IMPL ****/
    @Override
    public void onInputConfirmed(int requestCode, String txt) {

        // Routing uses curInputType instead of requestCode. Both email modes update the field and
        // the account. Mode 2 also starts the reset request under a separate tag, because the
        // input dialog that just confirmed may still hold "SINGLE_TAG".
        if (curInputType == 0) {
            emailField.setText(txt);
            account.email = txt;
        } else if (curInputType == 2) {
            emailField.setText(txt);
            account.email = txt;
            FragmentManager fragmentManager = getChildFragmentManager();
            final String tag = "FP_REQUEST_ID_MA_FORGOT_PWD";
            Fragment prev = fragmentManager.findFragmentByTag(tag);
            if (null == prev) {
                PalsAccountDialog dlg = PalsAccountDialog.newInstance(PalsAccountDialog.CMD_FORGOT_PASSWORD, emailField.getText().toString());
                dlg.show(fragmentManager, tag);
            }

        } else if (curInputType == 1) {
            // The password only goes into the field; submitLogin copies it into the account later.
            passwordField.setText(txt);

        }
        // Saved in every mode, including the password mode where the account did not change.
        FitnessPalsSettings.saveSettings(getActivity(), account);

        updateConfirmButton();
    }

    /** google sign-in result impl **/
    @Override
    public void onDialogResult(int reqId, int result, Object data) {
        // Mirrors onShareResult for Google sign-in: type 3, provider name "google", and the same
        // terms reset on failure.
        if (reqId == SnsFriendDialogFragment.REQ_ABOUT_ME) {
            if (result == SnsFriendDialogFragment.RESULT_SUCCESS) {
                SnsRequest.PersonResponse response = (SnsRequest.PersonResponse) data;
                // setup account settings
                account.userName = response.person.name;
                account.accountType = 3;
                account.thirdPartyId = response.person.id;
                account.gender = PalsHelper.getGender(getActivity(), response.person.gender);

                FitnessPalsSettings.saveSettings(context, account);

                FitnessPalsSettings.LoginProvider provider = new FitnessPalsSettings.LoginProvider(
                            response.person.id, 3, response.person.image);

                PalsHelper.saveStickerBitmaps(context, provider);

                String[] inputs = new String[]{"google", response.person.id, String.valueOf(response.person.gender)};
                FragmentManager fragmentManager = getChildFragmentManager();
                final String tag = "FP_REQUEST_ID_3RD_LOGIN";
                Fragment prev = fragmentManager.findFragmentByTag(tag);
                if (null == prev) {
                    PalsAccountDialog dlg = PalsAccountDialog.newInstance(PalsAccountDialog.CMD_ONE_STEP_LOGIN, inputs);
                    dlg.show(fragmentManager, tag);
                }
            } else {
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("MA_AGREE_TERM_OF_USED", false).commit();
                PalsHelper.saveLastActiveQsportClub(getActivity(), false);
            }
        }
    }

    /**
     * Cancelling changes no data; the button state is refreshed anyway, as after a confirmation.
     */
    @Override
    public void onInputCancelled(int requestCode) {
        updateConfirmButton();
    }

    /**** WebAgreementDialogFragment IMPL ****/

    @Override
    public void onAgreementDismissed(int resId, boolean isAgreed) {
        // Declining does nothing. Accepting reruns the flow stored in loginType, which now passes
        // isTermsAgreed if the flag has been stored. Any other loginType value is ignored.
        if (isAgreed) {
            switch (loginType) {
                case LOGIN_FACEBOOK:
                    loginWithFacebook();
                    break;
                case LOGIN_GOOGLE:
                    loginWithGoogle();
                    break;
                case LOGIN_PALS:
                    submitLogin();
                    break;
                case LOGIN_REGISTER:
                    startRegister();
                    break;
            }
        }
    }

    /**
     * Forwards activity results to every child fragment, since the child dialogs cannot receive
     * them directly. Exceptions are swallowed so one failing child does not stop the rest. The
     * superclass method is not called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (getChildFragmentManager().getFragments() != null) {
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                try {
                    fragment.onActivityResult(requestCode, resultCode, data);
                } catch (Exception ex) {

                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded before the view exists because onCreateView uses it to prefill the fields.
        account = FitnessPalsSettings.load(getActivity());
        asActivity = getArguments().getBoolean("activity");

        // After recreation the saved values replace the defaults, including asActivity, which
        // overrides the argument read just above.
        if (savedInstanceState != null) {
            loginType = savedInstanceState.getInt("m_loginType");
            curInputType = savedInstanceState.getInt("m_curInputType");
            asActivity = savedInstanceState.getBoolean("m_asActivity");
        }

        context = getActivity();

    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        // When the framework supplies no animation but a resource id is given, the animation is
        // loaded here. The attached listener has empty callbacks.
        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (anim != null) {
                Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                };
                anim.setAnimationListener(mAnimationListener);
            }
        }
        return anim;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Hides the settings and about items while this screen is shown, when the host menu has
        // them.
        MenuItem itemSettings = menu.findItem(R.id.action_settings);
        if( itemSettings != null )
        {
            itemSettings.setVisible(false);
        }
        MenuItem itemAbout = menu.findItem(R.id.action_about);
        if( itemAbout != null )
        {
            itemAbout.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without this call onCreateOptionsMenu would not run.
        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.fragment_pal_account, container, false);
        // Giving the root focus keeps the input fields unfocused when the screen first appears.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        getChildFragmentManager();

        btnFacebook = (Button) rootView.findViewById(R.id.btn_fb); // facebook
        btnFacebook.setOnTouchListener(touchListener);
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithFacebook();
            }
        });
        btnGoogle = (Button) rootView.findViewById(R.id.btn_google); // google
        btnGoogle.setOnTouchListener(touchListener);
        btnGoogle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loginWithGoogle();
            }
        });
        btnRegister = (Button) rootView.findViewById(R.id.btn_register);
        btnRegister.setOnTouchListener(touchListener);
        btnRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startRegister();
            }
        });

        // The nested web view is optional in the layout and is only made visible when present.
        ViewGroup nestedView = (ViewGroup) rootView.findViewById(R.id.nestedWebView);
        if( nestedView != null )
            nestedView.setVisibility( View.VISIBLE);

        btnConfirm = (Button) rootView.findViewById(R.id.btn_confirm);
        // Starts disabled; updateConfirmButton at the end of this method enables it if the
        // prefilled values allow.
        btnConfirm.setEnabled(false);
        btnConfirm.setOnTouchListener(touchListener);
        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitLogin();
            }
        });

        emailField = (TextView) rootView.findViewById(R.id.text_email);
        emailField.setOnTouchListener(touchListener);
        emailField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInputDialog(0, getString(R.string.msg_input_account));
            }
        });
        // Fields are prefilled only for account type 1 (email login). Social or quick accounts
        // start with empty fields.
        if (account.accountType == 1)
            emailField.setText(account.email);

        passwordField = (TextView) rootView.findViewById(R.id.text_password);
        passwordField.setOnTouchListener(touchListener);
        passwordField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPasswordDialog();
            }
        });
        if (account.accountType == 1) {
            String tmp = account.password;
            // Decodes the password that submitLogin stored in Base64.
            passwordField.setText(DeviceUtils.decodeBase64(tmp));
        }

        tvForgotPassword = (TextView) rootView.findViewById(R.id.tv_forgot_pwd);
        tvForgotPassword.setOnTouchListener(touchListener);
        tvForgotPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showForgotPasswordDialog();
            }
        });

        // Runs after prefilling, so a stored email and password enable confirm right away.
        updateConfirmButton();

        return rootView;
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        isResumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        FragmentActivity activity = getActivity();

        // The action bar call depends on the host type. Any other host is left as it is.
        if(activity instanceof MainActivity)
        {
            ((MainActivity)getActivity()).updateActionBar(asActivity,"");
        }else if(activity instanceof MALoginActivity)
        {
            ((MALoginActivity)getActivity()).setupActionBar(asActivity,"");
        }
        isResumed = true;
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the ones onCreate reads back.
        outState.putInt("m_curInputType", curInputType);
        outState.putInt("m_loginType", loginType);
        outState.putBoolean("m_asActivity", asActivity);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Handles the four account commands. Each success path reloads the account from storage, so
     * unsaved in-memory edits are dropped, then copies the server profile in, saves, refreshes the
     * parent page, syncs data and builds a log event. The event is broadcast at the end only if a
     * success branch created it.
     */
    @Override
    public void onCommandResult(int command, int result, Object data) {

        EventRecord event = null;
        if (command == PalsAccountDialog.CMD_LOGIN) {

            if (result == PalsAccountDialog.RESULT_SUCCESS) {

                {
                    // The gender comes from the watch profile, not from the server: "male" in any
                    // letter case gives 1, and anything else gives 0.
                    WatchSettings watchSettings = WatchSettings.getInstance(getActivity());
                    FriendItem friend = (FriendItem) data;
                    NetAccessToken.load();
                    account = FitnessPalsSettings.load(getActivity());
                    account.userId = String.valueOf(friend.userId);
                    account.userName = TextUtils.isEmpty(friend.userName) ? PalsHelper.getNickname(getActivity()) : friend.userName;
                    account.picUrl = friend.picUrl;

                    if(friend.accountType == 2 || friend.accountType == 3) // 1:Email Login; 2:Facebook; 3: Google+; 4:Quick Registration
                    {
                        account.accountType = friend.accountType;
                        account.email = "";
                    }
                    else
                    {
                        // Any non-social account becomes 1 if the stored email is well formed, or
                        // 4 (quick) otherwise.
                        account.accountType = isValidEmail(account.email) ? 1 : 4;    // need check if email be valid format
                    }

                    if ( account.accountType==4){
                        // For a quick account, the login name and decoded password are kept as
                        // quick credentials.
                        account.quickAccount = account.email;
                        account.quickPwd = DeviceUtils.decodeBase64(account.password);
                    }
                    account.sharingPermission = friend.sharingPermission;
                    int gender = watchSettings.getProfileGender().equalsIgnoreCase("male") ? 1 : 0;
                    account.gender = gender;
                    account.region = friend.region;
                    account.nickname = friend.alias;
                    account.whatsUp = friend.intro;
                    account.personalUrl = friend.personalUrl;
                }

                FitnessPalsSettings.saveSettings(getActivity(), account);

                // Refreshes the containing pals page when this fragment is nested inside it.
                Fragment palFrag = getParentFragment();
                if (palFrag instanceof PalsPageFragment) {
                    ((PalsPageFragment) palFrag).refreshContent();
                }

                PalsHelper.syncSteps(getActivity());
                PalsHelper.syncWorkout(getActivity());
                PalsHelper.cancelNotification(getActivity());

                // Only a standalone login activity is closed; an embedded fragment stays in place.
                if (asActivity) {
                    FragmentActivity act = getActivity();
                    if (act != null && act instanceof com.pelvador.ilife.ui.pals.MALoginActivity) {
                        ((com.pelvador.ilife.ui.pals.MALoginActivity) act).onCloseRequested();
                    }
                }

                /* Record event for log analysis */

                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(TokenSyncTask.TOKEN_EXPIRED_KEY, false).apply();
                // Login success also clears the stored token-expired flag and cancels pending
                // status alerts.
                StatusAlertTask.cancelAlerts(getContext());
                {
                    event = new EventRecord();
                    event.setType(99L);
                }

            } else if (result == 13) {
                // On result 13, the saved password is cleared, and so is the terms flag, which
                // makes the next login show the terms again.
                passwordField.setText("");
                account.password = "";
                FitnessPalsSettings.saveSettings(getActivity(), account);

                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("MA_AGREE_TERM_OF_USED", false).commit();
            }

        } else if (command == PalsAccountDialog.CMD_ONE_STEP_LOGIN) { // three party login

            // Account type, gender and third-party id are not set here; the values saved in
            // onShareResult or onDialogResult survive through the reload.
            if (result == PalsAccountDialog.RESULT_SUCCESS) {

                {
                    FriendItem friend = (FriendItem) data;
                    NetAccessToken.load();
                    account = FitnessPalsSettings.load(getActivity());
                    account.userName = TextUtils.isEmpty(friend.userName) ? PalsHelper.getNickname(getActivity()) : friend.userName;
                    account.userId = String.valueOf(friend.userId);
                    account.picUrl = friend.picUrl;
                    account.sharingPermission = friend.sharingPermission;
                    account.region = friend.region;
                    account.nickname = friend.alias;
                    account.whatsUp = friend.intro;
                    account.personalUrl = friend.personalUrl;
                }

                FitnessPalsSettings.saveSettings(getActivity(), account);

                Fragment palFrag = getParentFragment();
                if (palFrag instanceof PalsPageFragment) {
                    ((PalsPageFragment) palFrag).refreshContent();
                }

                PalsHelper.syncSteps(getActivity());
                PalsHelper.syncWorkout(getActivity());
                PalsHelper.cancelNotification(getActivity());

                if (asActivity) {
                    FragmentActivity act = getActivity();
                    if (act != null && act instanceof com.pelvador.ilife.ui.pals.MALoginActivity) {
                        ((com.pelvador.ilife.ui.pals.MALoginActivity) act).onCloseRequested();
                    }
                }

                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(TokenSyncTask.TOKEN_EXPIRED_KEY, false).apply();
                StatusAlertTask.cancelAlerts(getContext());
                {
                    event = new EventRecord();
                    event.setType(99L);
                }

            }

        } else if (command == PalsAccountDialog.CMD_FORGOT_PASSWORD) {

            String infoMsg = "";
            // Only success and RESULT_FORGOT_FAILED produce a message. Any other result leaves
            // infoMsg empty and shows nothing.
            if (result == PalsAccountDialog.RESULT_SUCCESS) {
                infoMsg = getString(R.string.forgot_send_info);
            } else if (result == PalsAccountDialog.RESULT_FORGOT_FAILED) {
                infoMsg = getString(R.string.forgot_fail_info);
            }
            if (!infoMsg.isEmpty()) {
                FragmentManager fragmentManager = getChildFragmentManager();
                String tag = "DIALOG_MSG";
                // The message dialog has its own tag, so it can appear while the account dialog
                // still holds "SINGLE_TAG".
                MessageDialog prev = (MessageDialog) fragmentManager.findFragmentByTag(tag);
                if (null == prev) {
                    MessageDialog.newInstance(0, R.drawable.ic_action_warning, getString(R.string.warning_message), infoMsg, getString(android.R.string.ok), null).show(fragmentManager, tag);
                }
            }


        } else if (command == PalsAccountDialog.CMD_QUICK_LOGIN) {

            if (result == PalsAccountDialog.RESULT_SUCCESS) {

                {
                    WatchSettings watchSettings = WatchSettings.getInstance(getActivity());
                    FriendItem friend = (FriendItem) data;
                    NetAccessToken.load();
                    account = FitnessPalsSettings.load(getActivity());
                    account.userId = String.valueOf(friend.userId);
                    account.userName = TextUtils.isEmpty(friend.userName) ? PalsHelper.getNickname(getActivity()) : friend.userName;
                    account.picUrl = friend.picUrl;

                    // Quick registration takes the account type from the server instead of
                    // deriving it.
                    account.accountType = friend.accountType; // 1:Email Login; 2:Facebook; 3: Google+;4:Quick Registration
                    account.thirdPartyId = friend.thirdPartyId;
                    account.sharingPermission = friend.sharingPermission;
                    int gender = watchSettings.getProfileGender().equalsIgnoreCase("male") ? 1 : 0;
                    account.gender = gender;
                    account.region = friend.region;
                    account.nickname = friend.alias;
                    account.whatsUp = friend.intro;
                    account.personalUrl = friend.personalUrl;
                    ////// Quick Login account information ///////
                    account.quickAccount = friend.quickAccount;
                    account.quickPwd = friend.quickPwd;
                    account.email = "";
                }

                FitnessPalsSettings.saveSettings(getActivity(), account);

                Fragment palFrag = getParentFragment();
                if (palFrag instanceof PalsPageFragment) {
                    ((PalsPageFragment) palFrag).refreshContent();
                }

                PalsHelper.syncSteps(getActivity());
                PalsHelper.syncWorkout(getActivity());
                PalsHelper.cancelNotification(getActivity());

                if (asActivity) {
                    FragmentActivity act = getActivity();
                    if (act != null && act instanceof com.pelvador.ilife.ui.pals.MALoginActivity) {
                        ((com.pelvador.ilife.ui.pals.MALoginActivity) act).onCloseRequested();
                    }
                }

                /* Record event for log analysis */

                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(TokenSyncTask.TOKEN_EXPIRED_KEY, false).apply();
                StatusAlertTask.cancelAlerts(getContext());
                {
                    event = new EventRecord();
                    event.setType(99L);
                }

            } else if (result == 13) {
                // On result 13 the quick path clears only the password, and the terms flag stays
                // set.
                passwordField.setText("");
                account.password = "";
                FitnessPalsSettings.saveSettings(getActivity(), account);
            }
        }

        // Only success branches create an event, so failures and password resets broadcast
        // nothing.
        if (event != null) {
            EventLoggerService.sendEventBroadcast(getContext(), event);
        }
    }
}
