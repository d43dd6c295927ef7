/*
 * Shows and edits the signed-in fitness pals profile: avatar, name, sharing flags, competition
 * metric, account binding, logout and account deletion. Account commands (profile update, picture
 * upload, logout, deletion) run in a PalsAccountDialog child dialog, and their outcome returns to
 * onCommandResult, which updates the stored FitnessPalsSettings and the views. Edits from input,
 * choice and password dialogs all end in showProfileUpdateDialog. A new avatar goes from camera or
 * gallery to the external crop activity and then to a resized JPEG upload, with the temp file
 * paths kept in fields and in saved state across those activities. Commands raised while the
 * fragment is not resumed are parked in pendingRequestId and pendingArgs and shown by onResume.
 */
package com.pelvador.ilife.ui.pals;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.ThirdPartyApp;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilib.net.v2.NetUtils;
import com.pelvador.ilib.net.v2.ByteXor.Gender;
import com.pelvador.ilib.share.sns.SnsManager;
import com.pelvador.ilib.share.sns.SnsType;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.ChoiceDialogFragment;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.InputDialog;
import com.pelvador.ilife.ui.workout.WorkoutFormatter;
import com.pelvador.ilife.util.DisplayUtils;
import com.pelvador.ilife.widget.MessageDialog;

import app.log.Logger;

import java.io.File;
import java.util.List;

public class PalsProfileFragment extends Fragment implements PalsAccountDialog.CommandResultListener, MessageDialog.MessageDialogListener, ChoiceDialogFragment.SelectionCallback, InputDialog.InputDialogHost, PasswordDialogFragment.PasswordDialogListener {
    private static final String TAG = PalsProfileFragment.class.getSimpleName();
    /**
     * Bundle keys under which onSaveInstanceState stores the two temp image paths and the parked
     * request, so they survive the fragment being recreated while the camera, gallery or crop
     * activity is in front.
     */
    private static final String M_TMP_PIC_FILE = "m_tmpPicFile";
    private static final String M_TMP_CROP_FILE = "m_tmpCropFile";
    private static final String M_WAIT_REQ_ID = "m_waitReqId";
    private static final String M_WAIT_REQ_DATA_AR = "m_waitReqDataAry";
    /**
     * Fragment tags; each show method first looks its tag up in the child fragment manager and
     * does nothing if a dialog with that tag is already there, so repeated taps open only one
     * copy.
     */
    private static final String EDIT_NAME = "EDIT_NAME";
    private static final String OPTION_MENU = "OPTION_MENU";
    private static final String ASK_PERMISSION = "ASK_PERMISSION";
    /**
     * Request codes for startActivityForResult; onActivityResult branches on these three to chain
     * capture or pick into crop, and crop into upload.
     */
    private static final int TAKE_CAMERA = 302;
    private static final int PICK_IMAGE = 303;
    private static final int CROP_FROM_IMAGE = 304;
    /**
     * Permission request codes matched in onRequestPermissionsResult to resume the camera or
     * gallery step once access is granted.
     */
    private static final int REQUEST_SETTINGS_EXTERNAL_STORAGE = 107;
    private static final int REQUEST_SETTINGS_CAMERA = 110;


    /**
     * Snapshot of stored settings; several handlers reload it with FitnessPalsSettings.load before
     * reading it, so between reloads it can trail what was saved elsewhere.
     */
    private FitnessPalsSettings profile;
    private View rootView;
    private ImageView avatarView;
    private TextView nameView;
    private Button friendsButton, removeFriendButton, helpButton;
    private Button option2Button, stepsButton, distanceButton, caloriesButton;
    private Button option16Button, option4Button, option8Button;
    private Button thirdPartyButton;
    private Button photoButton;
    private Button secondaryButton, passwordButton;

    private CheckBox option2Box, stepsBox, distanceBox, caloriesBox;
    private CheckBox option16Box, option4Box, option8Box;
    private TextView detailView;
    private TextView linkView, statsView;
    private View sectionView;
    /**
     * Paths of the captured photo and of the crop output; empty means no file has been made yet,
     * and onActivityResult deletes non-empty ones when an external activity ends without
     * RESULT_OK.
     */
    private String tmpPicFile = "";
    private String tmpCropFile = "";
    /**
     * True between onResume and onPause; showFitnessPalsRequest uses it to decide whether a dialog
     * may be shown now or must wait.
     */
    private boolean resumed;
    /**
     * A request parked while not resumed and replayed by onResume; only one is kept, so a second
     * parked request replaces the first.
     */
    private int pendingRequestId = -1;
    private String[] pendingArgs;

