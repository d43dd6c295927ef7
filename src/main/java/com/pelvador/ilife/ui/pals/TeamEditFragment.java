/*
 * Shows one team's header above a two-page pager, and drives creating, editing and leaving that
 * team. The header holds the logo, name, privacy type, captain, rating stars and member count; the
 * pager holds the description and rules, then the members. The bits of editMode choose the flow:
 * with bit 2 set, changes stay in the shared teamInfo until createTeam sends them together; with
 * bit 1 alone, each change goes to the server at once through saveTeamInfo, and editType tells its
 * callback which field to apply. Dialog and activity-result callbacks feed both paths, and getPage
 * reaches the child pages by their pager tags. Temp image paths, the wait-dialog flag, invites and
 * teamInfo survive recreation through onSaveInstanceState and onCreate.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.net.v2.ApiError;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilib.net.v2.NetUtils;
import com.pelvador.ilib.net.v2.RequestTask;
import com.pelvador.ilib.net.v2.TeamApiRequest;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.ChoiceDialogFragment;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.InputDialog;
import com.pelvador.ilife.ui.ViewPagerEx;
import com.pelvador.ilife.util.DisplayUtils;
import com.pelvador.ilife.widget.MessageDialog;
import com.pelvador.ilife.widget.TeamInfoDialogFragment;
import com.pelvador.ilife.widget.WaitDialog;

import app.util.CommonUtils;
import app.log.Logger;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamEditFragment extends Fragment implements ChoiceDialogFragment.SelectionCallback, InputDialog.InputDialogHost,
        TeamDescriptionFragment.OnEditRequestListener, TeamMembersFragment.TeamInfoListener, TeamInfoDialogFragment.TeamInfoListener,
        MessageDialog.MessageDialogListener {
    private static final String TAG = TeamEditFragment.class.getSimpleName();

    /**
     * Shared by the logo, name and type views. On a finger-down it hides the soft keyboard through
     * each of the other two header views, skipping the touched view and any view not found in the
     * layout. It returns false, so the touch still reaches the view's click listener.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int[] ids = {R.id.team_name,R.id.team_logo,R.id.team_type};
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    for (int id : ids) {
                        View view = rootView.findViewById(id);
                        if (view == v || view == null) continue;
                        DisplayUtils.hideKeyboard(view);
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * Two pages. Page 0 holds the description and rules and is a TeamDescriptionFragment. Page 1 holds
     * the member list and is a TeamMembersFragment. Any other position returns null.
     */
    public class TeamPagerAdapter extends FragmentPagerAdapter {
        public TeamPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // frag stays null for any position other than 0 or 1; with getCount fixed at 2, the
            // pager never asks for other positions.
            Fragment frag = null;
            if (position == 0) {
                // The joined rule text is passed only in owner mode. In other modes the page
                // starts with an empty rule text, and refreshViews fills it later through
                // setRuleDescription once the page can be found by getPage.
                frag = TeamDescriptionFragment.newInstance(teamId, editMode, teamInfo.intro, isOwnerMode() ? joinMemberText(teamInfo.rules) : "");
            }
            else if (position == 1) {
                frag = TeamMembersFragment.newInstance(teamInfo, editMode);
            }
            return frag;
        }
    }

    /**
     * Inflated in onCreateView; every findViewById lookup in the helpers below goes through it, so
     * those helpers must not run before the view exists.
     */
    private View rootView;

    /**
     * networkAvailable is re-read in onCreateView and onResume. initialized starts true and is not
     * changed anywhere in this class.
     */
    boolean networkAvailable, initialized = true;
    /**
     * Records whether the wait dialog is wanted, even when it could not be shown because the
     * fragment was not resumed. onResume replays it and onSaveInstanceState keeps it.
     */
    private boolean waitShowing = false;

    /**
     * Index of the page shown in the pager. It is set by the page-change listener and the two
     * indicator buttons, and onInputConfirmed reads it to look up the description page.
     */
    int currentPage;

    TeamPagerAdapter pagerAdapter;
    ViewPagerEx viewPager;
    ImageView logoView;
    TextView nameView, typeView, infoView, memberCountView;

    /**
     * editType picks which field the saveTeamInfo callback applies after a successful update: 0
     * name, 1 logo, 2 privacy, 3 intro, 4 rules. It must be set before saveTeamInfo is called,
     * because the callback reads the field when the response arrives. editMode holds the mode bits
     * tested by isOwnerMode and isMemberMode.
     */
    int editType, editMode;
    String teamId;
    QSportClubTeamInfo teamInfo;
    /**
     * tempPicFile is the camera output path and cropFile is the crop output path. Both start
     * empty, and deleteTempFiles skips a path that is still empty. logoUrl is the icon URL last
     * loaded, so refreshViews starts a download only when the URL changes.
     */
    private String tempPicFile = "", cropFile = "", logoUrl = "";
    private Uri takePicUri;
    Bitmap teamLogo;
    /**
     * Task of the team-detail load. It is kept so onDestroyView can cancel it, and the callback
     * clears it when the load is done.
     */
    private RequestTask pendingRequest;
    /**
     * Members parsed from the last team-detail response. It is passed to the find-member screen in
     * invite mode, and onFriendRemoved drops entries from it.
     */
    private ArrayList<FriendItem> memberList = new ArrayList<>();
    private FitnessPalsSettings currentUser;

    /**
     * Friends to invite after createTeam succeeds. It is handed to the member page by
     * setInviteList before the request, and read by showError and inviteFriends.
     */
    private ArrayList<FriendItem> inviteList = new ArrayList<>();

    /**
     * The keys "editMode" and "teamID" must match those read in onCreate. An empty teamId makes
     * onCreate start a new, empty team instead of looking one up in the cache.
     */
    public static TeamEditFragment newInstance(int editMode, String teamId) {
        Bundle args = new Bundle();
        args.putInt("editMode", editMode);
        args.putString("teamID", teamId);
        TeamEditFragment fragment = new TeamEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Removes the MediaStore row whose DATA column equals the file's canonical path. If no row was
     * deleted and the absolute path differs from the canonical one, as when the path runs through
     * a symbolic link, it tries again with the absolute path. If getCanonicalPath throws, both
     * paths are the same absolute path, so only one delete is made.
     */
    static public void deleteFromMediaStore(ContentResolver cr, File file) {
        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            canonicalPath = file.getAbsolutePath();
        }
        Uri uri = MediaStore.Files.getContentUri("external");
        int result = cr.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[] { canonicalPath });
        if (result == 0) {
            final String absolutePath = file.getAbsolutePath();
            if (!absolutePath.equals(canonicalPath)) {
                cr.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{absolutePath});
            }
        }
    }
    private boolean isOwnerMode() {
        // Bit 2 of editMode. For example, editMode 2 and editMode 3 are owner mode, while editMode
        // 1 is not.
        return (editMode & 2) == 2;
    }
    /**
     * Bit 1 of editMode, independent of bit 2. editMode 3 is member mode and owner mode at once,
     * and editMode 0, set by onFriendSelected, is neither.
     */
    private boolean isMemberMode() {
        return (editMode & 1) == 1;
    }
    /**
     * Offers a single choice: disband when the current user is the team's captain, otherwise
     * leave. Choosing it leads to onSelectionItemChosen with id 2, then to a confirmation dialog,
     * then to quitTeam through onConfirm.
     */
    private void showLeaveMenu() {
        String[] items = new String[1];
        items[0] = getString(TextUtils.equals(currentUser.userId, teamInfo.captainUid) ? R.string.capision_disband : R.string.capision_leave);

        FragmentManager fm =  getChildFragmentManager();
        // All three choice menus share the "OPTION_MENU" tag, so a menu is not opened while any
        // other choice menu is still showing.
        if (fm.findFragmentByTag("OPTION_MENU") == null) {
            DialogFragment dialog = ChoiceDialogFragment.newInstance(2, null, items, null, false);
            dialog.show(fm, "OPTION_MENU");
        }
    }
    private void showLogoMenu() {
        String[] items = getResources().getStringArray(R.array.images_menu_array);
        // The icon array is read by index to match the item array, with 0 for an entry that has no
        // resource. The selection comes back to onSelectionItemChosen with id 0, where index 0 is
        // the camera and index 1 is the gallery.
        TypedArray iconArray = getResources().obtainTypedArray(R.array.images_icon_array);
        int[] icons = new int[iconArray.length()];
        for (int i = 0; i < iconArray.length(); i ++)
            icons[i] = iconArray.getResourceId(i,0);
        FragmentManager fm =  getChildFragmentManager();
        if (fm.findFragmentByTag("OPTION_MENU") == null) {
            DialogFragment dialog = ChoiceDialogFragment.newInstance(0, null, items, icons, false);
            dialog.show(fm, "OPTION_MENU");
        }
    }
    private void showTypeMenu() {
        // The selection comes back with id 1; index 0 means open and any other index means closed.
        String[] items = getResources().getStringArray(R.array.type_menu_array);

        FragmentManager fm =  getChildFragmentManager();
        if (fm.findFragmentByTag("OPTION_MENU") == null) {
            DialogFragment dialog = ChoiceDialogFragment.newInstance(1, null, items, null, false);
            dialog.show(fm, "OPTION_MENU");
        }
    }
    /**
     * Shows the dialog only when none is present and the fragment is resumed, and dismisses it
     * allowing state loss, so it can be called from network callbacks at any point in the
     * lifecycle. The wanted state is stored either way, so onResume can show a dialog that was
     * skipped.
     */
    private void showWaitDialog(boolean bEnable) {
        FragmentManager fm =  getChildFragmentManager();
        WaitDialog dialog = (WaitDialog) fm.findFragmentByTag("DIALOG_WAIT");
        if (dialog == null && bEnable) {
            if (isResumed()) {
                WaitDialog.newInstance().show(fm, "DIALOG_WAIT");
            }
        }
        else if (dialog != null && !bEnable) {
            dialog.dismissAllowingStateLoss();
        }
        waitShowing = bEnable;
    }
    /**
     * Asks the system crop activity for a square crop of uri and sets cropFile to a new temp png
     * path that the crop writes to. The result returns to onActivityResult as request 304, which
     * reads cropFile, so cropFile must not change while the crop is open.
     */
    private void cropImage(Uri uri) {
        final String SYS_ACTION_CROP = "com.android.camera.action.CROP";
        final String STR_FILE_FORMAT = "JPEG";

        Intent cropIntent = new Intent(SYS_ACTION_CROP);

        cropIntent.setDataAndType(uri, "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputFormat", STR_FILE_FORMAT);
        cropIntent.putExtra("return-data", false);

        cropFile = PalsHelper.getTempFile(getActivity(), "png",true);
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cropFile)));

        try {
            startActivityForResult(cropIntent, 304);
        } catch (Exception e) {

        }
    }
    /**
     * Each row of the table holds an indicator view id, the drawable used when its page is
     * current, and the drawable used otherwise. For example, curPage 1 shows the member indicator
     * as on and the content indicator as dimmed.
     */
    void updateIndicator(int curPage) {
        // update indicator
        Logger.debug(TAG, "updateCurrentPage -> "+curPage);
        int[][] indicators = {
                {R.id.indicator_content, R.drawable.img_in_common_slide_point_on, R.drawable.img_in_common_slide_point_blur},
                {R.id.indicator_member,  R.drawable.img_member_slide_point_on, R.drawable.img_member_slide_point_blur}
        };

        for (int i =0; i < indicators.length; i++) {
            ((ImageView)rootView.findViewById(indicators[i][0])).setImageResource( (i == curPage) ? indicators[i][1] : indicators[i][2] );
        }
    }
    /**
     * Only the two known privacy values change teamInfo.privacy and the label. Any other value
     * leaves both as they were.
     */
    private void updateTypeText(int type) {
        if (type == QSportClubTeamInfo.PRIVACY_CLOSED) {
            teamInfo.privacy = type;
            SpannableString val = toSpannable(getString(R.string.own_aliens));
            typeView.setText(val);
        }
        else if (type == QSportClubTeamInfo.PRIVACY_OPEN) {
            teamInfo.privacy = type;
            SpannableString val = toSpannable(getString(R.string.editserach_aiens));
            typeView.setText(val);
        }
    }
    /**
     * Empties teamInfo.rules in place and fills it with new TeamRule copies, so the list object
     * stays the same for anything holding it, while later changes to newMembers do not reach
     * teamInfo.
     */
    private void setTeamMembers(ArrayList<QSportClubTeamInfo.TeamRule> newMembers) {
        while (teamInfo.rules.size() > 0)
            teamInfo.rules.remove(0);

        for (int i = 0; i < newMembers.size(); i ++) {
            QSportClubTeamInfo.TeamRule src_rule = newMembers.get(i);
            QSportClubTeamInfo.TeamRule nrule = new QSportClubTeamInfo.TeamRule(src_rule.type, src_rule.criteria, src_rule.minLimit, src_rule.point);
            teamInfo.rules.add(nrule);
        }
    }
    /**
     * Rebuilds the rule text from teamInfo.rules. It is skipped when page 0 is not yet created,
     * because getPage then returns null.
     */
    private void refreshMembers() {
        String s = joinMemberText(teamInfo.rules);
        Fragment frag = getPage(0);
        if (frag instanceof TeamDescriptionFragment) {
            TeamDescriptionFragment descriptionPage = (TeamDescriptionFragment) frag;
            descriptionPage.setRuleDescription(s);
        }
    }
    /**
     * Rounds the rating to halves. A fraction above 0 and up to 0.5 adds a half star, and a
     * fraction above 0.5 rounds up to a full star. For example, 3.3 draws 3 full stars and 1 half,
     * 3.7 draws 4 full stars, and 3.0 draws 3 full stars; drawStars fills the rest of the five
     * with empty stars.
     */
    void updateStars() {
        double fstar = teamInfo.rating;
        int istar = (int)fstar;
        int hstar = 0;
        double r = fstar - (double)istar;
        if (r > 0 && r <= 0.5)
            hstar = 1;
        else if (r > 0.5)
            istar += 1;

        drawStars(istar, hstar == 1);
    }
    /**
     * Sends every team field, including ones left unchanged. members may be null, in which case no
     * rules are sent. logo is null except for logo edits. The callback hides the wait dialog, then
     * applies only the field chosen by editType to teamInfo and the views, and then writes
     * teamInfo to the cache.
     */
    private void saveTeamInfo(final String name, final boolean public_team, final String descript, final ArrayList<QSportClubTeamInfo.TeamRule> members, final Bitmap logo) {
        int timezone_sec = (int)PalsHelper.getTimezoneOffsetSeconds();
        TeamApiRequest.RuleItem[] rules = null;
        if (members != null)
            rules = toApiMembers(members);
        FitnessPalsSettings settings = FitnessPalsSettings.load(getContext());
        String country = settings.region;
        // The region from the user's settings wins. The device country code is used only when that
        // region is empty.
        if (country.isEmpty()) {
            country = NetUtils.getDeviceCountryCode(getContext());
        }

        ApiRequest request = TeamApiRequest.updateTeam(Long.valueOf(teamId), public_team, timezone_sec, country, name, descript, rules, logo, new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                showWaitDialog(false);
                ApiError err = response.getError();
                if (err == null) {
                    JSONObject result = response.getJson();
                    try {
                        long res = result.getLong("result");
                        if (res != 0) {
                            showError((int) res);
                        } else {
                            if (editType == 0) {
                                teamInfo.teamName = name;
                                nameView.setText(toSpannable(teamInfo.teamName));
                            } else if (editType == 2) {
                                int type = public_team ? QSportClubTeamInfo.PRIVACY_OPEN : QSportClubTeamInfo.PRIVACY_CLOSED;
                                updateTypeText(type);
                            } else if (editType == 1) {
                                teamLogo = logo;
                                logoView.setImageBitmap(teamLogo);
                                PalsHelper.saveTeamLogo(getContext(), teamLogo, teamId, false);
                            } else if (editType == 3) {
                                teamInfo.intro = descript;
                                Fragment frag = getPage(0);
                                if (frag instanceof TeamDescriptionFragment) {
                                    TeamDescriptionFragment descriptionPage = (TeamDescriptionFragment) frag;
                                    descriptionPage.setDescription(descript);
                                }
                            } else if (editType == 4) {
                                setTeamMembers(members);
                                if (isResumed())
                                    refreshMembers();
                            }
                            // The cache is loaded before updateTeam, so the update is applied to
                            // stored data.
                            TeamInfoCache.load(getContext());
                            TeamInfoCache.updateTeam(getContext(), teamInfo);
                            Toast.makeText(getContext(), getString(R.string.str_update_successful), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        showError(-1);
                        e.printStackTrace();
                    }
                } else {
                    showError(err.resultCode);
                }
            }
        });
        // A null request means no request could be built. The error code is then 10 when a valid
        // access token is stored and 6 otherwise; showError clears the stored token for code 6.
        if (request != null) {
            showWaitDialog(true);
            request.sendAsync();
        } else {
            final NetAccessToken token = NetAccessToken.load();
            final int resultCode = (token != null && token.isValid()) ? 10 : 6;
            showError(resultCode);
        }
    }
    /**
     * Maps server result codes to messages, with a generic message that shows the code in brackets
     * as the fallback. When the device is offline, the network message replaces any code. Code 3
     * names the one invited friend when exactly one invite was sent. The message is shown in a
     * dialog when resumed, and as a toast otherwise, because a dialog cannot be added then.
     */
    void showError(int resultCode) {
        showWaitDialog(false);
        String msg = String.format("%s (%d)", getString(R.string.info_exception_error), resultCode);

        if (!CommonUtils.isNetworkConnected(getActivity())) {
            msg = getString(R.string.network_error);
        }
        else if (resultCode == 3) {
            if (inviteList.size() == 1) {
                msg = String.format("%s (%s)", getString(R.string.info_warning_002), inviteList.get(0).userName);
            }
            else {
                msg = getString(R.string.friend_add_error);
            }
        } else if (resultCode == 6) {
            msg = getString(R.string.info_token_error);
            // Code 6 is the token error, so the stored token is cleared as well as reported.
            NetAccessToken.save(null);
        } else if (resultCode == 19) {
            msg = getString(R.string.str_member_remove_already);
        } else if (resultCode == 20) {
            msg = getString(R.string.str_team_short_min_member);
        } else if (resultCode == 21) {
            msg = getString(R.string.str_team_short_max_member);
        } else if (resultCode == 16) {
            msg = getString(R.string.str_team_deadmember_edit);
        }

        if (isResumed()) {
            FragmentManager fm = getChildFragmentManager();
            final String dmsg = "DIALOG_MSG";
            MessageDialog dialog = (MessageDialog) fm.findFragmentByTag(dmsg);
            // A message dialog already on screen is kept, and this message is then not shown.
            if (dialog == null) {
                DialogFragment msgDialog = MessageDialog.newInstance(-1, R.drawable.pic_in_common_pop_remind, getString(R.string.title_error), msg,
                        getString(android.R.string.ok), null);
                msgDialog.setCancelable(true);
                msgDialog.show(fm, dmsg);
            }
        }
        else {
            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decodes the file scaled down for a 256 by 256 target. teamLogo and the view change only when
     * decoding succeeds, so a failed decode keeps the previous logo.
     */
    private void setLogoFromFile(String path) {
        Bitmap logo = DeviceUtils.decodeSampledBitmap(path, 256, 256);
        if (logo != null) {
            teamLogo = logo;
            logoView.setImageBitmap(logo);
        } else {
            Toast.makeText(getActivity(), getString(R.string.println_photo_create_failer), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies teamInfo into the header and both pages. It runs from onResume, after a team-detail
     * load and after the first layout when offline. Page lookups can return null before the pager
     * has made its pages, and those steps are then skipped.
     */
    private void refreshViews() {
        if (teamInfo.iconUrl.length() > 0 && !teamInfo.iconUrl.equals(logoUrl)) {
            logoUrl = teamInfo.iconUrl;
            PalsHelper.TeamLogoLoadTask task = new PalsHelper.TeamLogoLoadTask(getContext(), Long.valueOf(teamInfo.teamUid), logoView, true, null);
            // On API 11 and later the load runs on the parallel thread pool, so it does not wait
            // behind other tasks on the serial executor.
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(PalsHelper.TeamLogoLoadTask.THREAD_POOL_EXECUTOR, teamInfo.iconUrl);
            }
            else {
                task.execute(teamInfo.iconUrl);
            }
        }
        String name = new String((teamInfo.teamName.length() > 0) ? teamInfo.teamName : "");
        SpannableString val;

        val = toSpannable(name);
        nameView.setText(val);
        if (!isOwnerMode()) {
            // The name and type are drawn darker blue when the current user is the captain, and
            // light blue otherwise.
            nameView.setTextColor(teamInfo.captainUid.equals(currentUser.userId) ? getResources().getColor(R.color.main_page_full_blue) : getResources().getColor(R.color.main_page_light_blue));
        }

        updateTypeText(teamInfo.privacy);

        if (!isOwnerMode()) {
            typeView.setTextColor(teamInfo.captainUid.equals(currentUser.userId) ? getResources().getColor(R.color.main_page_full_blue) : getResources().getColor(R.color.main_page_light_blue));
        }

        if (!isOwnerMode())
            infoView.setText(teamInfo.getCaptainDisplayName());

        // The count shown is one more than teamInfo.memberCount.
        memberCountView.setText(String.format(getString(R.string.fitness_pals_member_count_format), teamInfo.memberCount + 1));
        // Stars are redrawn only once the first layout has drawn them, because drawStars needs the
        // row width that exists only after layout.
        if ( ((ViewGroup)rootView.findViewById(R.id.star_layout)).getChildCount() > 0 )
            updateStars();
        String s = joinMemberText(teamInfo.rules);
        Fragment frag = getPage(0);
        TeamDescriptionFragment descriptionPage = null;
        if (frag instanceof TeamDescriptionFragment) {
            descriptionPage = (TeamDescriptionFragment) frag;
            descriptionPage.setRuleDescription(s);
        }

        if (!isOwnerMode()) {
            if (descriptionPage != null) {
                // The captain can edit the description and rules page; other users only see it.
                if (teamInfo.captainUid.equals(currentUser.userId))
                    descriptionPage.enableEditMode();
            }
        }
        s = teamInfo.intro;
        frag = getPage(0);
        if (frag instanceof TeamDescriptionFragment) {
            descriptionPage = (TeamDescriptionFragment) frag;
            descriptionPage.setDescription(s);
        }
        if (!isOwnerMode()) {
            if (teamInfo.captainUid.equals(currentUser.userId)) {
                frag = getPage(1);
                if (frag instanceof TeamMembersFragment) {
                    TeamMembersFragment membersPage = (TeamMembersFragment) frag;
                    membersPage.enterEditMode();
                }
            }
        }
        // In the team screen's activity, the captain sees the disband text as the action bar
        // title, and everyone else sees an empty title.
        if (!isOwnerMode()) {
            FragmentActivity act = getActivity();
            if (act instanceof QSportClubMyTeamActivity) {
                name = "";
                if (teamInfo.captainUid.equals(currentUser.userId)) {
                    name = getString(R.string.my_team_dissolve);
                }
                ((QSportClubMyTeamActivity)act).setActionBarTitle(name);
            }
        }
    }
    /**
     * One-shot listener: it removes itself on the first layout pass and then draws the stars,
     * because the star row has no width before layout.
     */
    private void addLayoutListener() {
        ViewTreeObserver vto = rootView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                updateStars();
            }
        });
    }
    /**
     * Builds five 10dp star images: nStars full stars, then one half star when asked, then empty
     * stars for the rest, each after the first with a 3dp left margin. They are wrapped into
     * horizontal rows of cell_num stars each. For example, a row width of 30dp gives cell_num 3,
     * and the five stars split into rows of 3 and 2.
     */
    void drawStars(int nStars, boolean bHalfStar) {
        final int STAR_NUM = 5;

        int remainStars = STAR_NUM;

        ViewGroup layout = (ViewGroup)rootView.findViewById(R.id.star_layout);
        // Old stars are removed first, so each redraw replaces the stars instead of adding to
        // them.
        if (layout.getChildCount() > 0)
            layout.removeAllViews();

        final float padding_x = 3.0f;
        final int size = (int) DisplayUtils.dpToPx(10.0f, getContext());
        // number of stars that fit in one row
        int cell_num = (int) (layout.getWidth() / size);
        ArrayList<ImageView> views = new ArrayList<>();

        for (int i = 0; i < nStars; i ++) {
            ImageView iv = new ImageView(getContext());
            iv.setImageResource(R.drawable.able);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            int margin = 0;
            if (i != 0) {
                margin = (int) DisplayUtils.dpToPx(padding_x, getContext());
            }
            params.setMargins(margin, 0, 0, 0);

            iv.setLayoutParams(params);
            views.add(iv);
            remainStars--;
        }
        if (bHalfStar) {
            ImageView iv = new ImageView(getContext());
            iv.setImageResource(R.drawable.half);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // The half star gets no margin only when it is the first star, meaning there are no
            // full stars.
            float pad = (remainStars == STAR_NUM) ? 0 : padding_x;
            params.setMargins((int) DisplayUtils.dpToPx(pad,getContext()), 0, 0, 0);
            iv.setLayoutParams(params);
            views.add(iv);
            remainStars--;
        }
        int remainEmptyStars = remainStars;
        for (int i = 0; i < remainStars; i++) {
            ImageView iv = new ImageView(getContext());
            iv.setImageResource(R.drawable.disable);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // remainEmptyStars equals STAR_NUM only when no full or half star came before, so only
            // an empty star that is first in the row gets no margin.
            float pad = (remainEmptyStars == STAR_NUM) ? 0 : padding_x;
            params.setMargins((int) DisplayUtils.dpToPx(pad,getContext()), 0, 0, 0);
            iv.setLayoutParams(params);
            views.add(iv);
            remainEmptyStars--;
        }
        ArrayList<LinearLayout> ll = new ArrayList<>();
        LinearLayout llayout = null;
        for (int i =0; i < views.size(); i ++) {
            // A new row starts at every multiple of cell_num. For example, with cell_num 2, rows
            // start at stars 0, 2 and 4.
            if ( (i % cell_num) == 0 ) {
                llayout = new LinearLayout(getContext());
                llayout.setOrientation(LinearLayout.HORIZONTAL);
                llayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                ll.add(llayout);
            }
            llayout.addView(views.get(i));
        }
        for (int i = 0 ; i < ll.size(); i ++) {
            layout.addView(ll.get(i));
        }
    }
    /**
     * Hands the team back to the calling activity as RESULT_OK, with teamInfo as a JSON string
     * under "teamInfo" and the logo bitmap when one is set, then closes the activity. It also ends
     * the wait dialog left open by createTeam and inviteFriends.
     */
    private void finishWithResult() {
        showWaitDialog(false);
        Intent intent = new Intent();
        Bundle data = new Bundle();
        data.putString("teamInfo", teamInfo.toJsonString() );
        if (teamLogo != null)
            data.putParcelable("teamLogo", teamLogo);
        intent.putExtras(data);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }
    /**
     * Validates the name, then sends privacy, timezone, country, name, intro, rules and logo in
     * one create request. On success it records the new id and the current user as captain, caches
     * the team and its logo, then either sends invites or finishes. The wait dialog shown here
     * stays up through inviteFriends until finishWithResult or showError hides it.
     */
    private void createTeam() {
        // check team name
        if ( teamInfo.teamName.isEmpty() ) {
            DialogFragment dlg = MessageDialog.newInstance(0, R.drawable.pic_in_common_pop_remind, getString(R.string.warning_title),
                    String.format( getString(R.string.warn_001), getString(R.string.team_create_title) ), getString(android.R.string.ok), "");
            dlg.setCancelable(true);
            FragmentManager fm = getChildFragmentManager();
            if ( fm.findFragmentByTag("WARNING_MSG") == null )
                dlg.show(fm, "WARNING_MSG");
            return;
        }

        // The member page is handed inviteList before the request; the size check in the callback
        // reads the same list object.
        setInviteList(inviteList);

        TeamApiRequest.RuleItem[] rules = toApiMembers(teamInfo.rules);
        boolean bopen = teamInfo.privacy == QSportClubTeamInfo.PRIVACY_OPEN;
        int timezone_sec = (int)PalsHelper.getTimezoneOffsetSeconds();
        FitnessPalsSettings settings = FitnessPalsSettings.load(getContext());
        String country = settings.region;
        if (country.isEmpty()) {
            country = NetUtils.getDeviceCountryCode(getContext());
        }
        String description = teamInfo.intro.isEmpty() ? "" : teamInfo.intro;
        ApiRequest request = TeamApiRequest.createTeam(bopen, timezone_sec, country, teamInfo.teamName, description, rules, teamLogo, new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                ApiError err = response.getError();
                if (err == null) {
                    JSONObject result = response.getJson();
                    try {
                        long res = result.getLong("result");
                        if (res != 0) {
                            showError((int) res);
                        } else {
                            // The numeric team id is stored as a decimal string in teamUid. For
                            // example, 42 becomes "42".
                            long teamid = result.getLong("teamid");
                            teamInfo.teamUid = String.format("%d", teamid);
                            teamInfo.captainUid = currentUser.userId;
                            teamInfo.captainAlias = currentUser.nickname;
                            teamInfo.captainName = currentUser.userName;
                            TeamInfoCache.addTeam(getContext(), teamInfo);
                            if (teamLogo != null)
                                PalsHelper.saveTeamLogo(getContext(), teamLogo, teamid, false);

                            if (inviteList.size() > 0) {
                                inviteFriends();
                            }
                            else {
                                finishWithResult();
                            }
                        }
                    } catch (JSONException e) {
                        showError(-1);
                        e.printStackTrace();
                    }
                } else {
                    showError(err.resultCode);
                }
            }
        });
        if (request != null) {
            showWaitDialog(true);
            request.sendAsync();
        } else {
            final NetAccessToken token = NetAccessToken.load();
            final int resultCode = (token != null && token.isValid()) ? 10 : 6;
            showError(resultCode);
        }
    }
    /**
     * The camera file also has its MediaStore row removed, because it may have been made through a
     * MediaStore insert; the crop file is only deleted from disk. Each path has its own try block,
     * so a failure on the first does not stop the second.
     */
    private void deleteTempFiles() {
        if (!tempPicFile.isEmpty()) {
            try {
                File tp = new File(tempPicFile);
                try {
                    deleteFromMediaStore(getContext().getContentResolver(), tp);
                } catch (Exception ignored) {

                }

                if (tp.exists())
                    tp.delete();
            } catch (Exception e) {

            }
        }
        if (!cropFile.isEmpty()) {
            try {
                File tp = new File(cropFile);

                if (tp.exists())
                    tp.delete();
            } catch (Exception e) {

            }
        }
    }
    /**
     * Used both to leave and to disband; the server decides which from the user's role. On success
     * the team is removed from the cache and the activity closes.
     */
    private void quitTeam(final String teamid) {
        ApiRequest request = TeamApiRequest.quitTeam(Long.valueOf(teamid), new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                showWaitDialog(false);
                ApiError err = response.getError();
                if (err == null) {
                    JSONObject result = response.getJson();
                    try {
                        long res = result.getLong("result");
                        if (res != 0) {
                            showError((int) res);
                        }
                        else {
                            TeamInfoCache.removeTeam(getActivity(), teamid);
                            getActivity().finish();
                        }
                    } catch (JSONException e) {
                        showError(-1);
                        e.printStackTrace();
                    }
                } else {
                    showError(err.resultCode);
                }
            }
        });
        if (request != null) {
            showWaitDialog(true);
            request.sendAsync();
        } else {
            final NetAccessToken token = NetAccessToken.load();
            final int resultCode = (token != null && token.isValid()) ? 10 : 6;
            showError(resultCode);
        }
    }

    /**
     * FragmentPagerAdapter tags each page it adds as "android:switcher:" plus the pager view id
     * and the item id, which here is the position. So this finds a page only after the pager has
     * created it, and returns null before that.
     */
    private Fragment getPage(int pageIndex) {
        FragmentManager fm = getChildFragmentManager();
        final String tag = "android:switcher:" + R.id.view_pager + ":" + pageIndex;

        return fm.findFragmentByTag(tag);
    }
    private void setInviteList(ArrayList<FriendItem> list) {
        Fragment frag = getPage(1);
        if (frag instanceof TeamMembersFragment) {
            TeamMembersFragment membersPage = (TeamMembersFragment) frag;
            membersPage.updateFriendList(list);
        }
    }
    /**
     * Two passes: the first counts the usable rules, so the array can be sized exactly, and the
     * second fills it. A rule is skipped when its criteria or point is -1. For example, a first
     * rule of type ONE with criteria 10000, minLimit 0 and point 5, plus a second rule with
     * criteria -1, give one item with type 0, amount 10000, qpoint 5 and base -1.
     */
    private TeamApiRequest.RuleItem[] toApiMembers(ArrayList<QSportClubTeamInfo.TeamRule> src_members) {
        int num = 0;
        for (int i = 0; i < src_members.size(); i ++) {
            QSportClubTeamInfo.TeamRule rule = src_members.get(i);
            if (rule.criteria == -1 || rule.point == -1)
                continue;
            num ++;
        }

        TeamApiRequest.RuleItem[] rule_items = new TeamApiRequest.RuleItem[num];
        int index = 0;
        for (int i = 0; i < src_members.size(); i ++) {
            QSportClubTeamInfo.TeamRule src_rule = src_members.get(i);
            if (src_rule.criteria == -1 || src_rule.point == -1)
                continue;

            TeamApiRequest.RuleItem ritem = new TeamApiRequest.RuleItem();
            // Rule types map to 0, 1 and 2 for the request. A rule of any other type keeps the
            // default value of the type field.
            if (src_rule.type == QSportClubTeamInfo.TeamRule.RULE_TYPE_ONE) {
                ritem.type = 0;
            }
            else if (src_rule.type == QSportClubTeamInfo.TeamRule.RULE_TYPE_TWO) {
                ritem.type = 1;
            }
            else if (src_rule.type == QSportClubTeamInfo.TeamRule.RULE_TYPE_THREE) {
                ritem.type = 2;
            }

            ritem.amount = src_rule.criteria;
            ritem.qpoint = src_rule.point;
            // A minLimit of zero or below is sent as -1.
            if (src_rule.minLimit > 0)
                ritem.base = src_rule.minLimit;
            else
                ritem.base = -1;
            rule_items[index++] = ritem;
        }
        return rule_items;
    }
    /**
     * Joins each rule's formatted line with CRLF, and skips rules whose line is empty. A break
     * follows every kept line except when it comes from the list's last entry. For example, lines
     * A, B and then an empty line give "A\r\nB\r\n".
     */
    private String joinMemberText(ArrayList<QSportClubTeamInfo.TeamRule> members) {
        String line_break = "\r\n";
        String joinedTeamMemberBreak = String.format("");

        for (int i = 0; i < members.size(); i++) {
            String mline = formatMemberLine( members.get(i) );
            if (mline.length() > 0) {
                if (i < members.size() - 1) {
                    mline += line_break;
                }
                joinedTeamMemberBreak += mline;
            }
        }

        return joinedTeamMemberBreak;
    }
    /**
     * Builds one line from the team_juniors_format string: a label, the criteria amount, its unit,
     * the points, and an optional max part. A criteria of -1 or an unknown rule type gives an
     * empty string, and joinMemberText then drops the line. Amounts of zero or below show as
     * blanks.
     */
    private String formatMemberLine(QSportClubTeamInfo.TeamRule rule) {
        String retval = "";
        String dstance_unit_msg;

        String txt_with;
        String txt_criteria;

        // The first format groups whole numbers, so 12000 becomes "12,000" in a locale that groups
        // with commas. The second keeps at most one decimal, so 5.5 stays "5.5" and 5.0 becomes
        // "5".
        DecimalFormat format = new DecimalFormat("###,###,###");
        DecimalFormat format2 = new DecimalFormat("###,###,###.#");
        WatchSettings wsetting = WatchSettings.getInstance(getActivity());
        boolean metric_mode = wsetting.isMetric();

        if (rule.criteria == -1)
            return retval;

        if (rule.type == QSportClubTeamInfo.TeamRule.RULE_TYPE_ONE) {
            txt_with = getString(R.string.team_rule_steps);
            txt_criteria = getString(R.string.team_page_steps);

            String steps_s = String.format("%s", (rule.criteria > 0) ? format.format(rule.criteria) : "");
            String points_s = String.format("%s", (rule.point > 0) ? format.format(rule.point) : "");
            String max_criteria_s = String.format("%s", (rule.minLimit > 0) ? format.format(rule.minLimit) : "");
            if (rule.minLimit > 0)
                max_criteria_s = String.format( getString(R.string.team_rule_max_format), max_criteria_s, txt_criteria);
            else
                max_criteria_s = "";
            retval = String.format(getString(R.string.team_juniors_format), txt_with, steps_s, txt_criteria, points_s, max_criteria_s);
        }
        else if (rule.type == QSportClubTeamInfo.TeamRule.RULE_TYPE_TWO) {
            txt_with = getString(R.string.team_page_distance);

            // Distance rules store meters. For example, criteria 5500 shows as "5.5" with the km
            // unit, or as its mile value, rounded to one decimal, in imperial mode.
            double conv_divisor = 1000.0;
            double conv_distance = (double)rule.criteria / conv_divisor; // meters to km
            if (!metric_mode) {
                conv_distance = DeviceUtils.kmToMiles(conv_distance);
            }
            String steps_s = String.format("%s", (rule.criteria > 0) ? format2.format(conv_distance) : "");
            dstance_unit_msg = getString( metric_mode ? R.string.fitness_pals_distance_km : R.string.set_device_unit_mile);
            txt_criteria = String.format("%s", dstance_unit_msg);
            String points_s = String.format("%s", (rule.point > 0) ? format.format(rule.point) : "");
            // minLimit is also in meters and goes through the same conversion as criteria.
            conv_distance = (double)rule.minLimit / conv_divisor; // meters to km
            if (!metric_mode) {
                conv_distance = DeviceUtils.kmToMiles(conv_distance);
            }

            String max_criteria_s = String.format("%s", (rule.minLimit > 0) ? format2.format(conv_distance) : "");
            if (rule.minLimit > 0)
                max_criteria_s = String.format( getString(R.string.team_rule_max_format), max_criteria_s, dstance_unit_msg);
            else
                max_criteria_s = "";
            retval = String.format(getString(R.string.team_juniors_format), txt_with, steps_s, txt_criteria, points_s, max_criteria_s);
        }
        else if (rule.type == QSportClubTeamInfo.TeamRule.RULE_TYPE_THREE) {
            txt_with = getString(R.string.team_rule_calories);
            txt_criteria = getString(R.string.team_page_calories);

            String steps_s = String.format("%s", (rule.criteria > 0) ? format.format(rule.criteria) : "");
            String points_s = String.format("%s", (rule.point > 0) ? format.format(rule.point) : "");
            String max_criteria_s = String.format("%s", (rule.minLimit > 0) ? format.format(rule.minLimit) : "");
            if (rule.minLimit > 0)
                max_criteria_s = String.format( getString(R.string.team_rule_max_format), max_criteria_s, txt_criteria);
            else
                max_criteria_s = "";
            retval = String.format(getString(R.string.team_juniors_format), txt_with, steps_s, txt_criteria, points_s, max_criteria_s);
        }
        return retval;
    }
    private SpannableString toSpannable(String text) {
        return new SpannableString(text);
    }

    /**
     * Sends the user ids from inviteList as one add-members request for the newly created team. On
     * a result code of 0 or above, it still sends the local invite notices and finishes, showing
     * an error first when the code is not 0. For code 3, exactly one invite shows the error and
     * several invites finish.
     */
    private void inviteFriends() {
        long teamid = Long.valueOf(teamInfo.teamUid);
        long[] invites = new long[inviteList.size()];
        for (int i = 0; i < inviteList.size(); i ++) {
            FriendItem item = inviteList.get(i);
            invites[i] = item.userId;
        }

        ApiRequest request = TeamApiRequest.addTeamMembers(teamid, invites, new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                ApiError err = response.getError();
                if (err == null) {
                    JSONObject result = response.getJson();
                    try {
                        long res = result.getLong("result");
                        if (res != 0) {
                            showError((int) res);
                        }
                        // These lines run after showError too, so the invites are sent and the
                        // screen closes even when the server reported a nonzero result.
                        PalsHelper.sendTeamInvite(getContext(), invites);
                        finishWithResult();
                    } catch (JSONException e) {
                        showError(-1);
                        e.printStackTrace();
                    }
                } else {
                    final int res = err.resultCode;
                    if (res == 3) {
                        if (inviteList.size() == 1) {
                            showError(err.resultCode);
                        }
                        else {
                            finishWithResult();
                        }
                    }
                    else if (res == 22) {
                        // Code 22 gives a toast and hides the wait dialog, but does not leave the
                        // screen.
                        Toast.makeText(getActivity(), getString(R.string.need_above5_friend), Toast.LENGTH_LONG).show();
                        showWaitDialog(false);
                    }
                    else {
                        showError(res);
                    }
                }
            }
        });
        if (request != null) {
            request.sendAsync();
        } else {
            final NetAccessToken token = NetAccessToken.load();
            final int resultCode = (token != null && token.isValid()) ? 10 : 6;
            showError(resultCode);
        }
    }
    /**
     * Skips the request when offline. On success it replaces memberList and teamInfo with the
     * parsed response, keeps the old weekly and monthly ranks, caches the team and refreshes views
     * if resumed. The task is kept in pendingRequest until the callback runs, so onDestroyView can
     * cancel it.
     */
    private void loadTeamInfo() {
        if (!CommonUtils.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
            return;
        }
        ApiRequest request = TeamApiRequest.getTeamDetail(Long.valueOf(teamId), new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                ApiError err = response.getError();
                if (err == null) {
                    JSONObject result = response.getJson();
                    try {
                        long res = result.getLong("result");
                        if (res == 0) {
                            while (memberList.size() > 0)
                                memberList.remove(0);
                            memberList = QSportClubTeamInfo.parseMembers(result);

                            QSportClubTeamInfo teamInfo = QSportClubTeamInfo.fromJsonObject(result);
                            if (teamInfo != null) {
                                // The local teamInfo declared above hides the field, so the field
                                // is reached through TeamEditFragment.this. The two ranks are
                                // copied from the old object into the parsed one.
                                int weekly_rank = TeamEditFragment.this.teamInfo.weekRanking;
                                int monthly_rank = TeamEditFragment.this.teamInfo.monthRanking;
                                TeamEditFragment.this.teamInfo = teamInfo;
                                TeamEditFragment.this.teamInfo.weekRanking = weekly_rank;
                                TeamEditFragment.this.teamInfo.monthRanking = monthly_rank;
                                // When the current user is the captain, editMode becomes 1, which
                                // is member mode without owner mode, so later edits go to the
                                // server through saveTeamInfo.
                                if (TeamEditFragment.this.teamInfo.captainUid.equals(currentUser.userId))
                                    editMode = 1;
                                TeamInfoCache.updateTeam(getActivity(), TeamEditFragment.this.teamInfo);
                                if (isResumed()) {
                                    refreshViews();
                                }
                            }
                        } else {
                            showError((int) res);
                        }
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                } else {
                    showError(err.resultCode);
                }
                pendingRequest = null;
            }
        });
        if (request != null) {
            pendingRequest = request.sendAsync();
        } else {
            final NetAccessToken token = NetAccessToken.load();
            final int resultCode = (token != null && token.isValid()) ? 10 : 6;
            showError(resultCode);
        }
    }

    @Override
    public void onSelectionCancelled(int id, String tag) {
    }

    @Override
    public void onSelectionItemChosen(int id, int idx, String tag) {
        // id values are the first argument given to ChoiceDialogFragment.newInstance: 0 for the
        // logo menu, 1 for the type menu, 2 for the leave menu.
        if (id == 0) { // images_menu_array
            if (0 == idx) {
                try {
                    Intent takePicIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    try {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, "temp.jpg");
                        // The camera is given a MediaStore content URI, and its file path is read
                        // back, so deleteTempFiles can remove both. If the insert or the path
                        // query throws, a plain temp file URI is used instead.
                        takePicUri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        tempPicFile = getImagePath(getContext(), takePicUri);
                    } catch (Exception e) {
                        tempPicFile = PalsHelper.getTempFile(getActivity(), "png", true);
                        takePicUri = Uri.fromFile( new File(tempPicFile) );
                    }
                    takePicIntent.putExtra(MediaStore.EXTRA_OUTPUT, takePicUri);

                    startActivityForResult(takePicIntent, 302);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), getString(R.string.info_exception_error), Toast.LENGTH_LONG).show();
                }
            } else if (1 == idx) {
                // take an photo from local library
                try {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, 303);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), getString(R.string.info_exception_error), Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == 1) { // type_menu_array

            // In owner mode the privacy change is only local, and createTeam sends it later. In
            // member mode a request is sent, and only when the choice differs from the current
            // privacy. Index 0 means open.
            if (isOwnerMode()) {
                int type = (0 == idx) ? QSportClubTeamInfo.PRIVACY_OPEN : QSportClubTeamInfo.PRIVACY_CLOSED;
                updateTypeText(type);
            }
            else if (isMemberMode()) {
                final boolean bpublic = (0 == idx);
                if (bpublic != (teamInfo.privacy == QSportClubTeamInfo.PRIVACY_OPEN)) {
                    editType = 2;
                    saveTeamInfo(teamInfo.teamName, bpublic, teamInfo.intro, teamInfo.rules, null);
                }
            }
        }
        else if (id == 2) {
            // Leave and disband share one confirmation dialog, id 1, with text chosen by whether
            // the current user is captain; onConfirm handles it.
            boolean captain = TextUtils.equals(currentUser.userId, teamInfo.captainUid);
            FragmentManager fm = getChildFragmentManager();
            MessageDialog dialog = (MessageDialog)fm.findFragmentByTag("DIALOG_MSG_DISBAND");
            if (dialog == null) {
                DialogFragment msgDialog = MessageDialog.newInstance(1, R.drawable.pic_in_common_pop_question, getString(R.string.title_error),
                        getString(captain ? R.string.team_dissolve_team : R.string.team_message_leave_desc),
                        getString(android.R.string.ok), getString(android.R.string.cancel));
                msgDialog.setCancelable(true);
                msgDialog.show(fm, "DIALOG_MSG_DISBAND");
            }
        }
    }

    @Override
    public void onCancel2(int dialogId) {

    }

    @Override
    public void onConfirm(int dialogId) {
        // Only dialog id 1, the leave or disband confirmation, does anything here. The empty-name
        // warning shown by createTeam uses id 0 and is ignored.
        if (dialogId == 1) {
            quitTeam(teamId);
        }
    }

    @Override
    public void onAddFriendClicked() {
        // Outside owner mode the find-member screen opens in invite mode, with the team id and the
        // known members. In owner mode it gets the member page's current list instead.
        Intent intent = new Intent(getActivity(), QSportClubFindTeamMemberActivity.class);
        Bundle extras = new Bundle();

        if (!isOwnerMode()) {
            extras.putString("team_id", teamId);
            extras.putBoolean("inviteMode", true);
            extras.putParcelableArrayList("memberList", memberList);
        }
        else {
            Fragment frag = getPage(1);
            if (frag instanceof TeamMembersFragment) {
                TeamMembersFragment membersPage = (TeamMembersFragment) frag;
                ArrayList<FriendItem> copy_list = new ArrayList<>();
                // A new empty list is handed to the member page, and that same list object is then
                // sent.
                membersPage.updateFriendList(copy_list);
                extras.putParcelableArrayList("memberList", copy_list);
            }
        }
        intent.putExtras(extras);
        // The activity, not this fragment, starts the screen, so its result reaches the activity's
        // onActivityResult. Case 308 below runs only if the activity passes that result on to this
        // fragment.
        getActivity().startActivityForResult(intent, 308);
    }

    @Override
    public void onTeamInfoSaved(QSportClubTeamInfo info) {
        // In owner mode the new rules are copied into teamInfo and shown at once. In member mode
        // they go to the server with editType 4, and teamInfo changes only once the server
        // confirms.
        if (isOwnerMode()) {
            setTeamMembers(info.rules);
            refreshMembers();
        }
        else if (isMemberMode()) {
            editType = 4;
            saveTeamInfo(teamInfo.teamName, teamInfo.privacy == QSportClubTeamInfo.PRIVACY_OPEN, teamInfo.intro, info.rules, null);
        }
    }
    // InputDialog.InputDialogHost
    @Override
    public void onInputCancelled(int dialogId) {
    }

    @Override
    public void onInputConfirmed(int dialogId, String value) {
        // Dialog 0 is the name editor opened from the name view. An unchanged name is ignored. In
        // owner mode the name is set only locally, and in member mode it is sent with editType 0.
        if ( dialogId == 0 ) {
            if (!nameView.getText().toString().equals(value)) {
                if (isOwnerMode()) {
                    teamInfo.teamName = value;
                    nameView.setText( toSpannable(value) );
                }
                else if (isMemberMode()) {
                    editType = 0;
                    saveTeamInfo(value, teamInfo.privacy == QSportClubTeamInfo.PRIVACY_OPEN, teamInfo.intro, teamInfo.rules, null);
                }
            }
        }
        else if (dialogId == 3) {
            // The description page is looked up by currentPage. That page is only a
            // TeamDescriptionFragment when currentPage is 0, so an edit made while page 1 is current is
            // dropped.
            Fragment frag = getPage(currentPage);
            if (frag instanceof TeamDescriptionFragment) {
                TeamDescriptionFragment descriptionPage = (TeamDescriptionFragment) frag;
                String s = descriptionPage.getDescription();
                if (!s.equals(value)) {
                    if (isOwnerMode()) {
                        teamInfo.intro = value;
                        descriptionPage.setDescription(value);
                    }
                    else if (isMemberMode()) {
                        editType = 3;
                        saveTeamInfo(teamInfo.teamName, teamInfo.privacy == QSportClubTeamInfo.PRIVACY_OPEN, value, teamInfo.rules, null);
                    }
                }
            }
        }
    }

    /**
     * Makes the chosen friend the team's captain in teamInfo and the cache. It sets editMode to 0,
     * so neither mode bit is set and later edit callbacks take neither the owner nor the member
     * path. A local broadcast with the team_refresh extra then asks listeners in the app to reload
     * teams.
     */
    @Override
    public void onFriendSelected(FriendItem item) {
        infoView.setText(item.getDisplayName());
        teamInfo.captainUid = String.valueOf(item.userId);
        teamInfo.captainName = item.userName;
        teamInfo.captainAlias = item.alias;
        TeamInfoCache.updateTeam(getActivity(), teamInfo);
        editMode = 0;
        // When the new captain is not the current user, the header turns light blue, the colour
        // used for non-captains.
        if (!FitnessPalsSettings.load(getContext()).userId.equalsIgnoreCase(String.valueOf(item.userId))) {
            nameView.setTextColor(getResources().getColor(R.color.main_page_light_blue));
            typeView.setTextColor(getResources().getColor(R.color.main_page_light_blue));
        }
        Fragment frag = getPage(0);
        if (frag instanceof TeamDescriptionFragment)
            ((TeamDescriptionFragment)frag).resetItemClicks(item);
        if (!isOwnerMode()) {
            FragmentActivity act = getActivity();
            if (act instanceof QSportClubMyTeamActivity) {
                ((QSportClubMyTeamActivity)act).setActionBarTitle("");
            }
        }
        String cmd = getString(R.string.config_internal_id) + "PALS_ACTION_COMMAND";
        Intent itn = new Intent(cmd);
        itn.putExtra("team_refresh", true);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(itn);
    }

    @Override
    public void onFriendRemoved(long userid) {
        // The count shown stays one more than memberCount. Only the first memberList entry with a
        // matching user id is removed.
        teamInfo.memberCount -= 1;
        TeamInfoCache.updateTeam(getActivity(), teamInfo);
        if (memberList != null) {
            // remove from local
            for (int i = 0; i < memberList.size(); i ++) {
                FriendItem friend = memberList.get(i);
                if (friend.userId == userid) {
                    memberList.remove(i);
                    break;
                }
            }
        }
        TextView mview = (TextView)rootView.findViewById(R.id.team_member_count);
        mview.setText(String.format(getString(R.string.fitness_pals_member_count_format), teamInfo.memberCount + 1));
    }

    @Override
    public void onEditRequested(int id) {
        // The description editor is input dialog 3, prefilled with the current intro; its answer
        // comes back through onInputConfirmed. The rule editor is a TeamInfoDialogFragment, which
        // cannot be cancelled by tapping outside, and its answer comes back through
        // onTeamInfoSaved.
        if (id == TeamDescriptionFragment.descriptionItem ) {
            FragmentManager fm = getChildFragmentManager();
            if (fm.findFragmentByTag("EDIT_TEAM_DESCRIPTION") == null) {
                DialogFragment dialog = InputDialog.newInstanceEmptyOkTitle(3, InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                        getString(R.string.fitness_pasl_enter_new_text_title),
                        teamInfo.intro, 128, 0, true);
                dialog.show(fm, "EDIT_TEAM_DESCRIPTION");
                dialog.setCancelable(true);
            }
        } else if (id == TeamDescriptionFragment.ruleItem) {
            FragmentManager fm = getChildFragmentManager();
            if (fm.findFragmentByTag("EDIT_TEAM_RULE") == null) {
                DialogFragment dialog = TeamInfoDialogFragment.newInstance(teamInfo);
                dialog.setCancelable(false);
                dialog.show(fm, "EDIT_TEAM_RULE");
            }
        }
    }

    /**
     * Handles the image pipeline. The camera (302) and gallery (303) results both go to cropImage,
     * and the crop result (304) becomes the logo. Found members (308) are added to the member
     * page. Any result other than OK only removes the temp files.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(resultCode == Activity.RESULT_OK)
        {
            switch(requestCode) {
                case 302:
                    try {
                        // The camera wrote to takePicUri, which was set when the capture was
                        // started and is restored by onCreate after recreation.
                        cropImage(takePicUri);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Failed to create photo sticker.\n" + e.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 303: {
                    if (data == null) {
                        return;
                    }
                    Uri a_photo_uri = data.getData();
                    try {
                        cropImage(a_photo_uri);
                    } catch (Exception e) {
                        String s = String.format("%s", getActivity().getString(R.string.info_exception_error)) + "(" + e.toString() + ")";
                        Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case 304:
                    // The cropped image is decoded with its rotation applied, the file is deleted,
                    // and the bitmap is written back to the same path as JPEG. Later reads of
                    // cropFile therefore see the upright image.
                    Bitmap bmp = DeviceUtils.decodeSampledBitmapWithRotation(cropFile, 256, 256);
                    try {
                        File crop = new File(cropFile);
                        if (crop.exists()) {
                            crop.delete();
                        }
                    } catch (Exception ignored) {

                    }
                    boolean bSaved = DeviceUtils.saveBitmapAsJpeg(cropFile, bmp);
                    if (bSaved) {
                        // In owner mode the logo is only shown and kept in teamLogo for
                        // createTeam. Otherwise it is decoded again and sent with editType 1, and
                        // the view changes only on success.
                        if (isOwnerMode())
                            setLogoFromFile(cropFile);
                        else {
                            Bitmap logo = DeviceUtils.decodeSampledBitmap(cropFile, 256, 256);
                            if (logo != null) {
                                editType = 1;
                                saveTeamInfo(teamInfo.teamName, teamInfo.privacy == QSportClubTeamInfo.PRIVACY_OPEN, teamInfo.intro, teamInfo.rules, logo);
                            }
                        }
                    }
                    else {
                        Toast.makeText(getActivity(), getString(R.string.println_photo_create_failer), Toast.LENGTH_SHORT).show();
                    }
                    // Runs after the bitmap has been decoded from cropFile, so removing the camera
                    // and crop files here loses nothing needed later.
                    deleteTempFiles();
                    break;
                case 308: {
                    Fragment frag = getPage(1);
                    Bundle extras = data.getExtras();
                    if (extras != null && extras.containsKey("result")) {
                        ArrayList<FriendItem> slist = extras.getParcelableArrayList("result");
                        // Each returned friend is checked against the member page's list. A
                        // duplicate shows a toast and is skipped, and a new friend is added.
                        // Nothing is added when page 1 has not been created.
                        for (int i = 0; i < slist.size(); i ++) {
                            FriendItem item = slist.get(i);

                            if (frag instanceof TeamMembersFragment) {
                                TeamMembersFragment membersPage = (TeamMembersFragment) frag;
                                if (membersPage.containsFriend(item)) {
                                    Toast.makeText(getContext(), getString(R.string.str_select_other_again), Toast.LENGTH_LONG).show();
                                }
                                else {
                                    membersPage.addFriendToList(item);
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
        else
        {
            deleteTempFiles();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Arguments set editMode and teamId, and a saved state, when present, overrides them. Without
     * saved state, a non-empty teamId loads the team from the cache and an empty one starts a new
     * team. When no team is found, teamInfo stays null and onCreateView closes the activity.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentUser = FitnessPalsSettings.load(getContext());

        Bundle args = getArguments();
        if (args != null) {
            editMode = args.getInt("editMode");
            teamId = args.getString("teamID");
        }

        if (savedInstanceState != null) {
            editMode = savedInstanceState.getInt("editMode");
            teamId = savedInstanceState.getString("teamID");
            tempPicFile = savedInstanceState.getString("m_tmpPicFile");
            cropFile = savedInstanceState.getString("m_tmpCropFile");
            editType = savedInstanceState.getInt("m_editType");
            waitShowing = savedInstanceState.getBoolean("m_showWait");
            logoUrl = savedInstanceState.getString("m_logoURL");
            if (savedInstanceState.containsKey("m_bmpTeamLogo"))
                teamLogo = (Bitmap) savedInstanceState.getParcelable("m_bmpTeamLogo");

            // The old invite list is emptied first. Entries are read back from keys invite_0 to
            // invite_N-1, matching the keys onSaveInstanceState writes, and empty strings are
            // skipped.
            if (savedInstanceState.containsKey("invite_list_count")) {
                while (inviteList.size() > 0)
                    inviteList.remove(0);
                int list_count = savedInstanceState.getInt("invite_list_count");
                String ikey;
                for (int i = 0; i < list_count; i++) {
                    ikey = String.format("invite_%d", i);
                    String val = savedInstanceState.getString(ikey);
                    if (val.length() > 0) {
                        FriendItem item = FriendItem.fromJsonString(val);
                        inviteList.add(item);
                    }
                }
            }
            if (savedInstanceState.containsKey("m_takePicUri") ) {
                String s = savedInstanceState.getString("m_takePicUri");
                // An empty saved string leaves takePicUri as it was.
                if ( !s.equals("") ) {
                    takePicUri = Uri.parse( savedInstanceState.getString("m_takePicUri") );
                }
            }
            if (savedInstanceState.containsKey("m_teamInfo")) {
                String desc = savedInstanceState.getString("m_teamInfo");
                try {
                    teamInfo = QSportClubTeamInfo.fromJsonString(desc);
                } catch (Exception ignored) {

                }
            }
        } else {
            if (teamId.length() > 0)
                teamInfo = TeamInfoCache.findTeamById(getContext(), teamId);
            else
                teamInfo = new QSportClubTeamInfo();
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // When the framework gives no animation but a resource id was passed, that resource is
        // loaded. The attached listener's callbacks do nothing.
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        if (anim == null && nextAnim != 0)
        {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (anim != null) {
                anim.setAnimationListener(new Animation.AnimationListener() {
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
        }
        return anim;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.qsport_club_my_team_info, menu);
        // The action_right item from the inflated menu is hidden.
        MenuItem itm = menu.findItem(R.id.action_right);
        if (itm != null) {
            itm.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_team_edit, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        // With no team to show, the activity is closed and the bare layout is returned without any
        // wiring.
        if (teamInfo == null) {
            getActivity().finish();
        }
        else {

            FragmentManager mgr = getChildFragmentManager();
            pagerAdapter = new TeamPagerAdapter(mgr);
            viewPager = (ViewPagerEx) rootView.findViewById(R.id.view_pager);
            viewPager.setAdapter(pagerAdapter);
            // A limit of 2 keeps both pages alive once they are made, so getPage can find either
            // page at any time.
            viewPager.setOffscreenPageLimit(2);

            viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    currentPage = position;
                    updateIndicator(position);
                }
            });

            (rootView.findViewById(R.id.goto_info1_page)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    currentPage = 0;
                    viewPager.setCurrentItem(currentPage);
                    updateIndicator(currentPage);
                }
            });

            (rootView.findViewById(R.id.goto_friends_page)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    currentPage = 1;
                    viewPager.setCurrentItem(currentPage);
                    updateIndicator(currentPage);
                }
            });

            // currentPage is 0 on first creation, since it is a field not restored from saved
            // state.
            viewPager.setCurrentItem(currentPage);
            updateIndicator(currentPage);

            logoView = (ImageView) rootView.findViewById(R.id.team_logo);
            nameView = (TextView) rootView.findViewById(R.id.team_name);
            typeView = (TextView) rootView.findViewById(R.id.team_type);
            infoView = (TextView) rootView.findViewById(R.id.team_captain);

            memberCountView = (TextView) rootView.findViewById(R.id.team_member_count);

            boolean isMember = isMemberMode();
            boolean isOwner = isOwnerMode();
            // The default logo is shown first. In owner mode it is replaced by the logo saved for
            // teamId. Otherwise a cached logo is used, or the default stays while the icon URL
            // downloads.
            Bitmap logo = PalsHelper.getDefaultTeamLogo(getContext());
            logoView.setImageBitmap(logo);

            if (isOwner) {
                logo = PalsHelper.loadTeamLogo(getActivity(), teamId);
                logoView.setImageBitmap(logo);
            }
            else {
                logoUrl = teamInfo.iconUrl;
                boolean hasLogo = PalsHelper.hasTeamLogo(getContext(), teamInfo.teamUid);
                if (!hasLogo) {
                    if ( (teamInfo.iconUrl.length() > 0) ) {
                        logo = PalsHelper.getDefaultTeamLogo(getContext());
                        logoView.setImageBitmap(logo);
                        PalsHelper.TeamLogoLoadTask task = new PalsHelper.TeamLogoLoadTask(getContext(), Long.valueOf(teamInfo.teamUid), logoView, true, null);
                        if (Build.VERSION.SDK_INT >= 11) {
                            task.executeOnExecutor(PalsHelper.TeamLogoLoadTask.THREAD_POOL_EXECUTOR, teamInfo.iconUrl);
                        } else {
                            task.execute(teamInfo.iconUrl);
                        }
                    }
                } else {
                    logo = PalsHelper.loadTeamLogo(getContext(), teamInfo.teamUid);
                    logoView.setImageBitmap(logo);
                }
            }

            logoView.setOnTouchListener(touchListener);
            logoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The logo, name and type are editable only by the captain; for anyone else
                    // each click does nothing.
                    if (!currentUser.userId.equals(teamInfo.captainUid)) {
                        return;
                    }
                    showLogoMenu();
                }
            });

            nameView.setOnTouchListener(touchListener);
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!currentUser.userId.equals(teamInfo.captainUid)) {
                        return;
                    }
                    FragmentManager fm =  getChildFragmentManager();
                    if (fm.findFragmentByTag("EDIT_TEAM_NAME") == null) {
                        DialogFragment dialog = InputDialog.newInstanceEmptyOkTitle(0, InputType.TYPE_CLASS_TEXT, getString(R.string.team_create_title),
                                teamInfo.teamName, 64, 1, true);
                        dialog.show(fm, "EDIT_TEAM_NAME");
                        dialog.setCancelable(true);
                    }
                }
            });

            typeView.setOnTouchListener(touchListener);
            typeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!currentUser.userId.equals(teamInfo.captainUid)) {
                        return;
                    }
                    showTypeMenu();
                }
            });

            // Runs when bit 1 of editMode is set. The owner parts inside it, which hide the stars
            // and count, wire the create button and make the current user captain, need bit 2 as
            // well, as with editMode 3.
            if (isMember) {
                String name = new String((teamInfo.teamName.length() > 0) ? teamInfo.teamName : "");
                SpannableString val;
                val = toSpannable(name);
                nameView.setText(val);

                if (teamInfo.privacy == QSportClubTeamInfo.PRIVACY_CLOSED) {
                    val = toSpannable(getString(R.string.own_aliens));
                    typeView.setText(val);
                } else if (teamInfo.privacy == QSportClubTeamInfo.PRIVACY_OPEN) {
                    val = toSpannable(getString(R.string.editserach_aiens));
                    typeView.setText(val);
                }

                // A logo restored from saved state replaces the one set above.
                if (teamLogo != null)
                    logoView.setImageBitmap(teamLogo);

                if (isOwner) {
                    ViewGroup team_rank_layout = (ViewGroup)rootView.findViewById(R.id.star_layout);
                    team_rank_layout.setVisibility(View.GONE);
                    memberCountView.setVisibility(View.GONE);
                }
                else {
                    addLayoutListener();
                    memberCountView.setText(String.format(getString(R.string.fitness_pals_member_count_format), teamInfo.memberCount + 1));
                }

                infoView.setText(isOwner ? currentUser.getDisplayName() : teamInfo.getCaptainDisplayName());

                Button btn = (Button) rootView.findViewById(R.id.team_create);
                if (isOwner) {
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            createTeam();
                        }
                    });
                }
                else {
                    ViewGroup itmPage = (ViewGroup)rootView.findViewById(R.id.footer_layout);
                    itmPage.setVisibility(View.GONE);
                }

                if (isOwnerMode()) {
                    teamInfo.captainUid = currentUser.userId;

                    // Privacy defaults to open only on first creation. After recreation the
                    // restored teamInfo keeps whatever privacy was chosen.
                    if (savedInstanceState == null) {
                        teamInfo.privacy = QSportClubTeamInfo.PRIVACY_OPEN; // default: open
                    }
                }
            }
            else {
                // Read-only header for a user with neither mode bit. The create footer is hidden,
                // the header uses the light colour, and the stars are drawn after layout.
                addLayoutListener();
                String name = (teamInfo.teamName.length() > 0) ? teamInfo.teamName : "";
                nameView.setText(name);
                nameView.setTextColor(getResources().getColor(R.color.main_page_light_blue));

                infoView.setText(teamInfo.getCaptainDisplayName());

                ViewGroup itmPage = (ViewGroup)rootView.findViewById(R.id.footer_layout);
                itmPage.setVisibility(View.GONE);

                memberCountView.setText(String.format(getString(R.string.fitness_pals_member_count_format), teamInfo.memberCount + 1));

                String typeDescription;
                if (teamInfo.privacy == QSportClubTeamInfo.PRIVACY_CLOSED) {
                    typeDescription = getString(R.string.own_aliens);
                    typeView.setText(typeDescription);
                } else if (teamInfo.privacy == QSportClubTeamInfo.PRIVACY_OPEN) {
                    typeDescription = getString(R.string.editserach_aiens);
                    typeView.setText(typeDescription);
                }
                typeView.setTextColor(getResources().getColor(R.color.main_page_light_blue));
            }

            networkAvailable = CommonUtils.isNetworkConnected(getActivity());
            // A detail load starts only for an existing team, outside owner mode, when online.
            if (!teamId.isEmpty()) {
                // load team info
                if (!isOwner && networkAvailable) {
                    loadTeamInfo();
                }
            }

            // When offline, the views are filled from the cached teamInfo once the first layout is
            // done and the pages can be looked up.
            if (!networkAvailable) {
                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        refreshViews();
                    }
                });
            }

            // The options menu, which holds the leave action, is shown only outside owner mode.
            this.setHasOptionsMenu(!isOwnerMode());
        }
        return rootView;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancels a team-detail load still in flight, so its callback does not touch views of a
        // destroyed layout.
        if (pendingRequest != null)
            pendingRequest.cancelTask(true);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem itm) {
        final int item_id = itm.getItemId();
        if (item_id == R.id.action_leave) {
            showLeaveMenu();
            return true;
        }
        return super.onOptionsItemSelected(itm);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        // The wait dialog is restored from the saved flag, and the views are refreshed from
        // teamInfo, before super.onResume is called.
        networkAvailable = CommonUtils.isNetworkConnected(getActivity());

        showWaitDialog(waitShowing);
        refreshViews();
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("editMode", editMode);
        outState.putString("teamID", teamId);
        outState.putString("m_tmpPicFile", tempPicFile);
        outState.putString("m_tmpCropFile", cropFile);
        outState.putInt("m_editType", editType);
        outState.putBoolean("m_showWait", waitShowing);
        outState.putString("m_logoURL", logoUrl);

        // takePicUri is saved only when it is set; onCreate restores it only when the saved string
        // is not empty.
        if (takePicUri != null) {
            outState.putString("m_takePicUri", takePicUri.toString());
        }
        if (teamLogo != null)
            outState.putParcelable("m_bmpTeamLogo", teamLogo);
        // Invites are saved as a count plus one string per entry under invite_0, invite_1 and so
        // on. onCreate reads them back with the same keys.
        if (inviteList != null) {
            outState.putInt("invite_list_count", inviteList.size());
            for (int i = 0; i < inviteList.size(); i ++ ) {
                FriendItem item = inviteList.get(i);
                outState.putString(String.format("invite_%d", i), item.toString());
            }
        }
        if (teamInfo != null) {
            outState.putString("m_teamInfo", teamInfo.toJsonString());

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Reads the DATA column of the first row that uri returns from the content resolver. Any
     * exception, including from an empty or null result, passes to the caller, and the camera path
     * then falls back to a temp file.
     */
    public String getImagePath(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] projection = new String[]{MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
