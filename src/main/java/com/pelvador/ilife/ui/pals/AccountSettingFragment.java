/*
 * Shows and edits the signed-in user's profile: name, photo, password, height and weight, two
 * privacy toggles, and account linking, with the layout chosen by account type. Edits go out as
 * PalsAccountDialog commands shown as child fragments, and onCommandResult applies their outcome
 * to the cached FitnessPalsSettings and the views. A photo change runs the camera or gallery, then
 * a crop activity, then an upload command, with the temporary file paths kept in fields and saved
 * across recreation. A command requested while the fragment is not resumed is parked in
 * m_waitReqId and m_waitReqDataAry, and onResume replays it. Results from the other dialogs come
 * back through the implemented listener interfaces.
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
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.log.Logger;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.net.v2.ByteXor;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilib.net.v2.NetUtils;
import com.pelvador.ilib.share.sns.SnsManager;
import com.pelvador.ilib.share.sns.SnsRequest;
import com.pelvador.ilib.share.sns.SnsType;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.ChoiceDialogFragment;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.InputDialog;
import com.pelvador.ilife.ui.MapHelper;
import com.pelvador.ilife.ui.workout.WorkoutFormatter;
import com.pelvador.ilife.util.DisplayUtils;
import com.pelvador.ilife.widget.MessageDialog;

import java.io.File;
import java.util.List;

/**
 * Implements the callback interfaces of the dialogs it opens through getChildFragmentManager, so
 * their results arrive in the methods below.
 */