    // on touch down, reset the touch state of every other control
    private OnTouchListener touchListener = new OnTouchListener() {
        // Attached to each listed control so that pressing one clears the pressed feedback left on
        // the others; ids missing from the inflated layout come back null and are skipped.
        public boolean onTouch(View view, MotionEvent event) {
            int[] resIds = new int[] {
                    R.id.btnFriendList, R.id.btnRemoveFriend, R.id.btnThirdPartySettings,
                    R.id.btnOption16, R.id.chkOption16, R.id.btnOption4, R.id.chkOption4,
                    R.id.card_steps, R.id.card_distance, R.id.card_calories,
                    R.id.checkbox_steps, R.id.checkbox_distance, R.id.checkbox_calories,
                    R.id.btnOption8, R.id.chkOption8, R.id.btnOption2, R.id.chkOption2,
                    R.id.btnBackup, R.id.btnChangePassword, R.id.layout_backup,
                    R.id.btnLogout, R.id.btnHelp, R.id.userIcon, R.id.txtName,
            };

            // Masking strips the pointer-index bits from the action so that only the action type
            // is compared.
            int actionMasked = (event.getAction() & MotionEvent.ACTION_MASK);
            if(actionMasked == MotionEvent.ACTION_DOWN) {
                for(int id : resIds) {
                    View et = rootView.findViewById(id);
                    if((et != view) && (et != null)) {
                        DisplayUtils.clearTouchFeedback(et);
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the view still gets its normal press
            // and click handling.
            return false;
        }
    };

    /**
     * Sends an account update that keeps nickname, status text and URL as stored and falls back to
     * the device country code when no region is saved. Callers pass an empty string,
     * Gender.UNKNOWN or -1 for each field they do not change, and onCommandResult leaves those
     * fields untouched.
     */
    private void saveProfile(String fullname, Gender gender, String password, int privacy) {
        showProfileUpdateDialog(fullname, gender, password, privacy, profile.nickname, profile.whatsUp, profile.personalUrl,
                profile.region.isEmpty() ? NetUtils.getDeviceCountryCode(getContext()) : profile.region);
    }

    /**
     * Packs the eight fields, in this fixed order, into the string array handed to
     * PalsAccountDialog with CMD_UPDATE_PROFILE. The password is Base64-encoded here, and
     * onCommandResult later reads entries 0 to 3 of the result as name, gender code, password and
     * privacy.
     */
    private void showProfileUpdateDialog(String fullname, Gender gender, String password, int privacy, String nickname, String whatsUp, String personalUrl, String region) {
        String[] dataArray = new String[] {
                fullname,
                String.valueOf(gender),
                DeviceUtils.encodeBase64(password),
                String.valueOf(privacy),
                nickname,
                whatsUp,
                personalUrl,
                region
        };
        FragmentManager fm = getChildFragmentManager();
        Fragment prev = fm.findFragmentByTag("DIALOG_UPDATE_PROFILE");
        // The request is skipped while an update dialog is still showing, so a second change made
        // meanwhile is dropped rather than queued.
        if (prev == null) {
            DialogFragment dialog = PalsAccountDialog.newInstance(PalsAccountDialog.CMD_UPDATE_PROFILE, dataArray);
            dialog.show(fm, "DIALOG_UPDATE_PROFILE");
        }
    }

    /**
     * Starts the camera so it writes its photo into a new temp file. The result comes back to
     * onActivityResult under TAKE_CAMERA, which reads the same path from tmpPicFile.
     */
    private void launchCamera() {
        try {
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            // The third argument is true only below Android M, the same condition that selects a
            // plain file Uri over a FileProvider Uri below.
            tmpPicFile = PalsHelper.getTempFile(getActivity(), "png", Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
            File tmpPic = new File(tmpPicFile);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpPic));
            }
            else {
                // From Android M a content Uri from the app's FileProvider is used. Each activity
                // that can handle the capture intent is granted write access to it, because the
                // camera app is another package and needs that grant to write through the Uri.
                Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.pelvador.ilife.provider", tmpPic);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for(ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getActivity().grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
            startActivityForResult(cameraIntent, TAKE_CAMERA);
        }
        catch (Exception e) {
            // Any failure, including having no camera activity, ends in this toast and leaves
            // tmpPicFile pointing at the unused temp path.
            Toast.makeText(getActivity(), getString(R.string.msg_pix_to_char_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reached only from the password button, which gets a click handler only for account type 1;
     * the entered value returns through onPasswordEntered.
     */
    private void showEditPasswordDialog() {
        FragmentManager fm = getChildFragmentManager();
        Fragment prev = fm.findFragmentByTag("EDIT_PWD");
        if (prev == null) {
            DialogFragment dialog = PasswordDialogFragment.newInstance();
            dialog.show(fm, "EDIT_PWD");
            dialog.setCancelable(true);
        }
    }

    /**
     * Builds the avatar menu from two parallel resource arrays, pairing label i with icon i. It
     * shows the menu with request id 0, which onSelectionItemChosen reads as index 0 for camera
     * and index 1 for gallery.
     */
    private void showOptionMenu() {
        String[] labels = getResources().getStringArray(R.array.pa_avatar_menu);
        TypedArray ta = getResources().obtainTypedArray(R.array.pa_avatar_menu_icon);
        int[] icons = new int[ta.length()];
        for(int i = 0; i < ta.length(); ++i) {
            // An entry that is not a resource reference yields 0, the default given to
            // getResourceId.
            icons[i] = ta.getResourceId(i, 0);
        }
        FragmentManager fm = getChildFragmentManager();
        Fragment prev = fm.findFragmentByTag(OPTION_MENU);
        if (prev == null) {
            DialogFragment dialog = ChoiceDialogFragment.newInstance(0, null, labels, icons, false);
            dialog.show(fm, OPTION_MENU);
        }
    }

    public PalsProfileFragment() {
    }

    /**
     * Attaches an empty argument Bundle; the fragment reads all its data from stored settings.
     */
    public static PalsProfileFragment newInstance() {
        PalsProfileFragment f = new PalsProfileFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    /**
     * Decodes the image at 256 by 256 bounds, shows it, and saves it as the sticker file for the
     * current user id, which onCreateView later loads through PalsHelper.loadStickerBitmap. A
     * failed decode shows a toast and keeps the old avatar.
     */
    private void setAvatarFromPath(String path) {
        int bmWidth = 256;
        int bmHeight = 256;
        Bitmap bm = DeviceUtils.decodeSampledBitmap(path, bmWidth, bmHeight);
        if(bm != null) {
            avatarView.setImageBitmap(bm);

            FitnessPalsSettings fit = FitnessPalsSettings.load(getActivity());
            PalsHelper.saveStickerFile(getActivity(), bm, fit.userId, false);
        }
        else {
            Toast.makeText(getActivity(), "Failed to create photo sticker", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the account command dialog now when resumed, otherwise parks the command for onResume.
     * Activity results are delivered before onResume, so the crop upload usually takes the parking
     * path.
     */
    private void showFitnessPalsRequest(int reqId, String[] dataAry) {
        if(resumed) {
            FragmentManager fm = getChildFragmentManager();
            Fragment prev = fm.findFragmentByTag("DIALOG_FITNESS_PALS_REQUEST");
            if (prev == null) {
                DialogFragment dialog = PalsAccountDialog.newInstance(reqId, dataAry);
                dialog.show(fm, "DIALOG_FITNESS_PALS_REQUEST");
            }
        }
        else {
            pendingRequestId = reqId;
            pendingArgs = dataAry;
        }
    }

    /**
     * Shows a message dialog whose OK reaches onConfirm with reqId. A one-button dialog is made
     * non-cancelable, so back or an outside tap cannot close it and OK is the only way out.
     */
    private void showMessageDialog(int reqId, int iconResId, String message, boolean twoButton) {
        FragmentManager fm = getChildFragmentManager();
        Fragment prev = fm.findFragmentByTag("DIALOG_MSG");
        if (prev == null) {
            DialogFragment dialog = MessageDialog.newInstance(reqId, iconResId,
                    getString(R.string.ga_session_fitness_pals),
                    message,
                    getString(android.R.string.ok), twoButton ? getString(android.R.string.cancel) : null);
            dialog.setCancelable(twoButton);
            dialog.show(fm, "DIALOG_MSG");
        }
    }

    /**
     * Asks an external crop activity for a square crop of srcUri, written to a new temp file
     * stored in tmpCropFile; the result returns under CROP_FROM_IMAGE. The crop action is not part
     * of the public SDK, so a device may have no handler; the exception is then caught and the
     * flow ends here.
     */
    private void cropImage(Uri srcUri) {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(srcUri, "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        cropIntent.putExtra("return-data", false);
        tmpCropFile = PalsHelper.getTempFile(getActivity(), "png", Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
        File tmpFile = new File(tmpCropFile);
        Uri outUri;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            outUri = Uri.fromFile(tmpFile);
        }
        else {
            outUri = FileProvider.getUriForFile(getActivity(), "com.pelvador.ilife.provider", tmpFile);
            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Each activity that can handle the crop intent is granted read and write access to
            // the output Uri before launch.
            List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(cropIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for(ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getActivity().grantUriPermission(packageName, outUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        // EXTRA_OUTPUT tells the crop activity where to write, since return-data is false and no
        // bitmap comes back in the result intent.
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        try {
            startActivityForResult(cropIntent, CROP_FROM_IMAGE);
        }
        catch(Exception e) {
            // no crop activity available
        }
    }

    /**
     * Opens an image picker; the chosen Uri comes back under PICK_IMAGE and is passed on to
     * cropImage.
     */
    private void pickImage() {
        try {
            Intent pickIntent = new Intent(Intent.ACTION_PICK);
            pickIntent.setType("image/*");
            startActivityForResult(pickIntent, PICK_IMAGE);
        }
        catch (Exception e) {
            Toast.makeText(getActivity(), getString(R.string.msg_pix_to_char_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves key as the competition metric. When it differs from the stored one, both fitness
     * anchors are reset and the leaderboard store is saved before the settings. The three metric
     * boxes are then set so that only the one matching key is checked. Re-selecting the current
     * metric only saves the settings again.
     */
    private void selectMetric(String key) {
        profile = FitnessPalsSettings.load(getActivity());
        if(!profile.competitionType.equals(key)) {
            profile.competitionType = key;
            FitnessPalsSettings.FitnessAnchor.reset(getActivity(), 1);
            FitnessPalsSettings.FitnessAnchor.reset(getActivity(), 2);
            LeaderboardStore.saveAll(getActivity());
        }
        FitnessPalsSettings.saveSettings(getActivity(), profile);

        stepsBox.setChecked(key.equals("steps"));
        distanceBox.setChecked(key.equals("distance"));
        caloriesBox.setChecked(key.equals("calories"));
    }

    /**
     * Flips one bit of the sharing mask and sends the new mask to the server; the return value is
     * the requested state, not a confirmed one. Example: with mask 6 and flag 4, 6 & 4 is 4, so
     * the bit is cleared, giving 2, and false is returned. With flag 16, 6 & 16 is 0, so the mask
     * becomes 22 and true is returned.
     */
    private boolean toggleFlag(int flag) {
        profile = FitnessPalsSettings.load(getActivity());
        int privacy = profile.sharingPermission;
        boolean newState;
        if((privacy & flag) != flag) {
            privacy = privacy | flag;
            newState = true;
        }
        else {
            privacy = privacy & ~flag;
            newState = false;
        }

        saveProfile("", Gender.UNKNOWN, "", privacy);
        return newState;
    }

    /**
     * Sets the four sharing checkboxes from the mask, one bit each: 2, 16, 4 and 8.
     */
    private void syncCheckBoxes(int privacy) {
        option2Box.setChecked((privacy & 2) == 2);
        option16Box.setChecked((privacy & 16) == 16);
        option4Box.setChecked((privacy & 4) == 4);
        option8Box.setChecked((privacy & 8) == 8);
    }

    // ChoiceDialogFragment.SelectionCallback
    @Override
    public void onSelectionCancelled(int requestId, String extra) {

    }

    @Override
    public void onSelectionItemChosen(int requestId, int index, String extra) {
        // Request id 0 comes from the avatar menu and 1 from the region list.
        if(requestId == 0) {
            if(0 == index) {
                // From Android M the camera permission is checked first. Without it, the request
                // goes through the host activity with REQUEST_SETTINGS_CAMERA, and launchCamera
                // waits for onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PermissionChecker.PERMISSION_GRANTED) {
                        getActivity().requestPermissions(new String[]{Manifest.permission.CAMERA},
                                REQUEST_SETTINGS_CAMERA);
                    }
                    else
                        launchCamera();
                }
                else
                    launchCamera();
            }
            else if(1 == index) {
                // Same gate as the camera branch, checking external storage read access before
                // pickImage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED) {
                        getActivity().requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                REQUEST_SETTINGS_EXTERNAL_STORAGE);
                    }
                    else
                        pickImage();
                }
                else
                    pickImage();
            }
        }
        else if(requestId == 1) {
            // The chosen index is used directly as a position in the region code array, so the
            // choices behind request id 1 map to codes by position.
            String[] regionAry = getResources().getStringArray(R.array.pa_global_regions);
            String regionCode = regionAry[index];
            // A region change is sent only when the region actually differs; name, gender,
            // password and privacy go as empty values and stay unchanged.
            if(!profile.region.equals(regionCode)) {
                showProfileUpdateDialog("", Gender.UNKNOWN, "", -1, profile.nickname, profile.whatsUp, profile.personalUrl, regionCode);
            }
        }
    }

    // MessageDialog.MessageDialogListener
    @Override
    public void onConfirm(int requestId) {
        // Id 1 is the one-button notice shown after a successful third-party bind. Confirming it
        // logs out locally, drops the access token and closes the activity.
        if(requestId == 1) {
            FitnessPalsSettings.logout(getActivity(), true);
            NetAccessToken.save(null);
            getActivity().finish();
        }
        else if(requestId == 2) {
            // Id 2 is the warning from the help button. Confirming it asks the server to delete
            // the account, and the result comes back through onCommandResult.
            showFitnessPalsRequest(PalsAccountDialog.CMD_DELETE_ACCOUNT, null);
        }
    }

    @Override
    public void onCancel2(int requestId) {

    }

    // PalsAccountDialog.CommandResultListener
    @Override
    public void onCommandResult(int commandId, int resultCode, Object resultData) {
        // Logout and deletion share the tail below that cancels the notification, clears the token
        // and finishes the activity. Success adds the steps here: a Google or Facebook sign-out
        // for account types 3 and 2, clearing the stored terms agreement and resetting the last
        // active club flag.
        if(commandId == PalsAccountDialog.CMD_LOGOUT || commandId == PalsAccountDialog.CMD_DELETE_ACCOUNT) {
            if(resultCode == PalsAccountDialog.RESULT_SUCCESS) {
                SnsType snsType;
                if(profile.accountType == 3) {
                    snsType = SnsType.GOOGLE;
                    SnsManager.get(snsType).getSession().logout(getActivity());
                }
                else if(profile.accountType == 2) {
                    snsType = SnsType.FACEBOOK;
                    SnsManager.get(snsType).getSession().logout(getActivity());
                }

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                // commit writes synchronously, so the flag is stored before the activity finishes.
                preferences.edit().putBoolean("MA_AGREE_TERM_OF_USED", false).commit();

                PalsHelper.saveLastActiveQsportClub(getActivity(), false);
            }
            else if(commandId != PalsAccountDialog.CMD_DELETE_ACCOUNT || resultCode == PalsAccountDialog.RESULT_NO_NETWORK) {
                return;
            }
            PalsHelper.cancelNotification(getActivity());
            NetAccessToken.save(null);
            getActivity().finish();
        }
        else if(commandId == PalsAccountDialog.CMD_UPDATE_PROFILE) {
            // Settings are reloaded so that fields not touched by this update keep their saved
            // values, and so that the failure branch can restore the checkboxes from what is
            // really stored.
            FitnessPalsSettings latest = FitnessPalsSettings.load(getActivity());
            profile = latest;
            if(resultCode == PalsAccountDialog.RESULT_SUCCESS) {
                // Only the first four entries are read. An empty name, Gender.UNKNOWN, an empty
                // password or privacy -1 means that field was not part of this update and stays as
                // stored.
                String[] updateData = (String[]) resultData;
                String fullname = updateData[0];
                Gender gender = Gender.fromCode(updateData[1]);
                String password = updateData[2];
                int privacy = Integer.valueOf(updateData[3]);

                if(!TextUtils.isEmpty(fullname)) {
                    nameView.setText(fullname);
                    profile.userName = fullname;
                }
                if(gender != Gender.UNKNOWN) profile.gender = PalsHelper.toGenderCode(gender);
                if(!TextUtils.isEmpty(password)) {
                    profile.password = password;
                    // For account type 4, a Base64-decoded copy is also kept in quickPwd, which
                    // the detail line shows.
                    if(profile.accountType == 4) profile.quickPwd = DeviceUtils.decodeBase64(password);
                }
                if(privacy != -1) {
                    profile.sharingPermission = privacy;
                    syncCheckBoxes(privacy);
                }

                // The type 4 detail line is refreshed here because quickPwd may have just changed.
                if(profile.accountType == 4) {
                    String pwd = String.format("%s %s", getString(R.string.caption_quick_pwd), profile.quickPwd);
                    detailView.setText(pwd);
                }
                FitnessPalsSettings.saveSettings(getActivity(), profile);

                // Copies the new name and the stored nickname into the cached team details for
                // this user id.
                TeamInfoCache.updateTeamDetails(getActivity(), profile.userId, profile.userName, profile.nickname);
                Toast.makeText(getActivity(), getString(R.string.msg_update_success), Toast.LENGTH_SHORT).show();
            }
            else {
                // On failure the checkboxes go back to the stored mask, undoing the state a toggle
                // already showed.
                syncCheckBoxes(latest.sharingPermission);
            }
        }
        else if(commandId == PalsAccountDialog.CMD_UPDATE_PICTURE) {
            // On success the cropped file becomes the avatar and saved sticker, and the picture
            // URL from the first result entry is stored. Both temp files are deleted after this
            // whatever the result, so setAvatarFromPath must read tmpCropFile before that.
            if(resultCode == PalsAccountDialog.RESULT_SUCCESS) {
                setAvatarFromPath(tmpCropFile);
                Toast.makeText(getActivity(), getString(R.string.msg_update_success), Toast.LENGTH_SHORT).show();

                String[] args = (String[]) resultData;
                FitnessPalsSettings s = FitnessPalsSettings.load(getContext());
                s.picUrl = args[0];
                FitnessPalsSettings.saveSettings(getContext(), s);
            }

            try {
                File f = new File(tmpPicFile);
                if(f.exists()) f.delete();
            }
            catch(Exception e) {

            }

            try {
                File f = new File(tmpCropFile);
                if(f.exists()) f.delete();
            }
            catch(Exception e) {

            }
        }
        else if(commandId == PalsAccountDialog.CMD_THIRD_PARTY_BIND) {
            // After a bind the account is stored as type 1 with the email from the first result
            // entry. A one-button notice with id 1 follows, and confirming it in onConfirm logs
            // out and closes the activity.
            if(resultCode == PalsAccountDialog.RESULT_SUCCESS) {
                String message = getString(R.string.msg_quick_pwd_updated);

                String[] data = (String[]) resultData;
                FitnessPalsSettings s = FitnessPalsSettings.load(getActivity());
                s.accountType = 1;
                s.email = data[0];
                FitnessPalsSettings.saveSettings(getActivity(), s);

                showMessageDialog(1, R.drawable.ic_info_outline_black_36dp, message, false);
            }
        }
    }

    // InputDialog.InputDialogHost
    @Override
    public void onInputConfirmed(int requestId, String text) {
        // Id 0 is the full name and ids 3, 4 and 5 replace nickname, whatsUp and personalUrl. Each
        // sends an update only when the text differs from the stored value, keeps the other
        // strings, and uses the device country code when no region is saved. Id 1 only changes the
        // shown link text, and not for account type 1.
        if(requestId == 0) {
            if(!profile.userName.equals(text)) {
                saveProfile(text, Gender.UNKNOWN, "", -1);
            }
        }
        else if(requestId == 3) {
            if(!profile.nickname.equals(text)) {
                showProfileUpdateDialog("", Gender.UNKNOWN, "", -1, text, profile.whatsUp, profile.personalUrl,
                        profile.region.isEmpty() ? NetUtils.getDeviceCountryCode(getContext()) : profile.region);
            }
        }
        else if(requestId == 4) {
            if(!profile.whatsUp.equals(text)) {
                showProfileUpdateDialog("", Gender.UNKNOWN, "", -1, profile.nickname, text, profile.personalUrl,
                        profile.region.isEmpty() ? NetUtils.getDeviceCountryCode(getContext()) : profile.region);
            }
        }
        else if(requestId == 5) {
            if(!profile.personalUrl.equals(text)) {
                showProfileUpdateDialog("", Gender.UNKNOWN, "", -1, profile.nickname, profile.whatsUp, text,
                        profile.region.isEmpty() ? NetUtils.getDeviceCountryCode(getContext()) : profile.region);
            }
        }
        else if(requestId == 1) {
            if(profile.accountType != 1) {
                linkView.setText(text);
            }
        }
        else if(requestId == 2) {
            // A password change is sent only for account types 1 and 4.
            if(profile.accountType == 1 || profile.accountType == 4) {
                saveProfile("", Gender.UNKNOWN, text, -1);
            }
        }
    }

    @Override
    public void onInputCancelled(int requestId) {

    }

    @Override
    public void onPasswordDialogCancelled() {

    }

    @Override
    public void onPasswordEntered(String password) {
        // Same rule as input request 2: only account types 1 and 4 send the new password, which
        // showProfileUpdateDialog Base64-encodes.
        if(profile.accountType == 1 || profile.accountType == 4) {
            saveProfile("", Gender.UNKNOWN, password, -1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // TAKE_CAMERA and PICK_IMAGE both hand an image Uri to cropImage and return, while
        // CROP_FROM_IMAGE turns the crop output into the upload request. Any result other than
        // RESULT_OK deletes whichever temp files exist. Codes 301 and 307 from the friend screens
        // have no branch here, so an OK result for them only reaches super.
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == TAKE_CAMERA) {
                // The Uri is rebuilt from tmpPicFile, which onCreate restores if the fragment was
                // recreated while the camera was open. The result intent is not read, because
                // EXTRA_OUTPUT fixed where the photo went.
                File tmpPic = new File(tmpPicFile);
                Uri picUri;
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    picUri = Uri.fromFile(tmpPic);
                }
                else {
                    picUri = FileProvider.getUriForFile(getActivity(), "com.pelvador.ilife.provider", tmpPic);
                }
                try {
                    cropImage(picUri);
                    return;
                }
                catch (Exception e) {
                    Toast.makeText(getActivity(), "Failed to create photo sticker.\n" + e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
            else if(requestCode == CROP_FROM_IMAGE) {
                // The crop output is decoded through decodeSampledBitmapWithRotation at 256 by 256
                // bounds. The file is then deleted and the bitmap written back to the same path as
                // JPEG, so the upload sends the reduced copy.
                Bitmap bitmap = DeviceUtils.decodeSampledBitmapWithRotation(tmpCropFile, 256, 256);
                File tmp = new File(tmpCropFile);
                if(tmp.exists()) {
                    tmp.delete();
                }
                DeviceUtils.saveBitmapAsJpeg(tmpCropFile, bitmap);
                String[] dataAry = new String[] { tmpCropFile };
                // The upload goes through showFitnessPalsRequest because this callback runs before
                // onResume; it is parked and shown once the fragment resumes.
                showFitnessPalsRequest(PalsAccountDialog.CMD_UPDATE_PICTURE, dataAry);
                return;
            }
            else if(requestCode == PICK_IMAGE) {
                if(intent != null && intent.getData() != null) {
                    Uri selectedImage = intent.getData();

                    // Looks up a file path in the MediaStore DATA column. If the column, row or
                    // value is missing, picturePath stays null and the picker's own Uri is cropped
                    // as it is.
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    String picturePath = null;
                    if(cursor != null) {
                        try {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            if(cursor.moveToFirst() && columnIndex >= 0) {
                                picturePath = cursor.getString(columnIndex);
                            }
                        }
                        finally {
                            cursor.close();
                        }
                    }

                    // With a path, the Uri is rebuilt as a file Uri below Android M or as a
                    // FileProvider Uri from M on, the same kinds used for the camera photo.
                    if(!TextUtils.isEmpty(picturePath)) {
                        File file = new File(picturePath);
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            selectedImage = Uri.fromFile(file);
                        }
                        else {
                            selectedImage = FileProvider.getUriForFile(getActivity(), "com.pelvador.ilife.provider", file);
                        }
                    }
                    try {
                        cropImage(selectedImage);
                        return;
                    }
                    catch (Exception e) {
                        Toast.makeText(getActivity(), String.format("%s", getActivity().getString(R.string.msg_pix_to_char_error))
                                + "(" + e.toString() + ")", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        else {
            // A cancelled or failed capture, pick or crop removes the temp files so that abandoned
            // images are not left on disk.
            if(!tmpPicFile.isEmpty()) {
                try {
                    File f = new File(tmpPicFile);
                    if(f.exists()) f.delete();
                }
                catch(Exception e) {

                }
            }

            if(!tmpCropFile.isEmpty()) {
                try {
                    File f = new File(tmpCropFile);
                    if(f.exists()) f.delete();
                }
                catch(Exception e) {

                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the temp paths and the parked request saved in onSaveInstanceState, which
        // matters when the fragment was recreated while an external activity was in front.
        if(savedInstanceState != null) {
            tmpPicFile = savedInstanceState.getString(M_TMP_PIC_FILE);
            tmpCropFile = savedInstanceState.getString(M_TMP_CROP_FILE);
            pendingRequestId = savedInstanceState.getInt(M_WAIT_REQ_ID);
            pendingArgs = savedInstanceState.getStringArray(M_WAIT_REQ_DATA_AR);
        }
    }

    @Override
    public android.view.animation.Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        android.view.animation.Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        // When the transaction names an animation resource but super supplies none, it is loaded
        // here; the attached listener does nothing on any event.
        if (anim == null && nextAnim != 0) {
            anim = android.view.animation.AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if(anim != null) {
                anim.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(android.view.animation.Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(android.view.animation.Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(android.view.animation.Animation animation) {

                    }
                });
            }
        }
        return anim;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Logger.trace(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        // Hides the Facebook login action the host menu may contain; findItem returns null when
        // the menu lacks it.
        MenuItem actionFBLogin = menu.findItem(R.id.action_fb_login);
        if(actionFBLogin != null) actionFBLogin.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Settings are loaded fresh each time the view is created, and every view below starts
        // from this snapshot.
        setHasOptionsMenu(true);
        profile = FitnessPalsSettings.load(getActivity());

        rootView = inflater.inflate(R.layout.frag_pals_settings_profile, container, false);
        // The root takes focus, and its key listener returns false, so every key event, back
        // included, is passed on unhandled.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });

        // This button sends CMD_LOGOUT with no confirmation step, and the result reaches
        // onCommandResult.
        photoButton = (Button) rootView.findViewById(R.id.btnLogout);
        photoButton.setOnTouchListener(touchListener);
        photoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showFitnessPalsRequest(PalsAccountDialog.CMD_LOGOUT, null);
            }
        });

        helpButton = (Button) rootView.findViewById(R.id.btnHelp);
        helpButton.setOnTouchListener(touchListener);
        helpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help button shows a two-button warning with id 2; only OK leads on to
                // account deletion through onConfirm.
                String message = getString(R.string.hint_fitness_pals_quit);
                showMessageDialog(2, R.drawable.ic_warning_black_36dp, message, true);
            }
        });

        // The quick-bind section is hidden when the third-party app list is empty; otherwise its
        // button opens the third-party settings screen. Only the list size is used here.
        List<?> tpps = ThirdPartyApp.loadList(getContext());
        if(!(tpps.size() > 0)) {
            ViewGroup container2 = (ViewGroup) rootView.findViewById(R.id.layout_quick_bind);
            if(container2 != null) container2.setVisibility(View.GONE);
        }
        else {
            thirdPartyButton = (Button) rootView.findViewById(R.id.btnThirdPartySettings);
            thirdPartyButton.setOnTouchListener(touchListener);
            thirdPartyButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ThirdPartySettingsActivity.class);
                    Bundle args = new Bundle();
                    intent.putExtras(args);
                    getActivity().startActivity(intent);
                }
            });
        }

        avatarView = (ImageView) rootView.findViewById(R.id.userIcon);
        avatarView.setOnTouchListener(touchListener);
        avatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionMenu();
            }
        });
        // The avatar comes from the saved sticker for this user id, with the stored gender passed
        // to PalsHelper as well.
        Bitmap bitmap = PalsHelper.loadStickerBitmap(getActivity(), profile.userId, profile.gender);
        avatarView.setImageBitmap(bitmap);

        nameView = (TextView) rootView.findViewById(R.id.txtName);
        nameView.setOnTouchListener(touchListener);
        nameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings are reloaded so the edit dialog starts from the latest stored name; the
                // text returns to onInputConfirmed with request id 0.
                FitnessPalsSettings fit = FitnessPalsSettings.load(getActivity());
                FragmentManager fm = getChildFragmentManager();
                Fragment frag = fm.findFragmentByTag(EDIT_NAME);
                if(null == frag) {
                    DialogFragment dialog = InputDialog.newInstanceEmptyOkTitle(0, InputType.TYPE_CLASS_TEXT, getString(R.string.label_full_name), fit.userName, 64, 1, true);
                    dialog.show(fm, EDIT_NAME);
                    dialog.setCancelable(true);
                }
            }
        });
        WatchSettings s = WatchSettings.getInstance(getActivity());

        // An empty stored name falls back to the nickname from PalsHelper.
        String name = TextUtils.isEmpty(profile.userName) ? PalsHelper.getNickname(getActivity()) : profile.userName;
        nameView.setText(name);
        TextView idView = (TextView) rootView.findViewById(R.id.txtIdNumber);
        idView.setText(String.format("ID: %s", profile.userId));

        friendsButton = (Button) rootView.findViewById(R.id.btnFriendList);
        friendsButton.setOnTouchListener(touchListener);
        friendsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FriendManagementActivity.class);
                Bundle args = new Bundle();
                intent.putExtras(args);
                startActivityForResult(intent, 301);
            }
        });
        removeFriendButton = (Button) rootView.findViewById(R.id.btnRemoveFriend);
        removeFriendButton.setOnTouchListener(touchListener);
        removeFriendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RemoveFriendActivity.class);
                Bundle args = new Bundle();
                intent.putExtras(args);

                startActivityForResult(intent, 307);
            }
        });

