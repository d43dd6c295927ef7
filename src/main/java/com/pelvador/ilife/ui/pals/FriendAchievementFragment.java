/*
 * Shows one club member's profile and lifetime statistics, built from a FriendItem and a
 * SportUserStats that arrive as JSON in the arguments or in saved state. onCreateView checks
 * whether the member is the signed-in user (then no options menu) or is in the friend cache
 * (isFriend). It fills the header, binds the stats it was given, then starts a PalListTask that
 * rebinds them with the server's answer. The action-bar item opens a choice dialog whose picks
 * lead to messaging, a friend request or a confirm dialog that sends a TeamApiRequest, with each
 * result coming back through the dialog callbacks this class implements. Pending network work in
 * loadTask and request is cancelled when the view is destroyed.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.util.CommonUtils;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.net.v2.ApiError;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilib.net.v2.NetUtils;
import com.pelvador.ilib.net.v2.RequestTask;
import com.pelvador.ilib.net.v2.TeamApiRequest;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.ChoiceDialogFragment;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.ListDialogFragment;
import com.pelvador.ilife.ui.workout.WorkoutFormatter;
import com.pelvador.ilife.widget.MessageDialog;
import com.pelvador.ilife.widget.WaitDialog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendAchievementFragment extends Fragment implements MessageDialog.MessageDialogListener, ChoiceDialogFragment.SelectionCallback, ListDialogFragment.Callback, PalsAccountDialog.CommandResultListener {
    private static final String tag = FriendAchievementFragment.class.getSimpleName();
    private View rootView;
    /**
     * Member being shown; its userId keys the friend-cache lookup, the stats reload, the request
     * sent on confirm and every message built here.
     */
    private FriendItem friend;
    /**
     * Stats on screen; onLoaded replaces them with the server's first row, and onSaveInstanceState
     * writes whichever value is current, so a recreated fragment keeps the refreshed one.
     */
    private SportUserStats achievement = null;
    /**
     * Optional picture handed in by the caller; shown only when the stats thumbnail URL equals the
     * friend's picUrl, or when there is no thumbnail to download.
     */
    private Bitmap userIcon;

    /**
     * Task of the in-flight request from sendFriendRequest; the response callback sets it back to
     * null and onDestroyView cancels it if it is still set.
     */
    private RequestTask request;
    private PalListTask loadTask;
    /**
     * Set in onCreateView from the friend cache; it picks which menu and icon arrays
     * showOptionsMenu uses and what item 0 does in onSelectionItemChosen.
     */
    private boolean isFriend = false;

    /**
     * Both friend and achievement are serialized straight away, so neither may be null; the icon
     * is stored only when present, which is why onCreate checks containsKey before reading it.
     */
    public static FriendAchievementFragment newInstance(FriendItem friend, SportUserStats achievement, Bitmap userIcon) {
        FriendAchievementFragment fragment = new FriendAchievementFragment();
        Bundle args = new Bundle();
        args.putString("friend", friend.toJsonString());
        args.putString("achievement", achievement.toJson());
        if (userIcon != null) {
            args.putParcelable("userIcon", userIcon);
        }
        fragment.setArguments(args);
        return fragment;
    }

    private void sendFriendRequest(long uid) {
        // Runs when the user confirms dialog id 1 and passes the uid and 1 to
        // TeamApiRequest.abuseReport. The callback hides the wait dialog first, whatever the
        // outcome.
        ApiRequest request = TeamApiRequest.abuseReport(uid,1, new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                setWaitDialogVisible(false);
                ApiError error = response.getError();

                if (error == null) {
                    JSONObject json = response.getJson();
                    try {
                        // Result 0 shows the success toast and any other value goes to
                        // showErrorDialog as its code; a JSONException is only printed, so the
                        // user sees nothing.
                        long result = json.getLong("result");
                        if(result == 0)
                        {
                            Toast.makeText(getContext(), getString(R.string.fitness_pals_send_request_ok), Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            showErrorDialog((int)result);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    showErrorDialog(error.resultCode);
                }
                // Clearing the field after completion keeps onDestroyView from cancelling a task
                // that has already finished.
                FriendAchievementFragment.this.request = null;
            }
        });

        // A null request means none could be built: code 10 is shown when a saved token exists and
        // is valid, otherwise code 6, which showErrorDialog turns into the unauthorized message.
        if (request != null) {
            setWaitDialogVisible(true);
            this.request = request.sendAsync();
        } else {
            NetAccessToken token = NetAccessToken.load();
            showErrorDialog(token != null && token.isValid() ? 10 : 6);
        }
    }

    private void showFitnessPalsRequestDialog() {
        FragmentManager fm = getChildFragmentManager();
        // The tag lookup stops repeated taps from stacking a second request dialog on top of the
        // first.
        if (fm.findFragmentByTag("DIALOG_FITNESS_PALS_REQUEST") == null) {
            PalsAccountDialog dialog = PalsAccountDialog.newInstance(PalsAccountDialog.CMD_REQUEST_FRIEND, String.valueOf(friend.userId));
            dialog.show(fm, "DIALOG_FITNESS_PALS_REQUEST");
        }
    }

    private void showSendMessageDialog(String text, int img) {
        FitnessPalsSettings settings = FitnessPalsSettings.load(getActivity());
        // The timestamp is in whole seconds, e.g. 5,999 ms since the epoch becomes 5.
        FitnessPalsSettings.GcmMessage msg = new FitnessPalsSettings.GcmMessage(System.currentTimeMillis() / 1000,
                settings.userId, String.valueOf(friend.userId),
                settings.userName, settings.picUrl, settings.gender,
                text,
                "BUTTON_ACTION_OPEN_MSG_ACT");
        // -1 means no predefined image; onListItemSelected passes its msgPdp straight through.
        if (img != -1) {
            msg.setPreDef(img);
        }

        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag("DIALOG_SEND_MSG") == null) {
            PalsAccountDialog dialog = PalsAccountDialog.newInstance(PalsAccountDialog.CMD_SEND_MESSAGE, msg.toFullJson());
            dialog.show(fm, "DIALOG_SEND_MSG");
        }
    }

    /**
     * Like showSendMessageDialog but every field comes from the caller; it shares the
     * "DIALOG_SEND_MSG" tag, so only one send dialog from either path can be open at a time.
     */
    private void showFriendMgtMessageDialog(String fr,
                                   String to,
                                   String name,
                                   String pic,
                                   int gender,
                                   String text,
                                   String button) {
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag("DIALOG_SEND_MSG") == null) {
            FitnessPalsSettings.GcmMessage msg = new FitnessPalsSettings.GcmMessage(System.currentTimeMillis() / 1000,
                    fr, to, name, pic, gender, text, button);
            PalsAccountDialog dialog = PalsAccountDialog.newInstance(PalsAccountDialog.CMD_SEND_MESSAGE, msg.toFullJson());
            dialog.show(fm, "DIALOG_SEND_MSG");
        }
    }

    private void showErrorDialog(int code) {
        // Unknown codes keep this default text with the code appended, e.g. 10 gives the
        // unknown-error string followed by " (10)". Code 6 also passes null to
        // NetAccessToken.save.
        String errorMsg = String.format("%s (%d)", getString(R.string.fitness_pals_error_unknown), code);
        switch (code) {
            case 6:
                errorMsg = String.format("%s", getString(R.string.msg_team_request_unauthorized));
                NetAccessToken.save(null);
                break;
            case 20:
                errorMsg = getString(R.string.fitness_pals_error_name_occupied);
                break;
            case 21:
                errorMsg = getString(R.string.fitness_pals_error_account_invalid);
                break;
        }
        String msg = errorMsg;
        // With no network the connection message replaces any chosen text, but the token side
        // effect of code 6 has already run.
        if (!CommonUtils.isNetworkConnected(getActivity())) {
            msg = getString(R.string.msg_network_not_connected);
        }

        // Showing a dialog fragment after state is saved throws, so a paused fragment gets a toast
        // instead; if a "DIALOG_MSG" dialog is already up, the new message is dropped.
        if (isResumed()) {
            FragmentManager fm = getChildFragmentManager();
            MessageDialog dialogFragment = (MessageDialog) fm.findFragmentByTag("DIALOG_MSG");
            if (dialogFragment == null) {
                MessageDialog newFragment = MessageDialog.newInstance(
                        -1,
                        R.drawable.ic_error_dialog,
                        getString(R.string.app_name),
                        msg,
                        getString(android.R.string.ok),
                        null);
                newFragment.setCancelable(true);
                newFragment.show(fm, "DIALOG_MSG");
            }
        }
        else
        {
            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    private void startFriendMessageActivity() {
        Intent intent = new Intent(getActivity(), FriendMessageActivity.class);
        Bundle extras = new Bundle();
        extras.putString("uid", String.valueOf(friend.userId));
        extras.putString("name", friend.userName);
        intent.putExtras(extras);
        startActivity(intent);
    }

    private void showOptionsMenu() {
        // The item and icon arrays are read as parallel lists: index i of one matches index i of
        // the other, and onSelectionItemChosen acts on indexes 0 and 1.
        String items[] = isFriend ? getResources().getStringArray(R.array.pals_friend_mgr_activity_menu_items)
                : getResources().getStringArray(R.array.pals_add_friend_activity_menu_items);

        int ids[];
        TypedArray array = isFriend ? getResources().obtainTypedArray(R.array.pals_friend_mgr_activity_menu_icons)
                : getResources().obtainTypedArray(R.array.pals_add_friend_activity_menu_icons);
        ids = new int[array.length()];
        for (int i=0; i<array.length(); i++) {
            // An entry that is not a resource gives 0, which becomes an icon id of 0.
            int rid = array.getResourceId(i, 0);
            ids[i] = rid;
        }

        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag("OPTIONS_MENU") == null) {
            // Request code 0 is the value onSelectionItemChosen checks to recognize this menu.
            ChoiceDialogFragment dialog = ChoiceDialogFragment.newInstance(
                    0,
                    getString(R.string.app_name),
                    items,
                    ids,
                    true
            );
            dialog.show(fm, "OPTIONS_MENU");
        }
    }

    private void onMessageAction() {
        startFriendMessageActivity();
    }

    /**
     * Returns true only if it showed or dismissed a dialog. A new one is shown only while resumed
     * and none exists; dismissal allows state loss because network callbacks can arrive after
     * onSaveInstanceState.
     */
    private boolean setWaitDialogVisible(boolean visible) {
        FragmentManager fm = getChildFragmentManager();
        DialogFragment dialogFragment = (WaitDialog) fm.findFragmentByTag("DIALOG_WAIT");
        if (dialogFragment == null && visible && isResumed()) {
            dialogFragment = WaitDialog.newInstance();
            dialogFragment.show(fm, "DIALOG_WAIT");
            return true;
        }
        if (dialogFragment != null && !visible) {
            dialogFragment.dismissAllowingStateLoss();
            return true;
        }
        return false;
    }

    private void bindAchievementViews(SportUserStats achievement) {
        TextView txtSince = (TextView) rootView.findViewById(R.id.txt_since);
        ViewGroup layoutSync = (ViewGroup) rootView.findViewById(R.id.layout_sync);
        // since is in seconds and is multiplied by 1000 for Date; 0 or a negative value shows N/A
        // after the "since" label.
        long since = achievement.since;
        String strSince;
        txtSince.setVisibility(View.VISIBLE);
        if (since > 0) {
            Date date = new Date(achievement.since * 1000);
            SimpleDateFormat formatter = new SimpleDateFormat("MMM d, y");
            strSince = String.format("%s - %s", getString(R.string.since), formatter.format(date));
        } else {
            strSince = String.format("%s - %s", getString(R.string.since), getString(R.string.na));
        }
        txtSince.setText(strSince);

        TextView txtLatestSync = (TextView) rootView.findViewById(R.id.txt_latest_sync);
        long latestSync = achievement.latestSync;
        String strLatestSync;
        layoutSync.setVisibility(View.VISIBLE);
        if (latestSync > 0) {
            Date date = new Date(achievement.latestSync * 1000);
            // getYear counts from 1900 and getMonth from 0, hence the offsets; the fields use the
            // device time zone, and %02d leaves the four-digit year whole.
            strLatestSync = String.format("%02d/%02d/%02d %02d:%02d:%02d",
                    date.getYear() + 1900,
                    date.getMonth() + 1,
                    date.getDate(),
                    date.getHours(),
                    date.getMinutes(),
                    date.getSeconds());
        } else {
            strLatestSync = getString(R.string.na);
        }
        txtLatestSync.setText(strLatestSync);

        // Grouping pattern with no fraction digits, e.g. 1234567 shows as "1,234,567".
        DecimalFormat formatter = new DecimalFormat("###,###,###,###,###");
        TextView txtSteps = (TextView) rootView.findViewById(R.id.txt_lifetime_points);
        txtSteps.setText(formatter.format(achievement.steps));

        TextView txtKCal = (TextView) rootView.findViewById(R.id.txt_lifetime_kcal);
        // The calories value is divided by 1000 before formatting, e.g. 2,500,000 shows as
        // "2,500".
        txtKCal.setText(formatter.format(achievement.calories / 1000));

        TextView txtDistance = (TextView) rootView.findViewById(R.id.txt_lifetime_km);
        final WorkoutFormatter wrkFormatter = new WorkoutFormatter(getContext());
        DecimalFormat distanceFormatter = new DecimalFormat("###,###,###,###,###.##");
        // distance divided by 1000 gives the km value, converted to miles unless WorkoutFormatter
        // reports metric, and shown with up to two decimals, e.g. 12340 in metric gives "12.34".
        double km = (double) achievement.distance / 1000.0d;
        double distanceDouble = wrkFormatter.isMetric() ? km : DeviceUtils.kmToMiles(km);
        txtDistance.setText(distanceFormatter.format(distanceDouble));

        TextView txtAerobic = (TextView) rootView.findViewById(R.id.txt_lifetime_aerobic);
        txtAerobic.setText(formatter.format(achievement.aerobicDays));

        TextView txtQScore = (TextView) rootView.findViewById(R.id.txt_q_score);
        txtQScore.setText(formatter.format(achievement.qScore));

        TextView txtRank = (TextView) rootView.findViewById(R.id.txt_rank);
        txtRank.setText(formatter.format(achievement.ranking));

        TextView txtOutOf = (TextView) rootView.findViewById(R.id.txt_out_of);
        txtOutOf.setText(formatter.format(achievement.total));
        // Below 10 the out-of count and the excellent label are hidden; from 10 on both are shown.
        if (achievement.total < 10) {
            txtOutOf.setVisibility(View.GONE);
        } else {
            txtOutOf.setVisibility(View.VISIBLE);
        }

        TextView txtExcellent = (TextView) rootView.findViewById(R.id.txt_excellent);
        if (achievement.total >= 10) {
            txtExcellent.setVisibility(View.VISIBLE);
        } else {
            txtExcellent.setVisibility(View.GONE);
        }

        // All three medal counts reset to "0" first, because this runs again after the reload and
        // a rank missing from the new list must not keep its old number.
        int[] ids = new int[] {R.id.txt_1st, R.id.txt_2nd, R.id.txt_3rd};
        for (int i=0; i<ids.length; i++) {
            TextView txt = (TextView) rootView.findViewById(ids[i]);
            txt.setText("0");
        }
        for (int i=0; i<achievement.achievements.size(); i++) {
            SportUserStats.Achievement ach = achievement.achievements.get(i);
            // Ranks outside 1 to 3 are skipped; rank 2 writes to ids[1], txt_2nd, and if two
            // entries share a rank the later one wins.
            if (ach.rank >= 1 && ach.rank <= 3) {
                TextView txt = (TextView) rootView.findViewById(ids[ach.rank - 1]);
                txt.setText(formatter.format(ach.count));
            }
        }
    }


    @Override
    public void onSelectionCancelled(int requestCode, String item) {

    }

    @Override
    public void onSelectionItemChosen(int requestCode, int which, String item) {
        // Request code 0 is the options menu. Item 0 opens messaging for a friend and the
        // friend-request dialog otherwise; item 1 opens the same confirm dialog in both cases.
        if (requestCode == 0) {
            FragmentManager fm;
            int menuIdx = 0;
            int subMenuIdx = 1;
            String content;
            if (isFriend) {
                if (which == menuIdx) {
                    onMessageAction();
                } else if (which == subMenuIdx) {
                    fm = getChildFragmentManager();
                    MessageDialog dialogFragment = (MessageDialog) fm.findFragmentByTag("DIALOG_ASK_REPORT_ABUSE");
                    if (dialogFragment == null) {
                        content = getString(R.string.fitness_pals_menu_report_abuse_notice);
                        // Dialog id 1 is what onConfirm checks before sending, so the OK button
                        // here is the only path to sendFriendRequest.
                        MessageDialog newFragment = MessageDialog.newInstance(
                                1,
                                R.drawable.ic_check_dialog,
                                getString(R.string.app_name),
                                content,
                                getString(android.R.string.ok),
                                getString(android.R.string.cancel));
                        newFragment.show(fm, "DIALOG_ASK_REPORT_ABUSE");
                    }
                }
            } else {
                if (which == menuIdx) {
                    showFitnessPalsRequestDialog();
                } else if (which == subMenuIdx) {
                    fm = getChildFragmentManager();
                    MessageDialog dialogFragment = (MessageDialog) fm.findFragmentByTag("DIALOG_ASK_REPORT_ABUSE");
                    if (dialogFragment == null) {
                        content = getString(R.string.fitness_pals_menu_report_abuse_notice);
                        MessageDialog newFragment = MessageDialog.newInstance(
                                1,
                                R.drawable.ic_check_dialog,
                                getString(R.string.app_name),
                                content,
                                getString(android.R.string.ok),
                                getString(android.R.string.cancel));
                        newFragment.show(fm, "DIALOG_ASK_REPORT_ABUSE");
                    }
                }
            }
        }
    }

    @Override
    public void onConfirm(int id) {
        // Only id 1 sends; the error dialog is built with -1, so its OK button does nothing here.
        if (id == 1) {
            sendFriendRequest(friend.userId);
        }
    }

    @Override
    public void onCancel2(int id) {

    }

    @Override
    public void onCommandResult(int command, int result, Object extra) {
        // On success or when already requested, a toast is shown and then a send-message dialog
        // opens with a greeting in the friend's app language, carrying the button action for
        // opening friend management.
        if (command == PalsAccountDialog.CMD_REQUEST_FRIEND
                && (result == PalsAccountDialog.RESULT_SUCCESS || PalsAccountDialog.RESULT_ALREADY_REQUESTED == result)) {
            Toast.makeText(getActivity(), getString(R.string.fitness_pals_already_requested), Toast.LENGTH_LONG).show();

            String strMessage = PalsHelper.getStringInLocale(getActivity(), friend.appLanguage, R.string.fitness_pals_message_hello);
            FitnessPalsSettings settings = FitnessPalsSettings.load(getActivity());
            showFriendMgtMessageDialog(
                    settings.userId,
                    String.valueOf(friend.userId),
                    settings.userName,
                    settings.picUrl,
                    settings.gender,
                    strMessage,
                    "BUTTON_ACTION_OPEN_FRIEND_MGT_ACT");
        }
    }


    // ListDialogFragment.Callback
    @Override
    public void onListAction() {
        startFriendMessageActivity();
    }

    @Override
    public void onListItemSelected(String message, int msgPdp) {
        showSendMessageDialog(message, msgPdp);
    }

    @Override
    public void onListCancelled() {

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dialogs live in the child manager, so results are forwarded to each child; an exception
        // from one child is swallowed so the rest still receive the result.
        FragmentManager fm = getChildFragmentManager();
        if (fm.getFragments() != null) {
            for(Fragment f : getChildFragmentManager().getFragments()){
                try {
                    f.onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
                    // failures of child fragments are ignored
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
        // Arguments are read first and saved state second, so after recreation the saved, possibly
        // refreshed, stats override the ones the fragment was created with.
        Bundle args = getArguments();
        if (args != null) {
            this.friend = FriendItem.fromJsonString(args.getString("friend"));
            this.achievement = SportUserStats.fromJsonString(args.getString("achievement"));
            if (args.containsKey("userIcon")) {
                this.userIcon = args.getParcelable("userIcon");
            }
        }
        if (savedInstanceState != null) {
            this.friend = FriendItem.fromJsonString(savedInstanceState.getString("friend"));
            this.achievement = SportUserStats.fromJsonString(savedInstanceState.getString("achievement"));
            if (savedInstanceState.containsKey("userIcon")) {
                this.userIcon = savedInstanceState.getParcelable("userIcon");
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        // When the base class gives no animation and a resource id was requested, the animation is
        // loaded here; its listener methods are empty.
        if (anim == null && nextAnim != 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (animation != null) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            return animation;
        } else {
            return anim;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The activity item is hidden, and the friends item gets its icon and opens
        // showOptionsMenu through onOptionsItemSelected.
        inflater.inflate(R.menu.fitness_pals, menu);
        MenuItem mFriendMenu = menu.findItem(R.id.action_friends);
        DeviceUtils.setMenuIcon(getActivity(), mFriendMenu, R.drawable.qs_3icon_friends_normal);
        mFriendMenu = menu.findItem(R.id.action_activity);
        if (mFriendMenu != null) {
            mFriendMenu.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean menuHasItems = true;
        FitnessPalsSettings settings = FitnessPalsSettings.load(getActivity());
        // Compares the member id, as a string, with the signed-in user id: for one's own profile
        // the menu is turned off and isFriend keeps its false default.
        if (!TextUtils.equals(String.valueOf(this.friend.userId), settings.userId)) {
            if (FriendCache.load(getActivity()).findById(friend.userId) != null) {
                isFriend = true;
            } else {
                isFriend = false;
            }
        } else {
            menuHasItems = false;
        }
        setHasOptionsMenu(menuHasItems);

        rootView = inflater.inflate(R.layout.fragment_friend_achievement, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        ImageView imgUser = (ImageView) rootView.findViewById(R.id.img_user);
        // The default sticker is set first so the image is never blank while a download runs.
        Bitmap bmp = PalsHelper.loadStickerBitmap(getActivity(), friend.userId, friend.gender);
        imgUser.setImageBitmap(bmp);
        // The passed-in icon is used only when the thumbnail matches the friend's picUrl;
        // otherwise a non-empty thumbUrl is downloaded into imgUser, and with no thumbUrl the icon
        // is the fallback. thumbUrl must not be null, as equals and length are called on it.
        if (userIcon != null && this.achievement.thumbUrl.equals(friend.picUrl)) {
            imgUser.setImageBitmap(userIcon);
        } else {
            if (this.achievement.thumbUrl.length() > 0) {
                AsyncTask task = new PalsHelper.StickerLoadTask(getActivity(), Long.valueOf(this.achievement.userId), imgUser, true);
                // executeOnExecutor needs API 11; older devices fall back to execute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.achievement.thumbUrl);
                } else {
                    task.execute(this.achievement.thumbUrl);
                }
            } else if (userIcon != null) {
                imgUser.setImageBitmap(userIcon);
            }
        }

        TextView txtName = (TextView) rootView.findViewById(R.id.txt_name);
        txtName.setText(this.achievement.userName);
        TextView txtAlias = (TextView) rootView.findViewById(R.id.txt_alias);
        txtAlias.setText(this.achievement.alias);
        // Empty alias, intro or blog fields show the empty-content placeholder instead of blank
        // text.
        if (this.achievement.alias.length() <= 0) {
            txtAlias.setText(getString(R.string.empty_content));
        }
        TextView txtIntro = (TextView) rootView.findViewById(R.id.txt_intro);
        txtIntro.setText(this.achievement.intro);
        if (this.achievement.intro.length() <= 0) {
            txtIntro.setText(getString(R.string.empty_content));
        }
        TextView txtBlog = (TextView) rootView.findViewById(R.id.txt_blog);
        txtBlog.setText(this.achievement.blogUrl);
        if (this.achievement.blogUrl.length() <= 0) {
            txtBlog.setText(getString(R.string.empty_content));
        }
        txtBlog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String url = achievement.blogUrl;
                    // The loop tries "https" before "http" so the longer scheme matches first. A
                    // URL shorter than the prefix throws in substring, and the catch below then
                    // drops the click.
                    url = url.toLowerCase();
                    if (url.length() > 0) {
                        String[] urls = new String[]{"https", "http"};
                        for (int i=0; i<urls.length; i++) {
                            String prefix = url.substring(0, urls[i].length());
                            if (urls[i].equalsIgnoreCase(prefix)) {
                                // rewrite the scheme prefix in its lower-case form
                                url = urls[i] + url.substring(urls[i].length(), url.length());
                                break;
                            }
                        }
                        Uri uri = Uri.parse(url);
                        // Only http or https URIs are opened; anything else, and any failure to
                        // start the viewer, is ignored.
                        if (NetUtils.isHttpUri(uri)) {
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(i);
                        }
                    }
                } catch (Exception e) {
                    //ignore
                }
            }
        });

        TextView txtMeasurementTile1 = (TextView) rootView.findViewById(R.id.txt_measurement_title_1);
        // The distance title takes its km or miles label from WatchSettings.
        txtMeasurementTile1.setText(String.format("%s (%s)",
                getString(R.string.fit),
                getString(R.string.kcal_parenthesis)));
        WatchSettings mWatchSettings = WatchSettings.getInstance(getContext());
        TextView txtMeasurementTile2 = (TextView) rootView.findViewById(R.id.txt_measurement_title_2);
        txtMeasurementTile2.setText(String.format("%s (%s)",
                getString(R.string.h_point),
                mWatchSettings.isMetric() ? getString(R.string.km_parenthesis) :
                        getString(R.string.miles_parenthesis)));

        final ViewGroup layoutAerobic = (ViewGroup) rootView.findViewById(R.id.layout_aerobic);
        layoutAerobic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three guide links open the same page with a different sec value and the
                // locale string resource filled into the format.
                String url = "http://www.sports-guide.example/guide/aerobic.html?sec=aerobic&language=%s";
                url = String.format(url, getString(R.string.locale));
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        });
        final ViewGroup layoutHPoint = (ViewGroup) rootView.findViewById(R.id.layout_h_point);
        layoutHPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://www.sports-guide.example/guide/aerobic.html?sec=hpoint&language=%s";
                url = String.format(url, getString(R.string.locale));
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        });
        final ViewGroup layoutQRanking = (ViewGroup) rootView.findViewById(R.id.layout_q_rank);
        layoutQRanking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://www.sports-guide.example/guide/aerobic.html?sec=qrank&language=%s";
                url = String.format(url, getString(R.string.locale));
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        });

        // The stats handed in are shown at once, and the reload below replaces them when it
        // succeeds.
        bindAchievementViews(this.achievement);
        // The member's stats as the server answers them (a club's ranking row hands over only the member).
        loadTask = new PalListTask(getActivity(), new PalListTask.PalListCallback() {
            @Override
            public void onLoaded(long resultCode, ArrayList<SportUserStats> totals) {
                loadTask = null;
                // Only result 0 with a non-empty list replaces the stats, using the first row; on
                // failure the stats already shown stay.
                if (resultCode == 0 && totals != null && !totals.isEmpty()) {
                    achievement = totals.get(0);
                    bindAchievementViews(achievement);
                }
            }
        });
        // The member id is the task's single parameter, and the thread pool lets it run alongside
        // the sticker download.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(friend.userId));

       return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both pending operations are cancelled with the view so they do not keep running for a
        // screen that is gone.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (request != null) {
            request.cancelTask(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the friends item is handled here; every other item goes to the base class.
        if (id == R.id.action_friends) {
            showOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The host must be QSportClubMemberDetailActivity, or the cast throws ClassCastException; the
     * action bar is updated before super.onResume.
     */
    @Override
    public void onResume() {
        ((QSportClubMemberDetailActivity) getActivity()).updateActionBar(true, "");
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the current stats, possibly refreshed by the reload, under the same keys onCreate
        // reads.
        outState.putString("friend", this.friend.toJsonString());
        outState.putString("achievement", this.achievement.toJson());
        if (userIcon != null) {
            outState.putParcelable("userIcon", userIcon);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


}