public class AccountSettingFragment extends Fragment implements
		PalsAccountDialog.CommandResultListener, MessageDialog.MessageDialogListener,
		ChoiceDialogFragment.SelectionCallback, InputDialog.InputDialogHost,
		PasswordDialogFragment.PasswordDialogListener, SnsShareFragment.ShareResultListener,
		SnsFriendDialogFragment.FriendDialogCallback {
	private static final String TAG= AccountSettingFragment.class.getSimpleName();

	/**
	 * Path of the camera's output file; an empty string means none is pending. It is saved in
	 * onSaveInstanceState because the fragment can be recreated while the camera activity is in
	 * front.
	 */
	private String						m_tmpPicFile= "";
	/**
	 * Path the crop activity writes to. It is then re-encoded as JPEG, uploaded, shown as the
	 * sticker and finally deleted in onCommandResult.
	 */
	private String						m_tmpCropFile= "";

	private View						m_rootView;
	private Button						m_btnProfile;
	private ImageView					m_btnPhoto;
	private TextView nameTextView;
	private TextView heightWeightTextView;

	/**
	 * True from onResume to onPause. showOrDeferDialog reads it to choose between showing a dialog
	 * now and queuing the request.
	 */
	private boolean						m_bResumed;
	/**
	 * Command queued by showOrDeferDialog while paused. onResume replays it only when it is above
	 * PalsAccountDialog.RESULT_NONE, then resets it to that value.
	 */
	private int							m_waitReqId= -1;
	/**
	 * Parameters for the queued command. They are null for logout and delete-account, which take
	 * none.
	 */
	private String[]					m_waitReqDataAry;

	// accountType: 1 = normal, 2 = Facebook, 3 = Google, 4 = quick registration
	private FitnessPalsSettings			m_profileInfo;
	private TextView subtitleTextView;
	private Button						m_btnEdit;
	private Button 						m_idButton;
	private TextView					m_idTextview;
	private View 						m_linkReminderView;

	private Button						m_btnPassword;

	/**
	 * One listener shared by the buttons, so touching one control resets the look of the others.
	 */
	private View.OnTouchListener		m_touchListener;

	/**
	 * Bit 0 of this flag decides whether the GPS privacy section is shown (see the end of
	 * onCreateView).
	 */
	private int fragmentFlag =0;
	/**
	 * Action-bar title. onResume falls back to R.string.profile when this is null or empty.
	 */
	private String fragmentTitle="";



	private Button						m_btnToggleA;
	private Button 						m_btnToggleB;
	/**
	 * Toggled through m_btnToggleA; its checked state is written to WatchSettings as a diary
	 * privacy time.
	 */
	private CheckBox firstToggleCheckBox;
	private CheckBox secondCheckBox;

	/**
	 * Only updateCheckBoxes reads these four, and it returns early while firstCheckBox is null.
	 */
	private CheckBox firstCheckBox;
	private CheckBox thirdCheckBox;
	private CheckBox fourthCheckBox;
	private CheckBox fifthCheckBox;

	public AccountSettingFragment() {
		super();

		// The listener is built in the constructor but reads m_rootView only when a touch arrives.
		// That can only happen after onCreateView has inflated the view and assigned m_rootView.
		m_touchListener= new View.OnTouchListener() {

			// IDs that are not in this layout are skipped by the null check in onTouch, so the
			// list can name views from other screens.
			final int[]		aryBtnId= { R.id.button_register, R.id.button_facebook_connect,
				R.id.button_google_connect, R.id.button_facebook_login,
				R.id.imageView_facebook, R.id.button_fps_quick_reg, R.id.imageView_quick_account,
				R.id.linearLayout_recommended, R.id.linearLayout_sort, R.id.linearLayout_sport,
				R.id.linearLayout_recommended_selected, R.id.linearLayout_sort_selected, R.id.linearLayout_sport_selected,
				R.id.button_create_team, R.id.imageView_left, R.id.button_join_team, R.id.imageView_right,
				R.id.button_edit_uid, R.id.button_edit, R.id.layout_link_reminder,
				R.id.button_profile, R.id.button_password, R.id.imageView_sticker, R.id.textView_name,
				R.id.button_switch_on_off_1, R.id.button_switch_on_off_2, R.id.button_switch_on_off_2
			};

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Masking with ACTION_MASK strips the pointer index bits, so ACTION_DOWN is
				// recognised however many fingers are down.
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
						for(int i= 0; i < aryBtnId.length; i++) {
							View viewRestore =m_rootView.findViewById(aryBtnId[i]);
							if (viewRestore != v && viewRestore != null) {
								// Only the other views are reset; the touched view v keeps its
								// pressed look.
								DisplayUtils.resetView(viewRestore);
							}
						}
				}

				// Returning false leaves the event unconsumed, so the view's own click listener
				// still fires.
				return false;
			}

		};
	}

	/**
	 * Callers pass "", Gender.UNKNOWN, "" and -1 for the fields they are not changing, and
	 * onCommandResult treats those values as "unchanged". Nickname, what's-up and URL are copied
	 * from the current profile so the update resends them as they are.
	 */
	private void showProfileDialogWithCurrent(String newName, ByteXor.Gender newGender, String newPassword, int newSharePermission) {
		String dlgUserName= newName;
		ByteXor.Gender dlgGender= newGender;
		String dlgPassorwd= newPassword;
		int dlgSharingPermission= newSharePermission;
		String dlgNickname= m_profileInfo.nickname;
		String dlgWagUp= m_profileInfo.whatsUp;
		String dlgPersonalUrl= m_profileInfo.personalUrl;
		String dlgRegion= "";
		if (!m_profileInfo.region.isEmpty()) {
			dlgRegion= m_profileInfo.region;
		} else {
			// When no region is stored, the device country code is sent so the update still
			// carries a region.
			dlgRegion= NetUtils.getDeviceCountryCode(getContext());
		}

		showUpdateProfileDialog(dlgUserName, dlgGender, dlgPassorwd, dlgSharingPermission, dlgNickname,
				dlgWagUp, dlgPersonalUrl, dlgRegion);
	}

	/**
	 * Builds the eight-entry request in a fixed order: name, gender, Base64 password, sharing
	 * permission, nickname, what's-up, URL and region. onCommandResult reads userData by these
	 * same indexes when CMD_UPDATE_PROFILE succeeds.
	 */
	private void showUpdateProfileDialog(String newName, ByteXor.Gender newGender, String newPassword, int newSharePermission,
										  String newNickname, String newWhatsup, String newPersonalUrl, String newRegion) {
		final String[]		paramsAry= {
				newName, String.valueOf(newGender), DeviceUtils.encodeBase64(newPassword),
				String.valueOf(newSharePermission), newNickname, newWhatsup, newPersonalUrl, newRegion
		};

		FragmentManager fm= getChildFragmentManager();
		// When a profile dialog is already showing under this tag, the new request is dropped
		// rather than stacked, for example on a double tap.
		if(fm.findFragmentByTag("DIALOG_UPDATE_PROFILE") == null) {
			PalsAccountDialog dialog= PalsAccountDialog.newInstance(PalsAccountDialog.CMD_UPDATE_PROFILE,
					paramsAry);
			dialog.show(fm, "DIALOG_UPDATE_PROFILE");
		}
	}

	/**
	 * Creates a temporary file and records its path in m_tmpPicFile for the 302 branch of
	 * onActivityResult, then asks a camera app to write into it. Any exception, such as no
	 * activity handling the intent, ends in a toast.
	 */
	private void launchCamera() {
		try {
			Intent intent= new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			m_tmpPicFile= PalsHelper.getTempFile(getActivity(), "png", Build.VERSION.SDK_INT < 23);
			File f= new File(m_tmpPicFile);
			// From API 23 on, the file is passed as a FileProvider content URI; below that, a
			// plain file URI is used.
			Uri fileUri=(Build.VERSION.SDK_INT >= 23) ?
					FileProvider.getUriForFile(getActivity(), "com.pelvador.ilife.provider", f) :
					Uri.fromFile(f);
			if (Build.VERSION.SDK_INT >= 23) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				// The camera app the user will pick is not known yet, so write access is granted
				// to every package whose activity resolves this intent.
				List<ResolveInfo> resolvedIntentActivities = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
					String packageName = resolvedIntentInfo.activityInfo.packageName;
					getActivity().grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				}
			}
			else
				intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

			// Request code 302 routes the result to the cropping step in onActivityResult.
			startActivityForResult(intent, 302);
		} catch (Exception e) {
			Toast.makeText(getActivity(), getString(R.string.ma_app_not_found), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The new password comes back through onPasswordEntered.
	 */
	private void showEditPasswordDialog() {
		FragmentManager fm= getChildFragmentManager();
		if(fm.findFragmentByTag("EDIT_PWD") == null) {
			DialogFragment dialog= PasswordDialogFragment.newInstance();
			dialog.show(fm, "EDIT_PWD");
			dialog.setCancelable(true);
		}
	}

	/**
	 * Linking Facebook opens SnsShareFragment with TYPE_ABOUT_ME; its result arrives in
	 * onShareResult.
	 */
	private void showLinkFacebookDialog() {
		FragmentManager fm= getChildFragmentManager();
		if(fm.findFragmentByTag("LINK_FACEKBOOK") == null) {
			SnsShareFragment dialog= SnsShareFragment.newInstance(SnsShareFragment.TYPE_ABOUT_ME, "");
			dialog.show(fm, "LINK_FACEKBOOK");
		}
	}

	/**
	 * Linking Google opens SnsFriendDialogFragment with REQ_ABOUT_ME; its result arrives in
	 * onDialogResult.
	 */
	private void showLinkGoogleDialog() {
		FragmentManager fm= getChildFragmentManager();
		if(fm.findFragmentByTag("LINK_GOOGLE") == null) {
			SnsFriendDialogFragment dialog= SnsFriendDialogFragment.newInstance(SnsFriendDialogFragment.REQ_ABOUT_ME);
			dialog.show(fm, "LINK_GOOGLE");
		}
	}

	/**
	 * Shows the photo menu with selection tag 0. onSelectionItemChosen maps index 0 to the camera
	 * and index 1 to the gallery.
	 */
	private void showOptionMenu() {
		String[] items = getResources().getStringArray(R.array.profile_photo_menu_items);

		TypedArray icons = getResources().obtainTypedArray(R.array.profile_photo_menu_icons);
		int[] iconsSrc = new int[icons.length()];
		for (int i = 0; i < icons.length(); i++) {
			// A missing icon resource yields 0 for that position instead of throwing.
			iconsSrc[i] = icons.getResourceId(i, 0);
		}
		FragmentManager fm= getChildFragmentManager();
		if(fm.findFragmentByTag("OPTION_MENU") == null) {
			ChoiceDialogFragment dialog= ChoiceDialogFragment.newInstance(0, null, items, iconsSrc, false);
			dialog.show(fm, "OPTION_MENU");
		}
	}

	/**
	 * Stores flag and title in the arguments. onCreate reads them back, so they survive recreation
	 * through the arguments bundle.
	 */
	public static AccountSettingFragment newInstance(int Flag, String name){

		AccountSettingFragment fragment= new AccountSettingFragment();
		Bundle args= new Bundle();
		args.putInt("flag", Flag);
		args.putString("title",name);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Decodes the cropped file sampled to about 256x256, shows it, and saves it as the sticker
	 * under the userId loaded fresh from settings. If decoding fails, only a toast is shown and
	 * nothing is saved.
	 */
	private void applyPhotoSticker(String cropPath) {

		Bitmap bmp= DeviceUtils.decodeSampledBitmap(cropPath, 256, 256);
		if(bmp != null) {
			m_btnPhoto.setImageBitmap(bmp);
			FitnessPalsSettings settings= FitnessPalsSettings.load(getActivity());

			PalsHelper.saveStickerFile(getActivity(), bmp, settings.userId, false);
		} else {
			Toast.makeText(getActivity(), "Failed to create photo sticker", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows the PalsAccountDialog now if resumed. Otherwise it keeps command and parameters for
	 * onResume; a later deferred call overwrites an earlier one that has not yet been replayed.
	 */
	private void showOrDeferDialog(int command, String[] paramsAry) {

		if(m_bResumed) {
			FragmentManager fm= getChildFragmentManager();
			if(fm.findFragmentByTag("DIALOG_FITNESS_PALS_REQUEST") == null) {
				PalsAccountDialog dialog= PalsAccountDialog.newInstance(command, paramsAry);
				dialog.show(fm, "DIALOG_FITNESS_PALS_REQUEST");
			}
		} else {
			m_waitReqId= command;
			m_waitReqDataAry= paramsAry;
		}
	}

	/**
	 * Every message dialog uses the tag "DIALOG_MSG", so only one can show at a time. The what
	 * code tells onConfirm what was confirmed. With isQuest, the dialog gets a Cancel button and
	 * can be dismissed; without it, only OK is offered and it cannot be cancelled.
	 */
	private void showMessageDialog(int what, int iconId, String msg, boolean isQuest) {
		FragmentManager fm= getChildFragmentManager();
		MessageDialog dialog= (MessageDialog)fm.findFragmentByTag("DIALOG_MSG");
		if(dialog == null) {
			DialogFragment newDialog= MessageDialog.newInstance(what, iconId, getString(R.string.app_name), msg, getString(android.R.string.ok), (!isQuest ? null:getString(android.R.string.cancel)));
			newDialog.setCancelable(isQuest);
			newDialog.show(fm, "DIALOG_MSG");
		}
	}

	/**
	 * Sends the image to a crop activity asking for a 1:1 selection. The result is written to a
	 * new temporary file, m_tmpCropFile, rather than returned in the intent, and it comes back
	 * under request code 304.
	 */
	private void cropImage(Uri src) {

		Intent intent= new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(src, "image/*");

		intent.putExtra("crop", "true");

		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("return-data", false);

		m_tmpCropFile= PalsHelper.getTempFile(getActivity(), "png", Build.VERSION.SDK_INT < 23);
		File f= new File(m_tmpCropFile);

		// FileProvider exceptions thrown here, before the try block, reach the caller;
		// onActivityResult catches them around each cropImage call.
		Uri fileUri=(Build.VERSION.SDK_INT >= 23) ?
				FileProvider.getUriForFile(getActivity(), "com.pelvador.ilife.provider", f) :
				Uri.fromFile(f);
		if (Build.VERSION.SDK_INT >= 23) {
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			List<ResolveInfo> resolvedIntentActivities = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
				String packageName = resolvedIntentInfo.activityInfo.packageName;
				getActivity().grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
		}

		// The output location is set on every API level. Only the URI form and the grants differ
		// below and above API 23.
		intent.putExtra("output", fileUri);

		try {

			// A failure to start the crop activity is swallowed, so no crop result will arrive.
			startActivityForResult(intent, 304);
		} catch (Exception e) {

		}
	}

	/**
	 * Starts a gallery pick under request code 303. If no app handles ACTION_PICK, a toast is
	 * shown instead.
	 */
	private void pickImage() {

		try {
			Intent i= new Intent(Intent.ACTION_PICK);
			i.setType("image/*");

			startActivityForResult(i, 303);
		} catch (Exception e) {
			Toast.makeText(getActivity(), getString(R.string.ma_app_not_found), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onSelectionCancelled(int Tag, String sInOut) {

	}

	/**
	 * Tag 0 is the photo menu and tag 1 is the region list. On API 23+ a missing permission is
	 * requested first under code 110 (camera) or 107 (storage), the codes that
	 * onRequestPermissionsResult handles.
	 */
	@Override
	public void onSelectionItemChosen(int Tag, int nIdx, String text) {

		if(Tag == 0) {
			switch(nIdx) {
			case 0:
				if (Build.VERSION.SDK_INT >= 23) {
					if (PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PermissionChecker
							.PERMISSION_GRANTED) {
						getActivity().requestPermissions(new String[]{Manifest.permission.CAMERA}, 110);
					} else {
						launchCamera();
					}
				} else {
					launchCamera();
				}
				break;
			case 1:
				if (Build.VERSION.SDK_INT >= 23) {
					if (PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PermissionChecker
							.PERMISSION_GRANTED) {
						getActivity().requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 107);
					} else {
						pickImage();
					}
				} else {
					pickImage();
				}
				break;
			}
		} else if (Tag == 1) {
			String[] items = getResources().getStringArray(R.array.pals_region_items);
			// nIdx indexes R.array.pals_region_items, so the list shown to the user must come from
			// that same array.
			final String region = items[nIdx];
			// An unchanged region sends no request.
			if (m_profileInfo.region.equals(region) == false) {
				showUpdateProfileDialog("", ByteXor.Gender.UNKNOWN, "", -1,
						m_profileInfo.nickname, m_profileInfo.whatsUp, m_profileInfo.personalUrl, region);
			}
		}
	}

	@Override
	public void onInputCancelled(int what) {

	}

	/**
	 * The what code names the field edited: 0 user name, 3 nickname, 4 what's-up, 5 personal URL,
	 * 1 the ID text, 2 password. Each branch returns without a request when the value equals the
	 * stored one.
	 */
	@Override
	public void onInputConfirmed(int what, String value) {

		if(what == 0) {
			if(!m_profileInfo.userName.equals(value)) {
				showProfileDialogWithCurrent(value, ByteXor.Gender.UNKNOWN, "", -1);
			}
		} else if(what == 3) {
			if(m_profileInfo.nickname.equals(value)) {
				return;
			}

			showUpdateProfileDialog("", ByteXor.Gender.UNKNOWN, "", -1,
					value, m_profileInfo.whatsUp, m_profileInfo.personalUrl,  m_profileInfo.region.isEmpty() ? NetUtils.getDeviceCountryCode(getContext()):m_profileInfo.region);
		} else if(what == 4) {
			if(m_profileInfo.whatsUp.equals(value)) {
				return;
			}

			showUpdateProfileDialog("", ByteXor.Gender.UNKNOWN, "", -1,
					m_profileInfo.nickname, value, m_profileInfo.personalUrl, m_profileInfo.region.isEmpty() ? NetUtils.getDeviceCountryCode(getContext()):m_profileInfo.region);
		} else if(what == 5) {
			if(m_profileInfo.personalUrl.equals(value)) {
				return;
			}

			showUpdateProfileDialog("", ByteXor.Gender.UNKNOWN, "", -1,
					m_profileInfo.nickname, m_profileInfo.whatsUp, value, m_profileInfo.region.isEmpty() ? NetUtils.getDeviceCountryCode(getContext()):m_profileInfo.region);
		} else if(what == 1) {
			if(m_profileInfo.accountType != 1) {
				// This only changes the label on screen; no update request is sent, and normal
				// accounts (type 1) keep their label.
				m_idTextview.setText(value);
			}
		} else if(what == 2) {
			int accType= m_profileInfo.accountType;
			// Only account types 1 and 4 carry a password here; for other types the entry is
			// ignored.
			if(accType == 1 || accType == 4) {
				showProfileDialogWithCurrent("", ByteXor.Gender.UNKNOWN, value, -1);
			}
		}
	}

	/**
	 * Same rule as the what == 2 input path: the password is sent through
	 * showProfileDialogWithCurrent, which Base64-encodes it in showUpdateProfileDialog.
	 */
	@Override
	public void onPasswordEntered(String password) {
		int accType= m_profileInfo.accountType;
		if(accType == 1 || accType == 4) {
			showProfileDialogWithCurrent("", ByteXor.Gender.UNKNOWN, password, -1);
		}
	}

	@Override
	public void onPasswordDialogCancelled() {
	}

	/**
	 * On success, 302 crops the camera file, 303 crops the picked image, and 304 uploads the crop.
	 * On any other result both temporary files are deleted. The branches that return early skip
	 * the forwarding to child fragments at the end: a successful crop launch from 302 or 303, and
	 * every successful 304.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(Activity.RESULT_OK == resultCode) {
			if(302 == requestCode) {
				// photo taken by the camera
				File f= new File(m_tmpPicFile);
				Uri fileUri=(Build.VERSION.SDK_INT >= 23) ?
						FileProvider.getUriForFile(getActivity(), "com.pelvador.ilife.provider", f) :
						Uri.fromFile(f);
				try {
					cropImage(fileUri);
					return;
				} catch(Exception e) {
					Toast.makeText(getActivity(), "Failed to create photo sticker.\n" + e.toString(), Toast.LENGTH_SHORT).show();
				}
			} else if(304 == requestCode) {
				// cropped image
				Bitmap bitmap= DeviceUtils.decodeSampledBitmapWithRotation(m_tmpCropFile, 256, 256);

				File f= new File(m_tmpCropFile);
				if(f.exists()) {
					f.delete();
				}

				DeviceUtils.saveBitmapAsJpeg(m_tmpCropFile, bitmap);
				final String[] request= { m_tmpCropFile };

				// Android delivers activity results before onResume, so m_bResumed is normally
				// false here. The upload is then queued and shown once onResume runs.
				showOrDeferDialog(PalsAccountDialog.CMD_UPDATE_PICTURE, request);
				return;
			} else if(303 == requestCode) {
				// image picked from the gallery
				if(null != data) {
					if(null != data.getData()) {
						Uri uri= data.getData();

						// Asks the content provider for the file path in the DATA column. path
						// stays null when the column is missing or the cursor has no rows.
						final String[] projection= { MediaStore.Images.Media.DATA };

						Cursor cursor= getActivity().getContentResolver().query(uri, projection, null, null, null);
						String path= null;
						if(cursor != null) {
							try {
								int column= cursor.getColumnIndex(projection[0]);
								if(column >= 0 && cursor.moveToFirst()) {
									path= cursor.getString(column);
								}
							} finally {
								cursor.close();
							}
						}

						// With a real path, the image is re-wrapped as a FileProvider or file URI.
						// Otherwise the content URI from the gallery goes to the crop activity
						// unchanged.
						if(!TextUtils.isEmpty(path)) {
							File f= new File(path);
							uri=  (Build.VERSION.SDK_INT >= 23) ? FileProvider.getUriForFile(getActivity(), "com.pelvador.ilife.provider", f) :
									Uri.fromFile(f);
						}

						try {
							cropImage(uri);
							return;
						} catch (Exception e) {

							Toast.makeText(getActivity(), String.format("%s", getActivity().getString(R.string.ma_app_not_found)) + "(" + e.toString() + ")", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		} else {

			// When the camera, gallery or crop is cancelled or fails, both temporary files are
			// removed so they do not accumulate.
			if(!m_tmpPicFile.isEmpty()) {
				try {
					File f= new File(m_tmpPicFile);
					if(f.exists()) {
						f.delete();
					}
				} catch(Exception ex) {

				}
			}

			if(!m_tmpCropFile.isEmpty()) {
				try {
					File f= new File(m_tmpCropFile);
					if(f.exists()) {
						f.delete();
					}
				} catch(Exception ex) {

				}
			}
		}

		// Every result, whatever its request code, is passed to each child fragment. An exception
		// in one child is swallowed so the rest still receive it.
		if(null != getChildFragmentManager().getFragments()) {
			for(Fragment f: getChildFragmentManager().getFragments()) {
				try {
					f.onActivityResult(requestCode, resultCode, data);
				} catch(Exception e) {

				}
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Restores the temporary paths, the deferred command and the flag and title saved by
		// onSaveInstanceState.
		if(null != savedInstanceState) {

			m_tmpPicFile= savedInstanceState.getString("m_tmpPicFile");
			m_tmpCropFile= savedInstanceState.getString("m_tmpCropFile");

			// If the key is missing, getInt returns 0.
			m_waitReqId= savedInstanceState.getInt("m_waitReqId");
			m_waitReqDataAry= savedInstanceState.getStringArray("m_waitReqDataAry");

			fragmentFlag= savedInstanceState.getInt("flag");
			fragmentTitle= savedInstanceState.getString("title");

		}

		// When arguments exist, they are read after the saved state and overwrite its flag and
		// title.
		Bundle bundle=this.getArguments();
		if(null !=bundle){
			fragmentFlag= bundle.getInt("flag");
			fragmentTitle= bundle.getString("title");



		}

	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

		// When the framework supplies no animation but a resource was requested, that resource is
		// loaded here. The attached listener does nothing.
		Animation anime= super.onCreateAnimation(transit, enter, nextAnim);
		if(anime == null && nextAnim != 0) {
			anime= AnimationUtils.loadAnimation(getActivity(), nextAnim);
			if(null != anime) {
				anime.setAnimationListener(new Animation.AnimationListener() {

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

		return anime;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Logger.debug(TAG, "onCreateOptionsMenu");

		super.onCreateOptionsMenu(menu, inflater);
		// The food-preference action is hidden while this screen is showing.
		MenuItem foodprefMenuItem = menu.findItem(R.id.ma_action_food_pref);
		if (foodprefMenuItem != null) {
			foodprefMenuItem.setVisible(false);
		}
	}

	/**
	 * Loads the profile once per view and builds the layout for the account type. Type 1 shows the
	 * email and lets the edit button open the password dialog. Type 4 shows the quick account ID,
	 * its password and the Google and Facebook link rows. Every other type goes through
	 * setupDefaultLayout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		setHasOptionsMenu(true);
		m_profileInfo= FitnessPalsSettings.load(getActivity());

		m_rootView= inflater.inflate(R.layout.fragment_layout_account_setting, container, false);


		// Taking focus lets the key listener see key events. The listener returns false, so keys
		// such as Back are still handled normally.
		m_rootView.setFocusableInTouchMode(true);
		m_rootView.requestFocus();
		m_rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return false;
			}
		});



		m_btnProfile= (Button)m_rootView.findViewById(R.id.button_profile);
		m_btnProfile.setOnTouchListener(m_touchListener);
		// Tapping this button starts CMD_LOGOUT, deferred if the fragment is paused.
		m_btnProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showOrDeferDialog(PalsAccountDialog.CMD_LOGOUT, null);
			}
		});

		m_btnPassword= (Button)m_rootView.findViewById(R.id.button_password);
		m_btnPassword.setOnTouchListener(m_touchListener);
		m_btnPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String msg= getString(R.string.pals_setting_delete_account_quest);
				showMessageDialog(2, R.drawable.ilife_icon_trash, msg, true);
			}
		});

		m_btnPhoto= (ImageView)m_rootView.findViewById(R.id.imageView_sticker);
		m_btnPhoto.setOnTouchListener(m_touchListener);
		m_btnPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    showOptionMenu();
			}
		});

		// The sticker is loaded by userId and gender.
		Bitmap bmp= PalsHelper.loadStickerBitmap(getActivity(), m_profileInfo.userId, m_profileInfo.gender);
		m_btnPhoto.setImageBitmap(bmp);


		nameTextView =(TextView) m_rootView.findViewById(R.id.textView_name);
		nameTextView.setOnTouchListener(m_touchListener);
		nameTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			FitnessPalsSettings settings = FitnessPalsSettings.load(getActivity());


			FragmentManager fm = getChildFragmentManager();
			// The dialog is opened with what 0 and prefilled with the name freshly loaded from
			// settings; onInputConfirmed treats what 0 as the user name.
			if (fm.findFragmentByTag("EDIT_NAME") == null) {
				DialogFragment dialog = InputDialog.newInstanceEmptyOkTitle(0, 1, getString(R.string.dialog_input_title_name), settings.userName, 64, 1, true);
				dialog.show(fm, "EDIT_NAME");
				dialog.setCancelable(true);

			}
			}
		});

		WatchSettings watchSettings = WatchSettings.getInstance(getActivity());

		// When no user name is stored, PalsHelper.getNickname supplies the displayed name.
		String name= TextUtils.isEmpty(m_profileInfo.userName)?PalsHelper.getNickname(getActivity()):m_profileInfo.userName;

		nameTextView.setText(name);
		((TextView)m_rootView.findViewById(R.id.textview_id)).setText(String.format("ID: %s", m_profileInfo.userId));


		int acctType = m_profileInfo.accountType;
		if(acctType == 1) {

			m_idButton = (Button) m_rootView.findViewById(R.id.button_edit_uid);
			m_idTextview = (TextView) m_rootView.findViewById(R.id.textView_id_description);

			m_btnEdit=(Button) m_rootView.findViewById(R.id.button_edit);
			m_btnEdit.setOnTouchListener(m_touchListener);
			m_btnEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showEditPasswordDialog();
				}
			});

			subtitleTextView =(TextView) m_rootView.findViewById(R.id.textView_reminder);
			m_rootView.findViewById(R.id.layout_sns_account).setVisibility(View.GONE);

			// Normal accounts show their email, and the ID edit button is disabled and its row
			// hidden.
			m_idTextview.setText(m_profileInfo.email);
			m_idButton.setOnTouchListener(null);
			m_idButton.setOnClickListener(null);
			m_idButton.setEnabled(false);
			m_idButton.setClickable(false);
			m_rootView.findViewById(R.id.layout_button_edit_uid).setVisibility(View.GONE);

		} else if(acctType == 4) {
			m_rootView.findViewById(R.id.layout_account_link).setVisibility(View.VISIBLE);

			m_idButton= (Button) m_rootView.findViewById(R.id.button_edit_uid);
			m_idTextview= (TextView)m_rootView.findViewById(R.id.textView_id_description);
			TextView idTextView= (TextView)m_rootView.findViewById(R.id.textview_id_title);
			String language = getString(R.string.app_language);
			// For the rTW and rCN app languages the label ends in a full-width colon; other
			// languages use an ASCII colon.
			if(language.equalsIgnoreCase("rTW") || language.equalsIgnoreCase("rCN")) {
				idTextView.setText(String.format("%s\uff1a", getString(R.string.dialog_input_title_secret_id)));
			} else {
				idTextView.setText(String.format("%s:", getString(R.string.dialog_input_title_secret_id)));
			}

			m_btnEdit= (Button)m_rootView.findViewById(R.id.button_edit);
			m_btnEdit.setOnTouchListener(m_touchListener);
			// For quick accounts the edit button is kept but made inert.
			m_btnEdit.setOnClickListener(null);
			m_btnEdit.setClickable(false);
			m_btnEdit.setEnabled(false);

			m_rootView.findViewById(R.id.imageView_paper).setVisibility(View.GONE);

			subtitleTextView =(TextView) m_rootView.findViewById(R.id.textView_reminder);
			// The quick-account password is shown in the subtitle. onCommandResult refreshes this
			// text after a successful update.
			subtitleTextView.setText(String.format("%s %s", getString(R.string.pals_setting_quickpwd), m_profileInfo.quickPwd));
			m_rootView.findViewById(R.id.layout_sns_account).setVisibility(View.GONE);

			m_idTextview.setText(m_profileInfo.quickAccount);
			m_idButton.setOnTouchListener(null);
			m_idButton.setOnClickListener(null);
			m_idButton.setEnabled(false);
			m_idButton.setClickable(false);
			m_rootView.findViewById(R.id.layout_button_edit_uid).setVisibility(View.GONE);

			LinearLayout btnLinkGoogle= (LinearLayout) m_rootView.findViewById(R.id.linearLayout_google_account_link);

			btnLinkGoogle.setOnTouchListener(m_touchListener);
			btnLinkGoogle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each link row first asks for confirmation, Google with what 3 and Facebook
					// with what 4; onConfirm then opens the matching SNS dialog.
					String msg = String.format(getString(R.string.pals_setting_account_link_confim), "Google");
					showMessageDialog(3, R.drawable.ilife_icon_trash, msg, true);
				}
			});

			LinearLayout btnLinkFacebook = (LinearLayout) m_rootView.findViewById(R.id.linearLayout_facebook_account_link);
			btnLinkFacebook.setOnTouchListener(m_touchListener);
			btnLinkFacebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String msg = String.format(getString(R.string.pals_setting_account_link_confim), "Facebook");
					showMessageDialog(4, R.drawable.ilife_icon_trash, msg, true);
				}
			});

		} else {
			setupDefaultLayout();
		}

		NetUtils.getDeviceCountryCode(getContext());

		heightWeightTextView =(TextView)m_rootView.findViewById(R.id.textview_info);

		// Height is in centimetres and weight in kilograms, as the metric branch labels them.
		float height= watchSettings.getProfileHeight();
		float weight= watchSettings.getProfileWeight();


		WorkoutFormatter fmt = new WorkoutFormatter(getActivity());
		if (fmt.isMetric()) {
			heightWeightTextView.setText(String.format("%.1f %s - %.1f %s", height, getString(R.string.ma_display_cm), weight, getString(R.string.ma_display_kg)));
		} else {
			// The inch remainder is truncated, not rounded. Example: 175 cm is about 68.9 in, so
			// feet = 5 and inch = (int)(68.9 - 60) = 8, shown as "5 ft 8 in".
			float inches = DeviceUtils.cmToInches(height);
			int feet = (int) (inches / 12);
			int inch = (int) (inches - (double)feet * 12);
			float pounds = DeviceUtils.kgToPounds(weight);
			heightWeightTextView.setText(String.format("%d %s %d %s - %.1f %s", feet, getString(R.string.imperial_feet), inch, getString(R.string.imperial_inches), pounds, getString(R.string.imperial_pounds)));
		}
		m_btnToggleA= m_rootView.findViewById(R.id.button_switch_on_off_1);
		m_btnToggleA.setOnTouchListener(m_touchListener);
		// Each toggle button only flips its checkbox; the checkbox listener then stores the new
		// state.
		m_btnToggleA.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				firstToggleCheckBox.setChecked(!firstToggleCheckBox.isChecked());
			}
		});

		m_btnToggleB= m_rootView.findViewById(R.id.button_switch_on_off_2);
		m_btnToggleB.setOnTouchListener(m_touchListener);
		m_btnToggleB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				secondCheckBox.setChecked(!secondCheckBox.isChecked());
			}
		});

		WatchSettings privacySettings = WatchSettings.getInstance(getContext());

		firstToggleCheckBox =(CheckBox)m_rootView.findViewById(R.id.checkbox_switch_on_off_1);
		// A stored time of 0 or more means "on". Checking stores the current time in epoch
		// seconds, and unchecking stores -1.
		firstToggleCheckBox.setChecked(privacySettings.getPrivacyDiaryTime() >= 0);
		firstToggleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				WatchSettings watchSettings = WatchSettings.getInstance(getContext());
				watchSettings.setPrivacyDiaryTime(isChecked ? System.currentTimeMillis()/1000:-1);
			}
		});


		secondCheckBox =(CheckBox)m_rootView.findViewById(R.id.checkbox_switch_on_off_2);
		secondCheckBox.setChecked(privacySettings.getPrivacyGpsTime() >= 0);
		secondCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				WatchSettings watchSettings = WatchSettings.getInstance(getContext());
				watchSettings.setPrivacyGpsTime(isChecked ? System.currentTimeMillis()/1000:-1);
				// Turning GPS sharing on also checks the background location permission.
				if (isChecked) {
					MapHelper.checkBackgroundLocationPermission(getActivity(), true);

				}
			}
		});

		// When bit 0 of fragmentFlag is clear, the GPS section is hidden; for example, flag 2
		// hides it and flag 3 shows it. When the section is shown and GPS sharing is already on,
		// the permission check runs again.
		if ((fragmentFlag & 1) == 0) {
			ViewGroup layoutGpsSetting = (ViewGroup) m_rootView.findViewById(R.id.layout_gps_setting);
			if (layoutGpsSetting!= null) {
				layoutGpsSetting.setVisibility(View.GONE);
			}
		} else if (privacySettings.getPrivacyGpsTime() >= 0) {
			MapHelper.checkBackgroundLocationPermission(getActivity(), true);

		}

		return m_rootView;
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

		// While this is false, showOrDeferDialog queues commands instead of showing them.
		m_bResumed= false;
	}

	/**
	 * Shown when a permission was denied and the system will not ask again. It cannot be dismissed
	 * without OK, which opens the app's details page in system settings on API 23+.
	 */
	@SuppressLint("ValidFragment")
	public static class PermissionRationaleDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert))
					.setIcon(R.drawable.ilife_icon_exclamation_point)
					.setTitle(R.string.ma_permission_denied)
					.setMessage(String.format(getString(R.string.ma_permission_denied_message), getString(R.string.app_name)))
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							if (Build.VERSION.SDK_INT >= 23) {
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
								startActivity(intent);
							}
						}
					}).create();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result, as with an interrupted request, is ignored. Only grantResults[0] is
		// checked because each request asks for one permission.
		if (grantResults.length <= 0) {
			return;
		}


		DialogFragment permissionRationaleDialog;
		switch (requestCode) {
			case 110: {
				// camera permission
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					launchCamera();
				} else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
					permissionRationaleDialog = new PermissionRationaleDialog();
					permissionRationaleDialog.show(getChildFragmentManager(), "ASK_PERMISSION");
				}
				break;
			}
			case 107: {
				// storage permission for the gallery
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					pickImage();
				} else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
					permissionRationaleDialog = new PermissionRationaleDialog();
					permissionRationaleDialog.show(getChildFragmentManager(), "ASK_PERMISSION");
				}
				break;
			}
		}
	}

	/**
	 * Sets the title, replays any deferred command, then checks the access token. When the token
	 * is missing or expired and the host is a FitnessPalsSettingsActivity, this fragment is
	 * popped.
	 */
	@Override
	public void onResume() {

		super.onResume();

		m_bResumed= true;

		((MAAccountSettingActivity)getActivity()).setActionBarTitle(true,fragmentTitle != null && fragmentTitle.length() > 0 ? fragmentTitle : getString(R.string.profile));

		// m_bResumed is already true, so the replayed command is shown immediately before the
		// queue is cleared.
		if(m_waitReqId > PalsAccountDialog.RESULT_NONE) {
			showOrDeferDialog(m_waitReqId, m_waitReqDataAry);
			m_waitReqId= PalsAccountDialog.RESULT_NONE;
		}

		NetAccessToken tkn= NetAccessToken.load();
		if(tkn == null || tkn.isExpired()) {
			FragmentActivity activity=getActivity();
			if(activity instanceof FitnessPalsSettingsActivity){
				((FitnessPalsSettingsActivity)activity).popFragment();
			}



		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Temporary paths and the deferred command are saved because camera, gallery and crop
		// results can arrive after the fragment has been recreated.
		outState.putString("m_tmpPicFile", m_tmpPicFile);
		outState.putString("m_tmpCropFile", m_tmpCropFile);

		outState.putInt("m_waitReqId", m_waitReqId);
		outState.putStringArray("m_waitReqDataAry", m_waitReqDataAry);

		outState.putInt("flag",fragmentFlag);
		outState.putString("title",fragmentTitle);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

	}

	/**
	 * Used for types other than 1 and 4, and again after a quick account is linked (what 5 in
	 * onConfirm). It shows the SNS section with the Facebook (2) or Google (3) icon. The reminder
	 * shows the stored email, or a link prompt for that type when no email is stored.
	 */
	private void setupDefaultLayout() {
		m_rootView.findViewById(R.id.layout_account_link).setVisibility(View.GONE);
		m_rootView.findViewById(R.id.layout_sns_account).setVisibility(View.VISIBLE);
		ImageView bgImg = (ImageView)m_rootView.findViewById(R.id.layout_button_edit_uid_bg);
		int acctType = m_profileInfo.accountType;
		if (acctType == 2) {
			bgImg.setImageResource(R.drawable.ilife_icon_fb3x);
		} else if (acctType == 3) {
			bgImg.setImageResource(R.drawable.ilife_icon_google_v);
		}

		m_linkReminderView =  m_rootView.findViewById(R.id.layout_link_reminder);
		// The reminder row is disabled on both branches, so it never reacts to taps.
		m_linkReminderView.setEnabled(false);

		TextView textViewLinkReminder=m_rootView.findViewById(R.id.textview_link_reminder);
		if (m_profileInfo.email.isEmpty() == false) {
			m_linkReminderView.setEnabled(false);
			textViewLinkReminder.setTextColor(getActivity().getResources().getColor(R.color.common_text_gray));
			String txt=m_profileInfo.email;
			textViewLinkReminder.setText(txt);
		} else {
			if (acctType == 3) {
				String txt=getString(R.string.google_link_confirm);
				textViewLinkReminder.setText(txt);
			} else if (acctType == 2) {
				String txt=getString(R.string.fb_link_confirm);
				textViewLinkReminder.setText(txt);
			}
		}

		ImageView arrowButton=(ImageView) m_rootView.findViewById(R.id.button_link);
		arrowButton.setVisibility(View.INVISIBLE);
		((ViewGroup)m_rootView.findViewById(R.id.layout_quick_log_instruction)).setVisibility(View.GONE);

		TextView textViewPassword=m_rootView.findViewById(R.id.textView_password);
		textViewPassword.setVisibility(View.INVISIBLE);

	}

	@Override
	public void onCommandResult(int command, int result, Object userData) {

		// A successful logout or delete signs out of the linked Google or Facebook account and
		// clears the terms-of-use flag and the last-club flag. A failed logout returns. A failed
		// delete returns only on RESULT_NO_NETWORK; any other failure still clears the token and
		// closes the activity.
		if(command == PalsAccountDialog.CMD_LOGOUT || command == PalsAccountDialog.CMD_DELETE_ACCOUNT) {
			if (result == PalsAccountDialog.RESULT_SUCCESS) {
				if (m_profileInfo.accountType == 3) {
					SnsManager.forType(SnsType.GOOGLE).getAuthenticator().logout(getActivity());
				} else if (m_profileInfo.accountType == 2) {
					SnsManager.forType(SnsType.FACEBOOK).getAuthenticator().logout(getActivity());
				}

				SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(getContext());

				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("MA_AGREE_TERM_OF_USED", false);
				editor.commit();
				PalsHelper.saveLastActiveQsportClub(getActivity(), false);
			} else if (command == PalsAccountDialog.CMD_DELETE_ACCOUNT) {
				if(result == PalsAccountDialog.RESULT_NO_NETWORK) {
					return;
				}
			} else {
				return;
			}

			// Teardown shared by the cases above: cancel notifications, drop the stored token,
			// close the activity.
			PalsHelper.cancelNotification(getActivity());
			NetAccessToken.save(null);
			getActivity().finish();
		} else if(command == PalsAccountDialog.CMD_UPDATE_PROFILE) {
			// Settings are reloaded first, so the changes below are applied on top of what is
			// currently stored.
			m_profileInfo= FitnessPalsSettings.load(getActivity());
			if(result == PalsAccountDialog.RESULT_SUCCESS) {
				String[] savedAry= (String[])userData;

				String saveDataName= savedAry[0];
				ByteXor.Gender saveGender= ByteXor.Gender.fromCode(savedAry[1]);
				String savePassword= savedAry[2];
				// The permission entry must be numeric; Integer.valueOf throws on any other text.
				int saveSharingPermission= Integer.valueOf(savedAry[3]);
				String saveDataNickname= savedAry[4];
				String saveDataWhatsup= savedAry[5];
				String saveDataPersonalUrl= savedAry[6];
				String saveRegion = savedAry[7];

				if(!TextUtils.isEmpty(saveDataName)) {
					nameTextView.setText(saveDataName);
					m_profileInfo.userName= saveDataName;
				}

				if(saveGender != ByteXor.Gender.UNKNOWN) {
					m_profileInfo.gender= PalsHelper.toGenderCode(saveGender);
				}

				if(!TextUtils.isEmpty(savePassword)) {
					// The password is stored as sent, Base64-encoded. Quick accounts also keep a
					// decoded copy in quickPwd for the subtitle.
					m_profileInfo.password= savePassword;
					if (m_profileInfo.accountType == 4) {
						m_profileInfo.quickPwd = DeviceUtils.decodeBase64(savePassword);
					}

				}

				// -1 marks "permission not changed", matching what the callers of
				// showProfileDialogWithCurrent pass.
				if(saveSharingPermission != -1) {
					m_profileInfo.sharingPermission= saveSharingPermission;
					updateCheckBoxes(saveSharingPermission);
				}


				if(!TextUtils.isEmpty(saveRegion)) {
					m_profileInfo.region= saveRegion;
					String.format("%s %s", getContext().getString(R.string.pals_setting_region), PalsHelper.translateTypeName(getActivity(), m_profileInfo.region));
				}

				if (m_profileInfo.accountType == 4) {
					String txt = String.format("%s %s", getString(R.string.pals_setting_quickpwd), m_profileInfo.quickPwd);
					subtitleTextView.setText(txt);
				}
				// Settings are saved first, then the team cache is updated with the new user name
				// and nickname.
				FitnessPalsSettings.saveSettings(getActivity(), m_profileInfo);
				TeamInfoCache.updateTeamDetails(getActivity(), m_profileInfo.userId, m_profileInfo.userName, m_profileInfo.nickname);

				Toast.makeText(getActivity(), getString(R.string.pals_setting_updated), Toast.LENGTH_SHORT).show();
			} else {
				// On failure, the checkboxes return to the stored permission bits.
				updateCheckBoxes(m_profileInfo.sharingPermission);
			}
		} else if(command == PalsAccountDialog.CMD_UPDATE_PICTURE) {
			if(result == PalsAccountDialog.RESULT_SUCCESS) {
				// The sticker is shown from the crop file before that file is deleted below. The
				// new picture URL is taken from userData[0] and saved.
				applyPhotoSticker(m_tmpCropFile);

				Toast.makeText(getActivity(), getString(R.string.pals_setting_updated), Toast.LENGTH_SHORT).show();
				String[] savedAry= (String[])userData;
				FitnessPalsSettings palsSettings = FitnessPalsSettings.load(getContext());
				palsSettings.picUrl = savedAry[0];
				FitnessPalsSettings.saveSettings(getContext(), palsSettings);
			}

			// Both temporary files are deleted whatever the upload result.
			try {
				File f= new File(m_tmpPicFile);
				if(f.exists()) {
					f.delete();
				}
			} catch(Exception e) {
			}

			try {
				File f= new File(m_tmpCropFile);
				if(f.exists()) {
					f.delete();
				}
			} catch(Exception e) {
			}
		} else if (command == PalsAccountDialog.CMD_THIRD_PARTY_BIND) {
			// A successful bind turns the account into type 1 with the returned email. Message
			// what 1 then logs out in onConfirm.
			if(result == PalsAccountDialog.RESULT_SUCCESS) {

				String[] savedAry= (String[])userData;
				String accountName = savedAry[0];
				String msg= getString(R.string.score_link_success);
				FitnessPalsSettings profileInfo = FitnessPalsSettings.load(getActivity());
				profileInfo.accountType = 1;
				profileInfo.email = accountName;
				FitnessPalsSettings.saveSettings(getActivity(), profileInfo);

				showMessageDialog(1, R.drawable.ilife_icon_success, msg, false);
			}
		} else if (command == PalsAccountDialog.CMD_QUICK_ACCOUNT_LINK) {
			if (result == PalsAccountDialog.RESULT_SUCCESS) {

				String[] savedAry = (String[]) userData;
				String uid = savedAry[0];
				String msg = getString(R.string.quick_reg_link_success);
				m_profileInfo = FitnessPalsSettings.load(getActivity());
				// The first entry picks the type: "google" gives 3, anything else, such as "fb",
				// gives 2. The second entry becomes thirdPartyId, and the email is cleared.
				// Message what 5 then redraws through setupDefaultLayout.
				m_profileInfo.accountType = uid.equalsIgnoreCase("google") ? 3 : 2;
				m_profileInfo.thirdPartyId = savedAry[1];
				m_profileInfo.email = "";
				FitnessPalsSettings.saveSettings(getActivity(), m_profileInfo);

				showMessageDialog(5, R.drawable.ilife_icon_success, msg, false);
			}
		}
	}

	@Override
	public void onConfirm(int what) {
		// what codes: 1 log out after a bind, 2 confirm delete, 3 link Google, 4 link Facebook, 5
		// redraw after a quick-account link.
		if (what == 1) {
			FitnessPalsSettings.logout(getActivity(), true);
			NetAccessToken.save(null);
			getActivity().finish();
		} else if (what == 2) {
			showOrDeferDialog(PalsAccountDialog.CMD_DELETE_ACCOUNT, null);
		} else if (what == 3) {
			showLinkGoogleDialog();
		} else if (what == 4) {
			showLinkFacebookDialog();
		} else if (what == 5) {
			setupDefaultLayout();
		}
	}

	@Override
	public void onCancel2(int what) {
	}

	/**
	 * Maps sharing-permission bits to the boxes: 2 to first, 16 to third, 4 to fourth, 8 to fifth.
	 * Example: 18 = 16 + 2 checks the first and third boxes and unchecks the other two.
	 */
	private void updateCheckBoxes(int saveSharingPermission) {
		if (firstCheckBox == null)
			return;
		firstCheckBox.setChecked((saveSharingPermission & 2) == 2);
		thirdCheckBox.setChecked((saveSharingPermission & 16) == 16);
		fourthCheckBox.setChecked((saveSharingPermission & 4) == 4);
		fifthCheckBox.setChecked((saveSharingPermission & 8) == 8);

	}

	@Override
	public void onDialogResult(int inputFlag, int resultFlag, Object extra) {
		// A Google profile result starts CMD_QUICK_ACCOUNT_LINK with {"google", person id};
		// onCommandResult maps "google" to account type 3.
		if (inputFlag == SnsFriendDialogFragment.REQ_ABOUT_ME) {
			if (resultFlag == SnsFriendDialogFragment.RESULT_SUCCESS) {
				SnsRequest.PersonResponse response = (SnsRequest.PersonResponse)extra;
				String userName[] = new String[] { "google", String.valueOf(response.person.id) };
				FragmentManager fm= getChildFragmentManager();
				if(fm.findFragmentByTag("FP_REQUEST_ID_3RD_LINK_QUICK_ACC") == null) {
					PalsAccountDialog dialog= PalsAccountDialog.newInstance(PalsAccountDialog.CMD_QUICK_ACCOUNT_LINK, userName);
					dialog.show(fm, "FP_REQUEST_ID_3RD_LINK_QUICK_ACC");
				}
			}
		}
	}

	@Override
	public void onShareResult(int inputFlag, int resultFlag, Object extra) {
		// A Facebook result starts the same link command with {"fb", person id}. It uses the same
		// tag as the Google path, so only one link request can be open at a time.
		if (inputFlag == SnsShareFragment.TYPE_ABOUT_ME) {
			if (resultFlag == SnsShareFragment.RESULT_OK) {
				SnsRequest.PersonResponse response = (SnsRequest.PersonResponse)extra;
				String userName[] = new String[] { "fb", String.valueOf(response.person.id) };
				FragmentManager fm= getChildFragmentManager();
				if(fm.findFragmentByTag("FP_REQUEST_ID_3RD_LINK_QUICK_ACC") == null) {
					PalsAccountDialog dialog= PalsAccountDialog.newInstance(PalsAccountDialog.CMD_QUICK_ACCOUNT_LINK, userName);
					dialog.show(fm, "FP_REQUEST_ID_3RD_LINK_QUICK_ACC");
				}
			}
		}
	}
}