        option2Button = (Button) rootView.findViewById(R.id.btnOption2);
        option2Button.setOnTouchListener(touchListener);
        option2Button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each sharing option has a row button and a checkbox. The button has to set the
                // box from toggleFlag's result, but a checkbox click does not, because a CheckBox
                // has already flipped itself before onClick runs.
                boolean newState = toggleFlag(2);
                option2Box.setChecked(newState);
            }
        });
        option2Box = (CheckBox) rootView.findViewById(R.id.chkOption2);
        option2Box.setOnTouchListener(touchListener);
        option2Box.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlag(2);
            }
        });
        // Initial states come from the stored mask through hasPermission, one flag per box.
        option2Box.setChecked(profile.hasPermission(2));

        stepsButton = (Button) rootView.findViewById(R.id.card_steps);
        stepsButton.setOnTouchListener(touchListener);
        stepsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMetric("steps");
            }
        });
        stepsBox = (CheckBox) rootView.findViewById(R.id.checkbox_steps);
        stepsBox.setOnTouchListener(touchListener);
        stepsBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking an already checked metric box unchecks it by itself first; selectMetric
                // then checks it again, so one metric always stays shown as selected.
                selectMetric("steps");
            }
        });
        stepsBox.setChecked(profile.competitionType.equals("steps"));

        distanceButton = (Button) rootView.findViewById(R.id.card_distance);
        distanceButton.setOnTouchListener(touchListener);
        distanceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMetric("distance");
            }
        });
        distanceBox = (CheckBox) rootView.findViewById(R.id.checkbox_distance);
        distanceBox.setOnTouchListener(touchListener);
        distanceBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMetric("distance");
            }
        });
        distanceBox.setChecked(profile.competitionType.equals("distance"));

        caloriesButton = (Button) rootView.findViewById(R.id.card_calories);
        caloriesButton.setOnTouchListener(touchListener);
        caloriesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMetric("calories");
            }
        });
        caloriesBox = (CheckBox) rootView.findViewById(R.id.checkbox_calories);
        caloriesBox.setOnTouchListener(touchListener);
        caloriesBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMetric("calories");
            }
        });
        caloriesBox.setChecked(profile.competitionType.equals("calories"));

        option16Button = (Button) rootView.findViewById(R.id.btnOption16);
        option16Button.setOnTouchListener(touchListener);
        option16Button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newState = toggleFlag(16);
                option16Box.setChecked(newState);
            }
        });
        option16Box = (CheckBox) rootView.findViewById(R.id.chkOption16);
        option16Box.setOnTouchListener(touchListener);
        option16Box.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlag(16);
            }
        });
        option16Box.setChecked(profile.hasPermission(16));

        option4Button = (Button) rootView.findViewById(R.id.btnOption4);
        option4Button.setOnTouchListener(touchListener);
        option4Button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newState = toggleFlag(4);
                option4Box.setChecked(newState);
            }
        });
        option4Box = (CheckBox) rootView.findViewById(R.id.chkOption4);
        option4Box.setOnTouchListener(touchListener);
        option4Box.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlag(4);
            }
        });
        option4Box.setChecked(profile.hasPermission(4));

        option8Button = (Button) rootView.findViewById(R.id.btnOption8);
        option8Button.setOnTouchListener(touchListener);
        option8Button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newState = toggleFlag(8);
                option8Box.setChecked(newState);
            }
        });
        option8Box = (CheckBox) rootView.findViewById(R.id.chkOption8);
        option8Box.setOnTouchListener(touchListener);
        option8Box.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlag(8);
            }
        });
        option8Box.setChecked(profile.hasPermission(8));

        // Account types 1 and 4 show the email line and hide the social login section. Type 1 gets
        // a working password button, while type 4 has it disabled and shows the quick password in
        // the detail line. Every other type shows the social block, with the Google icon for type
        // 3 and the Facebook icon for type 2.
        int accountType = profile.accountType;
        if(accountType == 1) {
            secondaryButton = (Button) rootView.findViewById(R.id.btnBackup);
            linkView = (TextView) rootView.findViewById(R.id.txtProfileLink);
            passwordButton = (Button) rootView.findViewById(R.id.btnChangePassword);
            passwordButton.setOnTouchListener(touchListener);
            passwordButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditPasswordDialog();
                }
            });
            detailView = (TextView) rootView.findViewById(R.id.txtWakeMeUpDetail);
            ViewGroup accountSection = (ViewGroup) rootView.findViewById(R.id.layout_login_account);
            accountSection.setVisibility(View.GONE);
            linkView.setText(profile.email);
        }
        else if(accountType == 4) {
            secondaryButton = (Button) rootView.findViewById(R.id.btnBackup);
            linkView = (TextView) rootView.findViewById(R.id.txtProfileLink);
            TextView passwordLabelView = (TextView) rootView.findViewById(R.id.txtPwdTitle);
            String passwordLabel = getString(R.string.label_quick_pwd);
            // full-width colon for the Chinese locales
            if(passwordLabel.equalsIgnoreCase("rTW") || passwordLabel.equalsIgnoreCase("rCN")) {
                passwordLabelView.setText(String.format("%s：", getString(R.string.label_old_pwd)));
            }
            else {
                passwordLabelView.setText(String.format("%s:", getString(R.string.label_old_pwd)));
            }
            passwordButton = (Button) rootView.findViewById(R.id.btnChangePassword);
            passwordButton.setOnTouchListener(touchListener);
            // Clearing the listener and turning off both clickable and enabled make the row inert,
            // and the edit icon is hidden to match.
            passwordButton.setOnClickListener(null);
            passwordButton.setClickable(false);
            passwordButton.setEnabled(false);

            ImageView passwordImage = (ImageView) rootView.findViewById(R.id.imgChangePwd);
            passwordImage.setVisibility(View.GONE);

            detailView = (TextView) rootView.findViewById(R.id.txtWakeMeUpDetail);
            String pwd = String.format("%s %s", getString(R.string.caption_quick_pwd), profile.quickPwd);
            detailView.setText(pwd);
            ViewGroup accountSection = (ViewGroup) rootView.findViewById(R.id.layout_login_account);
            accountSection.setVisibility(View.GONE);
            linkView.setText(profile.email);
        }
        else {
            ImageView loginTypeView = (ImageView) rootView.findViewById(R.id.imgLoginType);
            if(profile.accountType == 2) {
                loginTypeView.setImageResource(R.drawable.ic_login_facebook);
            }
            else if(profile.accountType == 3) {
                loginTypeView.setImageResource(R.drawable.ic_login_google);
            }

            // For social accounts the backup row is disabled, its arrow is made invisible, and the
            // country line and description are removed or hidden.
            sectionView = rootView.findViewById(R.id.layout_backup);
            sectionView.setEnabled(false);

            TextView valueView = (TextView) rootView.findViewById(R.id.linkFacebook);
            // A stored email is shown in green. Without one, Google and Facebook accounts show the
            // caption_bind_google or caption_bind_facebook text, and other types keep the layout's
            // default.
            if(!profile.email.isEmpty()) {
                sectionView.setEnabled(false);
                valueView.setTextColor(getActivity().getResources().getColor(R.color.green));
                valueView.setText(profile.email);
            }
            else {
                if(profile.accountType == 3) {
                    valueView.setText(getString(R.string.caption_bind_google));
                }
                else if(profile.accountType == 2) {
                    valueView.setText(getString(R.string.caption_bind_facebook));
                }
            }

            ImageView nextButton = (ImageView) rootView.findViewById(R.id.next_link);
            nextButton.setVisibility(View.INVISIBLE);

            ViewGroup countrySection = (ViewGroup) rootView.findViewById(R.id.layout_country_line);
            countrySection.setVisibility(View.GONE);

            TextView desc = (TextView) rootView.findViewById(R.id.textBackupDesc);
            desc.setVisibility(View.INVISIBLE);
        }

        // secondaryButton is assigned only for types 1 and 4, which are exactly the types tested
        // here, so it is never null at this point. Its listeners are cleared, it is disabled, and
        // the feedback layout is hidden.
        if(accountType == 1 || accountType == 4) {
            secondaryButton.setOnTouchListener(null);
            secondaryButton.setOnClickListener(null);
            secondaryButton.setEnabled(false);
            secondaryButton.setClickable(false);

            ViewGroup referralLayout = (ViewGroup) rootView.findViewById(R.id.layout_feedback);
            referralLayout.setVisibility(View.GONE);
        }

        String age = String.format("%s %s", getContext().getString(R.string.label_age), PalsHelper.translateTypeName(getActivity(), profile.region));
        statsView = (TextView) rootView.findViewById(R.id.txtPersonalStats);
        // Height and weight come from WatchSettings in cm and kg. They are shown as they are when
        // WorkoutFormatter reports metric units, and converted otherwise.
        float heightInCm = s.getProfileHeight();
        float weightInKg = s.getProfileWeight();
        WorkoutFormatter fmtr = new WorkoutFormatter(getActivity());
        if(fmtr.isMetric()) {
            statsView.setText(String.format("%.1f %s - %.1f %s", heightInCm, getString(R.string.ga_unit_short_height_metric), weightInKg, getString(R.string.ga_unit_short_weight_metric)));
        }
        else {
            // Imperial height splits total inches into whole feet and a truncated remainder. For
            // 70.9 inches, feet is (int)(70.9 / 12) = 5 and inches is (int)(70.9 - 60) = 10, so it
            // reads 5 ft 10 in, while weight keeps one decimal.
            float fInches = DeviceUtils.cmToInches(heightInCm);
            int feet = (int) (fInches / 12.0f);
            int inches = (int) ((double) fInches - (double) feet * 12.0);
            float fPounds = DeviceUtils.kgToPounds(weightInKg);
            statsView.setText(String.format("%d %s %d %s - %.1f %s", feet, getString(R.string.ga_unit_short_height_english_feet), inches, getString(R.string.ga_unit_short_height_english_inches), fPounds, getString(R.string.ga_unit_short_weight_english)));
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

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // From here until onResume, commands are parked instead of shown, since showing a
        // DialogFragment after the state is saved throws an IllegalStateException.
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty result array means the request was interrupted, so nothing is started and no
        // dialog is shown.
        if(grantResults.length <= 0) return;
        if (requestCode == REQUEST_SETTINGS_CAMERA) {
            // A grant resumes the step chosen in the avatar menu. A refusal shows the settings
            // dialog only when shouldShowRequestPermissionRationale returns false, and otherwise
            // does nothing.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else {
                // permanently denied: point the user to the app settings
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        getActivity(), Manifest.permission.CAMERA)) {
                    PermissionRationaleDialog dialog = new PermissionRationaleDialog();
                    dialog.show(getChildFragmentManager(), ASK_PERMISSION);
                }
            }
        }
        else if(requestCode == REQUEST_SETTINGS_EXTERNAL_STORAGE) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage();
            } else {
                // permanently denied: point the user to the app settings
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    PermissionRationaleDialog dialog = new PermissionRationaleDialog();
                    dialog.show(getChildFragmentManager(), ASK_PERMISSION);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the replay below, so that showFitnessPalsRequest shows the parked dialog
        // instead of parking it again.
        resumed = true;

        ((FitnessPalsSettingsActivity) getActivity()).updateActionBar(true, getString(R.string.title_fragment_profile));

        // A parked command is replayed once, then the id is reset to RESULT_NONE so a later resume
        // does not repeat it. pendingArgs is left as it is and is only read together with an id.
        if(pendingRequestId > PalsAccountDialog.RESULT_NONE) {
            showFitnessPalsRequest(pendingRequestId, pendingArgs);
            pendingRequestId = PalsAccountDialog.RESULT_NONE;
        }

        // A missing or expired access token pops this fragment off the host activity, so the
        // profile is not left open without a valid token.
        NetAccessToken accessToken = NetAccessToken.load();
        if(accessToken == null || accessToken.isExpired()) {
            Activity activity = getActivity();
            if(activity instanceof FitnessPalsSettingsActivity) {
                ((FitnessPalsSettingsActivity) activity).popFragment();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Saves the temp paths and the parked command for onCreate to restore.
        state.putString(M_TMP_PIC_FILE, tmpPicFile);
        state.putString(M_TMP_CROP_FILE, tmpCropFile);
        state.putInt(M_WAIT_REQ_ID, pendingRequestId);
        state.putStringArray(M_WAIT_REQ_DATA_AR, pendingArgs);

        super.onSaveInstanceState(state);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @SuppressLint("ValidFragment")
    public static class PermissionRationaleDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(
                    new ContextThemeWrapper(getActivity(),
                            android.R.style.Theme_DeviceDefault_Light_Dialog_Alert))
                    .setIcon(R.drawable.ic_sentiment_dissatisfied_36dp)
                    .setTitle(R.string.msg_permission_denied)
                    .setMessage(String.format(getString(R.string.msg_permission_required),
                            getString(R.string.app_name)))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Runtime permissions do not exist below Android M, so there
                                    // OK only dismisses the dialog.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                Uri.parse("package:" + getActivity().getPackageName()));
                                        startActivity(i);
                                    }
                                }
                            })
                    .create();
        }
    }
}
