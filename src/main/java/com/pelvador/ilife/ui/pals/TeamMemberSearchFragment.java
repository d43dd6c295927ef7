/*
 * Provides a screen for finding users by numeric id or by name text; a child PalsSearchFragment
 * does the search and shows the results, and picks come back through onFriendSelected. In invite
 * mode a pick opens a confirmation dialog, and onConfirm then sends an add-member request for the
 * stored target uid. Otherwise the pick is appended to tempList and pushed to the hosting
 * QSportClubFindTeamMemberActivity. Both paths reject users already in memberList, and the second
 * also rejects repeats in tempList. Mode, team id, lists and target uid come from arguments in
 * onCreate, are overridden by saved state, and are written back in onSaveInstanceState.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelvador.ilib.net.v2.ApiError;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilib.net.v2.TeamApiRequest;
import com.pelvador.ilife.R;
import com.pelvador.ilife.widget.MessageDialog;
import com.pelvador.ilife.widget.WaitDialog;

import app.log.Logger;
import app.util.CommonUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamMemberSearchFragment extends Fragment implements PalsSearchFragment.OnFriendSelectedListener, MessageDialog.MessageDialogListener {
    private static final String TAG = TeamMemberSearchFragment.class.getSimpleName();

    private View rootView;

    /**
     * 0 searches by number and 1 by name text; the value is passed to the child search fragment
     * and set to 0 each time the view is created.
     */
    private int findType;

    private EditText inputField;
    private RadioButton radioNumber;
    private RadioButton radioText;
    private Button searchButton;
    private Button clearButton;

    /**
     * targetUid is recorded when the invite confirmation is shown and read by onConfirm, and
     * teamId comes from the arguments; onConfirm parses both with Long.valueOf, so by then both
     * must hold numbers.
     */
    private String targetUid;
    private String teamId;

    private boolean inviteMode = false;

    /**
     * memberList holds users already on the team and is only checked, never added to; tempList
     * collects users picked in non-invite mode and survives recreation through saved state.
     */
    private ArrayList<FriendItem> memberList = new ArrayList<>();
    private ArrayList<FriendItem> tempList = new ArrayList<>();

    /**
     * Accepts only the ten ASCII digits and reports a number input type so the soft keyboard shows
     * digits; a new listener is made each time number mode is selected.
     */
    private KeyListener createDigitKeyListener() {
        return new NumberKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return "0123456789".toCharArray();
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_NUMBER;
            }
        };
    }

    /**
     * Sends a single-user add-member request. The wait dialog is shown only if a request object
     * could be built, and it is hidden again at the end of the callback on every path while the
     * fragment is still added.
     */
    private void submitRequest(long _teamId, long uid) {

        // Kept in a final array so the callback can reuse the same ids for the follow-up invite
        // notification.
        final long[] members = new long[]{uid};

        ApiRequest request = TeamApiRequest.addTeamMembers(_teamId, members, new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {

                // The answer can come after the user has left the screen; a detached fragment has
                // no resources or dialogs left to show it with.
                if (!isAdded())
                    return;

                ApiError error = response.getError();
                if (error == null) {

                    JSONObject json = response.getJson();

                    try {
                        long resultCode = json.getLong("result");

                        // Only result 0 counts as sent; other result codes go through the mapping
                        // in showErrorMessage, and an unparsable body is shown as code -1.
                        if (resultCode == 0) {

                            Toast.makeText(getContext(), getString(R.string.msg_invite_sent),
                                    Toast.LENGTH_LONG).show();

                            PalsHelper.sendTeamInvite(getContext(), members);

                        } else {

                            showErrorMessage((int) resultCode);

                        }
                    } catch (JSONException e) {

                        showErrorMessage(-1);
                        e.printStackTrace();
                    }
                }
                else {
                    int resCode = error.resultCode;

                    // Code 22 gets its own toast instead of the error dialog.
                    if (resCode == 22) {

                        Toast.makeText(getActivity(), getString(R.string.err_team_member_exceed),
                            Toast.LENGTH_LONG).show();
                    }
                    else {

                        showErrorMessage(resCode);
                    }
                }

                setWaitDialogVisible(false);
            }
        });

        if (request != null) {

            setWaitDialogVisible(true);
            request.sendAsync();

        } else {

            // No request object means none could be built; with no valid stored token the code is
            // 6, which shows the sign-in message and clears the token, otherwise the generic
            // failure is shown with (10).
            NetAccessToken token = NetAccessToken.load();
            long reasonCode = (token != null && token.isValid() ? 10 : 6);

            showErrorMessage(reasonCode);
        }
    }

    public TeamMemberSearchFragment() {
    }

    /**
     * Arguments carry the mode, the team id and an optional list of existing members; onCreate
     * reads them back under the same keys.
     */
    public static TeamMemberSearchFragment newInstance(boolean inviteMode, String id, ArrayList<FriendItem> list) {

        TeamMemberSearchFragment f = new TeamMemberSearchFragment();

        Bundle args = new Bundle();
        args.putBoolean("inviteMode", inviteMode);
        args.putString("team_id", id);

        if (list != null)
            args.putParcelableArrayList("memberList", list);

        f.setArguments(args);

        return f;
    }

    /**
     * Does nothing until the child fragment has been added to containerExpList.
     */
    private void searchMembers(String content) {

        PalsSearchFragment frag = (PalsSearchFragment) getChildFragmentManager().findFragmentById(R.id.containerExpList);

        if (frag != null)
            frag.search(findType, content);
    }

    /**
     * Show an error message dialog fragment
     */
    private void showErrorMessage(long errorCode) {

        // Later assignments win: first the default text with the code, then the no-network text,
        // then any code-specific text. For example, code 3 without a connection still shows the
        // member-full message, while code 9 without a connection shows the no-network text.
        String msg = String.format("%s (%d)", getString(R.string.err_team_operation), errorCode);

        boolean isNetConnected = CommonUtils.isNetworkConnected(getActivity());
        if (!isNetConnected)
            msg = getString(R.string.no_network_connection);

        if (errorCode == 2) {

            msg = getString(R.string.team_request_refused);
        }
        else if (errorCode == 3) {

            msg = getString(R.string.err_team_member_full);
        }
        else if (errorCode == 7) {

            msg = getString(R.string.err_team_match_full);
        }
        else if (errorCode == 18) {

            msg = getString(R.string.team_request_refused);
        }
        else if (errorCode == 6) {

            msg = getString(R.string.need_signin_login);

            // Code 6 also clears the stored access token, which covers both server results and the
            // code chosen in submitRequest.
            NetAccessToken.save(null);
        }
        else if (errorCode == 20) {
            msg = getString(R.string.err_user_info_not_fill_completely);
        }
        else if (errorCode == 21) {
            msg = getString(R.string.err_cannot_verify_fb_profile);
        }

        // A dialog is committed only while resumed, and a toast carries the same text otherwise;
        // the tag check keeps one error dialog at a time, so an error arriving while one is
        // showing is not displayed.
        if (isResumed()) {

            FragmentManager fm = getChildFragmentManager();

            DialogFragment dlg = (MessageDialog) fm.findFragmentByTag("DIALOG_MSG");

            if (dlg == null) {

                dlg = MessageDialog.newInstance(-1,
                        R.drawable.msg_wrong,
                        getString(R.string.message_title_error),
                        msg,
                        getString(android.R.string.ok),
                        null);
                dlg.setCancelable(true);
                dlg.show(fm, "DIALOG_MSG");
            }
        }
        else {

            //try to show a toast message instead
            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Show/hide the wait dialog
     *
     * @param visible true: show the dialog, false: hide the dialog
     */
    private boolean setWaitDialogVisible(boolean visible) {

        // Returns true only when it showed or dismissed a dialog. It shows one only if none exists
        // and the fragment is resumed, and it dismisses with state loss allowed so hiding also
        // works after state has been saved.
        DialogFragment dlg = (WaitDialog) getChildFragmentManager().findFragmentByTag("DIALOG_WAIT");
        if (dlg == null && visible && isResumed()) {

            dlg = WaitDialog.newInstance();
            dlg.show(getChildFragmentManager(), "DIALOG_WAIT");
            return true;

        }
        else if (dlg != null && !visible) {

            dlg.dismissAllowingStateLoss();
            return true;
        }

        return false;
    }

    @Override
    public void onConfirm(int requestId) {

        // Only the invite confirmation is created with request id 0; error dialogs use -1 and are
        // ignored here.
        if (requestId == 0) {

            submitRequest(Long.valueOf(teamId), Long.valueOf(targetUid));
        }
    }

    @Override
    public void onCancel2(int requestId) {

    }

    public void hideKeyboard() {

        // Any failure, such as there being no focused view, is swallowed so that hiding the
        // keyboard never interrupts the caller.
        try {

            Activity act = getActivity();

            InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);

        } catch (Exception e) {
        }
    }

    /**
     * A callback to be invoked when a friend item in the friend list is
     * selected
     *
     * @param friendItem the selected friend item
     */
    @Override
    public void onFriendSelected(FriendItem friendItem) {

        // Invite mode checks only memberList, matching on userId, before asking for confirmation.
        if (inviteMode) {

            if (memberList != null) {

                for (int i = 0; i < memberList.size(); ++i) {

                    FriendItem item = memberList.get(i);
                    if (item.userId == friendItem.userId) {

                        Toast.makeText(getContext(), getString(R.string.err_team_already_in_member), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }

            // An existing confirmation dialog with the same tag is reused, but targetUid is
            // updated anyway, so onConfirm invites the most recently picked user.
            String msg = String.format(getString(R.string.qsportclub_confirm_send_invitation), friendItem.userName);

            FragmentManager fm = getChildFragmentManager();

            DialogFragment dlg = (MessageDialog) fm.findFragmentByTag("DIALOG_INVITE");

            if (dlg == null) {

                dlg = MessageDialog.newInstance(0,
                        R.drawable.msg_questionmark,
                        getString(R.string.message_title_error),
                        msg,
                        getString(android.R.string.ok),
                        getString(android.R.string.cancel));
                dlg.setCancelable(true);
                dlg.show(fm, "DIALOG_INVITE");
            }

            targetUid = String.valueOf(friendItem.userId);
        }
        else {

            // Selection mode rejects users already on the team and users already picked, showing
            // the same already-a-member dialog for both.
            if (memberList != null) {

                for (int i = 0; i < memberList.size(); ++i) {

                    FriendItem item = memberList.get(i);
                    if (item.userId == friendItem.userId) {

                        FragmentManager fm = getChildFragmentManager();

                        DialogFragment dlg = (MessageDialog) fm.findFragmentByTag("DIALOG_MSG");

                        if (dlg == null) {

                            dlg = MessageDialog.newInstance(-1,
                                    R.drawable.msg_wrong,
                                    getString(R.string.message_title_error),
                                    getString(R.string.err_team_already_in_member),
                                    getString(android.R.string.ok),
                                    null);
                            dlg.setCancelable(true);
                            dlg.show(fm, "DIALOG_MSG");
                        }

                        return;
                    }
                }
            }

            if (tempList != null) {

                for (int i = 0; i < tempList.size(); ++i) {

                    FriendItem item = tempList.get(i);
                    if (item.userId == friendItem.userId) {

                        FragmentManager fm = getChildFragmentManager();

                        DialogFragment dlg = (MessageDialog) fm.findFragmentByTag("DIALOG_MSG");

                        if (dlg == null) {

                            dlg = MessageDialog.newInstance(-1,
                                    R.drawable.msg_wrong,
                                    getString(R.string.message_title_error),
                                    getString(R.string.err_team_already_in_member),
                                    getString(android.R.string.ok),
                                    null);
                            dlg.setCancelable(true);
                            dlg.show(fm, "DIALOG_MSG");
                        }

                        return;
                    }
                }
            }

            // A copy is stored, and the whole list is handed to the host after each addition; the
            // cast requires the host to be QSportClubFindTeamMemberActivity.
            FriendItem item = new FriendItem(friendItem);

            if (tempList != null) {

                tempList.add(item);
                QSportClubFindTeamMemberActivity act = (QSportClubFindTeamMemberActivity) getActivity();
                act.setSelectedMembers(tempList);

                String msg = String.format(getString(R.string.qsportclub_member_added_message), item.userName);

                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Forward the result to every child fragment, ignoring any failure
        FragmentManager fm = getChildFragmentManager();

        if (fm.getFragments() != null) {

            for (Fragment f : fm.getFragments()) {

                try {

                    f.onActivityResult(requestCode, resultCode, data);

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

        // Arguments are read first and saved state second, so after recreation the saved values
        // override those given to newInstance.
        Bundle args = getArguments();

        if (args != null) {

            if (args.containsKey("inviteMode"))
                inviteMode = args.getBoolean("inviteMode");

            if (args.containsKey("team_id"))
                teamId = args.getString("team_id");

            if (args.containsKey("memberList"))
                memberList = args.getParcelableArrayList("memberList");
        }

        if (savedInstanceState != null) {
            // Restored here, but onCreateView selects number mode again, so this value is replaced
            // when the view is rebuilt.
            findType = savedInstanceState.getInt("m_findType");

            if (savedInstanceState.containsKey("inviteMode"))
                inviteMode = savedInstanceState.getBoolean("inviteMode");

            if (savedInstanceState.containsKey("team_id"))
                teamId = savedInstanceState.getString("team_id");

            if (savedInstanceState.containsKey("memberList"))
                memberList = savedInstanceState.getParcelableArrayList("memberList");

            if (savedInstanceState.containsKey("tempList"))
                tempList = savedInstanceState.getParcelableArrayList("tempList");

            // Restored so that a confirmation dialog that survived recreation still has its target
            // user.
            targetUid = savedInstanceState.getString("mTargetUid");
        }
    }

    /**
     * Loads the requested animation when the default implementation provides none.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);

        // The listener's callbacks are empty, so the loaded animation plays unchanged.
        if (anim == null && nextAnim != 0) {

            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);

            if (anim != null) {

                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }
                });
            }
        }

        return anim;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(false);

        rootView = inflater.inflate(R.layout.ui_find_team_member, container, false);

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // The listener removes itself on the first layout pass, so it runs once and has no other
        // effect.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        radioNumber = (RadioButton) rootView.findViewById(R.id.radio_number);
        radioNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is cleared only when switching from text mode, since a typed name would
                // not fit the digit listener; numeric ids are limited to 8 characters.
                if (findType != 0) {
                    inputField.setText("");
                    radioNumber.setChecked(true);
                }

                radioText.setChecked(false);
                findType = 0;
                inputField.setKeyListener(createDigitKeyListener());
                inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            }
        });

        radioText = (RadioButton) rootView.findViewById(R.id.radio_text);
        radioText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching from number mode clears the field; removing the key listener and
                // setting a text input type allows any characters, up to 128.
                if (findType != 1) {
                    inputField.setText("");
                    radioText.setChecked(true);
                }
                radioNumber.setChecked(false);
                findType = 1;
                inputField.setKeyListener(null);
                inputField.setInputType(InputType.TYPE_CLASS_TEXT);
                inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
            }
        });

        String name = String.format("%s / %s",
                getString(R.string.title_fragment_name), getString(R.string.message_group_name));
        radioText.setText(name);

        searchButton = (Button) rootView.findViewById(R.id.btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field text is searched exactly as typed; the button is disabled while the
                // field is empty.
                hideKeyboard();
                String keyword = inputField.getText().toString();
                searchMembers(keyword);
            }
        });

        clearButton = (Button) rootView.findViewById(R.id.btn_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputField.setText("");
            }
        });

        inputField = (EditText) rootView.findViewById(R.id.edtTxt_number);
        inputField.setOnKeyListener(new View.OnKeyListener() {
            /**
             * Hides the keyboard when the enter key is pressed.
             */
            @Override
            public boolean onKey(View v, int i, KeyEvent keyEvent) {

                // Only the key-down of Enter is consumed, hiding the keyboard without starting a
                // search; other keys get default handling.
                if  ((keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    switch (i) {
                        case KeyEvent.KEYCODE_ENTER:
                            hideKeyboard();
                            return true;
                        default:
                            return false;
                    }
                }
                return false;
            }
        });
        inputField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String value = s.toString();

                // Both buttons follow whether the field has text, so a search cannot be started
                // from the button with an empty field.
                clearButton.setEnabled(!TextUtils.isEmpty(value));
                searchButton.setEnabled(!TextUtils.isEmpty(value));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable e) {

            }
        });

        // Initial state is number mode with both buttons disabled, matching the empty field.
        searchButton.setEnabled(false);
        clearButton.setEnabled(false);

        radioNumber.setChecked(true);
        findType = 0;
        inputField.setKeyListener(createDigitKeyListener());
        inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});

        PalsSearchFragment frag = (PalsSearchFragment)
                        getChildFragmentManager().findFragmentById(R.id.containerExpList);

        // After recreation the fragment manager restores the child, so a new one is added only
        // when none is found and the restored search list is kept.
        if (frag == null) {

            frag = PalsSearchFragment.newInstance(0, "");

            getChildFragmentManager().beginTransaction()
                            .replace(R.id.containerExpList, frag)
                            .commit();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {

        Logger.log(TAG, "onDestroy");

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        // Customize the action bar
        QSportClubFindTeamMemberActivity act = (QSportClubFindTeamMemberActivity) getActivity();
        // The cast requires the host to be QSportClubFindTeamMemberActivity.
        act.setupActionBar(true, "");

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        // Keys match those read in onCreate; the lists are written only when non-null, and
        // onCreate reads each back only if its key is present.
        out.putInt("m_findType", findType);
        out.putBoolean("inviteMode", inviteMode);
        out.putString("team_id", teamId);
        out.putString("mTargetUid", targetUid);

        if (memberList != null)
            out.putParcelableArrayList("memberList", memberList);

        if (tempList != null)
            out.putParcelableArrayList("tempList", tempList);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
