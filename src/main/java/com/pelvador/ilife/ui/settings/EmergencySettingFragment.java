/*
 * Runs the emergency (SOS) settings screen. It loads EmergencySettings when the view is created,
 * shows the contacts through SosContactAdapter, edits the SOS message in a reused AlertDialog, and
 * writes changes back with EmergencySettings.save. Contacts come from the system picker or from
 * ContactEditDialog. Option, message and error dialogs are child fragments looked up by tag so
 * that a second copy is not stacked, and their results return through onSelectionItemChosen,
 * onContactSaved and onConfirm. Turning SOS on or off goes through setSosEnabled, which sends a
 * DeviceSettings flag through the bound SensorService and records a switch-on only when that send
 * succeeds, while a switch-off is recorded either way. The service is bound in onCreate and
 * unbound in onDestroy, and sensorService stays null until it connects.
 */
package com.pelvador.ilife.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelvador.bluetooth.le.profile.sensor.DeviceSettings;
import com.pelvador.ilib.ContactItem;
import com.pelvador.ilib.EmergencySettings;
import com.pelvador.ilib.service.ActivityTracker;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilife.R;
import com.pelvador.ilife.iLifeApp;
import com.pelvador.ilife.ui.ChoiceDialogFragment;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.util.DisplayUtils;
import com.pelvador.ilife.widget.MessageDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * THE Fragment of SOS(Emergency) Setting Page.
 */
public class EmergencySettingFragment extends Fragment implements ChoiceDialogFragment.SelectionCallback,
        ContactEditDialog.ContactEditListener, MessageDialog.MessageDialogListener {

    private static final String TAG = EmergencySettingFragment.class.getSimpleName();

    // Class member variables
    private View rootView;
    private Context context;
    /**
     * Loaded fresh in onCreateView and then changed in place by the contact, message and toggle
     * handlers. Its contacts list is the same object the adapter renders, so edits appear after
     * notifyDataSetChanged.
     */
    public EmergencySettings sosSettings;
    private Button toggleButton;
    private Button addContactButton;
    private CheckBox enableCheckBox;
    private TextView emptyTextView;
    private TextView sosTextView;
    private ListView contactListView;
    private SosContactAdapter contactAdapter;
    private AlertDialog messageEditDialog;
    private EditText messageEditText;
    /**
     * Position of the contact last tapped in the list. It is set by showContactOptionsDialog and
     * read by delete, edit and the edit branch of onContactSaved; -1 means no contact has been
     * chosen yet.
     */
    private int selectedContactIndex = -1;
    /**
     * Set to false while the system contact picker is open, so a view recreated in the meantime
     * skips the no-contact dialog. It is saved in onSaveInstanceState and set back to true after a
     * picked contact is read.
     */
    private boolean showDialog = true;

    /**
     * Set only by the service connection. While it is null, setSosEnabled cannot reach the device
     * and takes its failure path.
     */
    private SensorService sensorService;
    /**
     * Holds the last add or edit dialog created; the entered values come back through
     * onContactSaved, not through this field.
     */
    private ContactEditDialog contactEditDialog;

    // Bind service
    private ServiceConnection bLEserviceConnection = new ServiceConnection() {
        // A connection that arrives after the fragment has left its activity is ignored, which
        // leaves sensorService null.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            if (getActivity() == null) {
                return;
            }

            SensorService.LocalBinder binder = (SensorService.LocalBinder) iBinder;
            sensorService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            sensorService = null;
        }
    };

    /**
     * The method default SOS Text
     * @param context
     * @return
     */
    public static final String buildSosText(Context context) {
        // Builds the hint shown when no message is saved: the "#SOS#" prefix, one space, then the
        // localised default message.
        return SosText + " " + context.getString(R.string.emergency_setting_default_message);
    }

    /**
     * the method return create {@code EditText} for input the SOS message
     *
     * @return {@code EditText} for input the SOS message
     */
    private EditText createMessageEditText() {
        // Caps typing at 128 characters with a LengthFilter. The six-character "#SOS# " prefix
        // added on save is outside this limit, so a stored message can reach 134 characters.
        int count = 128;
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(count);

        // Converts 10 dp to pixels so the margin around the field scales with screen density.
        int padding = (int) DisplayUtils.dpToPx(10, context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(padding, padding, padding, padding);

        // set layout to myEditText
        EditText editText = new EditText(context);
        editText.setLayoutParams(layoutParams);
        editText.setGravity(Gravity.TOP);
        editText.setMaxLines(10);
        // The watcher reads the OK button of messageEditDialog, so this editor must be created
        // only after the dialog exists, as showMessageEditDialog does.
        editText.addTextChangedListener(sosTextWatcher);
        editText.setBackgroundResource(R.drawable.edit_text_selector);
        editText.setFilters(filters);
        String hint = getString(R.string.emergency_setting_default_message);
        editText.setHint(hint);

        return editText;
    }

    /**
     * On Show
     */
    private void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks the input method to appear without forcing it. This runs from the
        // dialog's onShow, before the field takes focus.
        inputMethodManager.showSoftInput(messageEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * On Hide
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the edit text's window token to hide the keyboard opened for the message dialog;
        // both dialog buttons call this.
        inputMethodManager.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
    }

    /**
     * the method for showing {@code AlertDialog} with {@code EditText}, {@code OK}, {@code CANCEL} button
     */
    private void showMessageEditDialog() {
        // The dialog, its listeners and the edit text are built once and reused on later clicks;
        // only the text is reloaded each time the dialog is shown.
        if (messageEditDialog == null) {

            DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (messageEditText != null) {
                        String text = messageEditText.getText().toString();
                        // A non-empty entry is stored with the prefix, so "Help" becomes "#SOS#
                        // Help". An empty entry is stored as an empty message.
                        if (text.length() > 0) { // append SosText
                            text = SosText + " " + text;
                        }

                        sosTextView.setText(text);
                        sosSettings.message = text;
                        // Saves at once, whether SOS is currently on or off.
                        EmergencySettings.save(context, sosSettings);

                        // Hide keyboard
                        hideKeyboard();
                    }
                }
            };

            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Hide keyboard
                    hideKeyboard();
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(R.string.emergency_setting_sos_message_description)
                    .setPositiveButton(android.R.string.ok, saveListener)
                    .setNegativeButton(android.R.string.cancel, cancelListener);

            // create() runs before createMessageEditText so that the watcher attached there
            // already finds a non-null messageEditDialog.
            messageEditDialog = builder.create();
            messageEditText = createMessageEditText();
            messageEditDialog.setView(messageEditText);
            // Touches outside the dialog do not dismiss it, which leaves OK and Cancel, the two
            // paths that also hide the keyboard.
            messageEditDialog.setCanceledOnTouchOutside(false);

            DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    showKeyboard();

                    messageEditText.requestFocus();

                    // Strip the "#SOS# " prefix before editing
                    String text = sosSettings.message;
                    // The saved text carries the six-character "#SOS# " prefix (five for the tag
                    // plus a space). So "#SOS# Help" (10 characters) is edited as "Help", and
                    // texts of six characters or fewer are shown unchanged.
                    if (text.length() > 6) {
                        text = text.substring(6);
                    }

                    // setText fires the watcher after the dialog is already showing, so the OK
                    // button state matches the loaded text.
                    messageEditText.setText(text);
                    if (sosSettings.message.length() > 0) {
                        // Selecting the whole loaded text lets typing replace the old message in
                        // one step.
                        messageEditText.setSelection(0, text.length());
                    }
                }
            };

            messageEditDialog.setOnShowListener(showListener);
        }

        // Prevents a second show() when the message button is tapped while the dialog is already
        // open.
        if (!messageEditDialog.isShowing()) {
            messageEditDialog.show();
        }
    }

    /**
     * Catch SOS Message watcher, if enter the ok button Enable.
     */
    private TextWatcher sosTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Ignore
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String message = s.toString();

            // Text made only of spaces trims to empty and disables OK. When the field becomes
            // fully empty this check is skipped, and the button keeps its previous state.
            if (message.length() > 0) {
                message = message.trim();

                // AlertDialog gives back its button only after the dialog has been shown. The
                // watcher first fires from setText in onShow, which runs after show().
                Button button = messageEditDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setEnabled(message.length() >= 1);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * The method help for call intent pick mobile phone contact
     */
    private void pickContact() {
        // Cleared before leaving for the picker so that a view recreated while the picker is open
        // does not show the no-contact dialog over the returning result.
        showDialog = false;

        // Set intent to choose Contact
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        // The phone content type makes the picker return a phone data row, from which
        // handlePickedContact reads NUMBER, DISPLAY_NAME and TYPE.
        String type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE;

        Intent intent = new Intent(Intent.ACTION_PICK, uri);
        intent.setType(type);
        // The chosen row comes back in onActivityResult under REQUEST_CODE_CONTACT (1201).
        startActivityForResult(intent, REQUEST_CODE_CONTACT);
    }

    /**
     * Reads the picked contact and adds it to the SOS contact list.
     */
    private void handlePickedContact(Uri contactUri) {
        Context context = getContext();
        ContentResolver resolver = context.getContentResolver();

        // Queries all columns of the URI the picker returned and reads only the first row.
        Cursor cursor = resolver.query(contactUri, null, null, null, null);
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER);
            String hasPhone = cursor.getString(columnIndex);
            // HAS_PHONE_NUMBER is compared as the text "1". Any other value shows the empty-phone
            // error and adds no contact.
            if (hasPhone.equalsIgnoreCase("1")) {
                columnIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String phoneNum = cursor.getString(columnIndex);
                // Only spaces are dropped, so "12 34 56" is stored as "123456"; other separators
                // are kept.
                phoneNum = phoneNum.replace(" ", "");

                columnIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                String name = cursor.getString(columnIndex);

                columnIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE);
                int type = cursor.getInt(columnIndex);
                // Keeps the phone TYPE column with the contact, whereas manual entries from
                // onContactSaved use type 0.
                addContact(name, phoneNum, type);

                // Redraws the list with the new contact and saves the settings.
                refreshContactList(true);
            } else {
                String errMsg = getString(R.string.emergency_setting_error_empty_phone);
                showErrorDialog(errMsg);
            }

            // Set back to true only when the picker returned a row; an empty cursor leaves the
            // flag false.
            showDialog = true;
        }
    }

    /**
     * the method If you want more Contact number, add the Contact list.
     *
     * @param name name
     * @param phoneNum phone Number
     * @param type Mobile phone type
     */
    private void addContact(String name, String phoneNum, int type) {
        // Adds through EmergencySettings.addContact. The add-options dialog stops offering
        // additions once MAX_CONTACT_COUNT (6) contacts exist.
        ContactItem item = new ContactItem(name, phoneNum, type);
        sosSettings.addContact(item);

        // Enable SOS function if it isn't.
        if (!sosSettings.enabled) {
            boolean enable = true;
            // Adding a contact switches SOS on when it is off. The device send can fail, so
            // enabled is read again before permissions are requested.
            setSosEnabled(enable);

            if (sosSettings.enabled) {
                requestSmsAndCallPermissions();
            }
        }
    }

    /**
     * the method for Call Phone Permission check, if not can not call the services
     */
    private void requestSmsAndCallPermissions() {
        // Runtime permissions exist from API 23 (Android 6.0). On older versions the install-time
        // grants apply and nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {
                    Manifest.permission.SEND_SMS,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE
            };

            int i;
            int size = permissions.length;
            List<String> deniedPermissions = new ArrayList<>();
            // Collects only the permissions not yet granted. Once all five are granted a repeat
            // call asks for nothing, and a single missing one, say CALL_PHONE, is requested on its
            // own.
            for (i = 0; i < size; i += 1) {
                String permission = permissions[i];
                if (PermissionChecker.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permission);
                }
            }

            // Request permission(s)
            size = deniedPermissions.size();
            if (size > 0) {
                permissions = new String[size];

                for (i = 0; i < deniedPermissions.size(); ++i) {
                    permissions[i] = deniedPermissions.get(i);
                }

                // The request goes through DeviceUtils with the activity;
                // REQUEST_CODE_PHONE_PERMISSION (112) identifies the answer in
                // onRequestPermissionsResult.
                DeviceUtils.requestPermissions(permissions, getActivity(), REQUEST_CODE_PHONE_PERMISSION);
            }
        }
    }

    /**
     * the method for check Contacts Permission check, if not can not call the services
     */
    private void checkContactPermissionAndPick() {
        String permission = Manifest.permission.READ_CONTACTS;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without READ_CONTACTS the picker is not opened here. onRequestPermissionsResult
            // opens it once the grant arrives under REQUEST_CODE_CONTACT_PERMISSION (50).
            if (PermissionChecker.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                DeviceUtils.requestPermissionIfNeeded(permission,
                        getActivity(), REQUEST_CODE_CONTACT_PERMISSION);

            } else {
                pickContact();
            }

        } else {
            pickContact();
        }
    }

    /**
     * Catch On/Off button Enable.
     *
     * @param on TRUE is open else is close
     * @return TRUE is set value successful
     */
    private boolean setSosEnabled(boolean on) {
        // Returns false only when the device command could not be sent. Every caller in this class
        // ignores the returned value.
        boolean ok = true;

        // Ignore if the state is already set.
        if (on == sosSettings.enabled) {
            // No device command is sent when the saved state already matches, but the checkbox is
            // still resynced. For example, checking the box with no contacts arrives here as off
            // while enabled is already false, so the box is unchecked again.
            enableCheckBox.setChecked(on);
            return ok;
        }

        // Send command to bluetooth
        DeviceSettings deviceSettings = ((iLifeApp) getActivity().getApplication())
                .getDeviceManager().buildWatchInfo().setFlag4000(on);

        // Send command to bluetooth
        SensorService sensorService = this.sensorService;
        // Stays false when no service is bound, so a missing connection takes the same path as a
        // failed send.
        boolean result = false;
        if (sensorService != null) {
            result = sensorService.updateDeviceSettings(deviceSettings);
        }

        // On success the activity's connection error state is cleared. The checkbox, the stored
        // flag and the saved settings then all move to the new state.
        if (result) {
            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof EmergencySettingActivity) {
                ((EmergencySettingActivity) activity).setConnectionError(false);
            }

            enableCheckBox.setChecked(on);
            sosSettings.enabled = on;
            EmergencySettings.save(getContext(), sosSettings);

            Context context;
            String deviceOnOffWhere;
            String deviceOnOffMessage = getString(R.string.all_ok);
            // Both branches use the application context; only the location string passed to the
            // log differs, a fixed tag in debug mode and a resource string otherwise.
            if (ActivityTracker.debugMode) {
                context = getActivity().getApplicationContext();
                deviceOnOffWhere = "EmergencySettingFragment-setSosEnabled";
            } else {
                context = getActivity().getApplicationContext();
                deviceOnOffWhere = getString(R.string.loc_ble_fail_reason);
            }

            ActivityTracker.logDeviceOnOff(context, deviceOnOffWhere, deviceOnOffMessage, true);

            // Switching SOS on also shows the rule explanation dialog.
            if (on) {
                String message = getString(R.string.emergency_setting_rec_rule);
                showMessageDialog(message, false);
            }

        } else {
            ok = false;
            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof EmergencySettingActivity) {
                ((EmergencySettingActivity) activity).setConnectionError(true);
            }

            // A failed switch-off is still recorded locally as off. A failed switch-on unchecks
            // the box and leaves enabled false.
            if (!on) {
                enableCheckBox.setChecked(on);
                sosSettings.enabled = on;
                EmergencySettings.save(getContext(), sosSettings);
            } else {
                enableCheckBox.setChecked(!on);
                deviceSettings.setFlag4000(!on);
            }

            String message = getString(R.string.error_no_connected_device);
            // With no service the status is 0 and the generic no-device message is kept; statuses
            // 3, 4 and 5 from getBleConnState select the disconnected message.
            int status = sensorService != null ? sensorService.getBleConnState() : 0;
            if (status == 3 || status == 4 || status == 5) {

                message = getString(R.string.error_ble_disconnected);
            }

            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }

        return ok;
    }

    /**
     * Handles a click on the SOS on/off toggle.
     *
     * @param on requested state
     */
    private void onSosToggleClicked(boolean on) {
        // Permissions are requested before the contact check, so they are asked for even when the
        // switch-on is then refused because there are no contacts.
        if (on) {
            requestSmsAndCallPermissions();

            // With no contacts the request is turned into a switch-off, so setSosEnabled keeps SOS
            // off and unchecks the box.
            if (sosSettings.getContactCount() <= 0) {
                on = false;
                showMessageDialog(getString(R.string.emergency_setting_error_no_contact), false);
                emptyTextView.setVisibility(View.VISIBLE);
            }
        }

        setSosEnabled(on);
    }

    /**
     * Show message dialog.
     *
     * @param message message text
     * @param deleteDialog TRUE for the delete confirmation dialog
     */
    private void showMessageDialog(String message, boolean deleteDialog) {

        // Separate tags let a delete confirmation and an information message exist at the same
        // time, while a second dialog with the same tag is not added.
        String tag = "DIALOG_MSG";
        if (deleteDialog) {
            tag = "DIALOG_DELETE_CON";
        }

        FragmentManager manager = getChildFragmentManager();
        if (manager.findFragmentByTag(tag) == null) {
            int buttonId = android.R.string.ok;

            int iconId = 0;
            if (!deleteDialog) {
                iconId = R.drawable.ic_action_alert_warning_circle;
            }

            // The delete variant is a prompt (type 4) with a Cancel button and no icon. onConfirm
            // acts only on that type, so the plain message (type 5) just closes.
            int type = DIALOG_TYPE_MESSAGE;
            if (deleteDialog) {
                type = DIALOG_TYPE_PROMPT;
            }

            String title = getString(R.string.dialog_title_message);
            if (deleteDialog) {
                title = getString(R.string.all_delete);
            }

            String negativeText = null;
            if (deleteDialog) {
                negativeText = getString(android.R.string.cancel);
            }

            MessageDialog dialog = MessageDialog.newInstance(type,
                    iconId, title, message, getString(buttonId), negativeText
            );

            dialog.show(manager, tag);
        }
    }

    /**
     * Show add contact option dialog.
     */
    private void showAddOptionsDialog() {
        int count = sosSettings.getContactCount();
        // Refuses the addition once exactly MAX_CONTACT_COUNT (6) contacts are stored and reports
        // this through the error dialog.
        if (count == MAX_CONTACT_COUNT) {
            String message = getString(R.string.emergency_setting_error_cant_add_contact);
            showErrorDialog(message);
            return;
        }

        String[] items = {
                getString(R.string.emergency_setting_add_from_contact_list),
                getString(R.string.emergency_setting_add_manually)
        };

        FragmentManager manager = getChildFragmentManager();
        String tag = "DIALOG_OPTION_ADD";
        if (manager.findFragmentByTag(tag) == null) {
            // REQCODE_ADD_OPTION tells onSelectionItemChosen that index 0 means picking from
            // contacts and index 1 means manual entry.
            ChoiceDialogFragment dialog = ChoiceDialogFragment.newInstance(
                    REQCODE_ADD_OPTION, null, items, null, false);
            dialog.show(manager, tag);
        }
    }

    /**
     * Show add SOS contact option dialog.
     *
     * @param contactIndex position in list
     */
    private void showContactOptionsDialog(int contactIndex) {
        // Stored before the dialog appears, because the delete and edit choices come back later
        // through callbacks that carry only the option index.
        selectedContactIndex = contactIndex;

        String[] items = {
                getString(R.string.all_delete), getString(R.string.all_edit)
        };

        FragmentManager manager = getChildFragmentManager();
        String tag = "DIALOG_OPTION_CONTACT";
        if (manager.findFragmentByTag(tag) == null) {
            ChoiceDialogFragment dialog = ChoiceDialogFragment.newInstance(
                    REQCODE_CONTACT_OPTION, null, items, null, false);
            dialog.show(manager, tag);
        }
    }

    /**
     * Show add contact dialog.
     */
    private void showAddContactDialog() {
        FragmentManager manager = getChildFragmentManager();
        String tag = "DIALOG_EDIT_CONTACT";
        if (manager.findFragmentByTag(tag) == null) {
            // Opens in CONTACT_MODE_ADD with an empty name and number; onContactSaved receives
            // this mode back as callId.
            contactEditDialog = ContactEditDialog.newInstance(
                    CONTACT_MODE_ADD, "", "");

            contactEditDialog.show(manager, tag);
        }
    }

    /**
     * Show edit contact dialog.
     */
    private void showEditContactDialog(String contactName, String contactNumber) {
        FragmentManager manager = getChildFragmentManager();
        String tag = "DIALOG_EDIT_CONTACT";
        if (manager.findFragmentByTag(tag) == null) {
            // Shares the add dialog's tag, so only one add or edit dialog can be open at a time.
            // CONTACT_MODE_EDIT makes onContactSaved overwrite the selected contact.
            contactEditDialog = ContactEditDialog.newInstance (
                    CONTACT_MODE_EDIT, contactName, contactNumber);

            contactEditDialog.show(manager, tag);
        }
    }

    /**
     * Show error dialog.
     *
     * @param message text to show
     */
    private void showErrorDialog(String message) {
        FragmentManager manager = getChildFragmentManager();
        String tag = "DIALOG_ERROR_MSG";
        if (manager.findFragmentByTag(tag) == null) {
            // Type 0 (DIALOG_TYPE_ERROR) has no branch in onConfirm, so confirming only closes the
            // dialog.
            MessageDialog dialog = MessageDialog.newInstance(
                    DIALOG_TYPE_ERROR, R.drawable.ic_action_navigation_cancel,
                    getString(R.string.dialog_title_error), message,
                    getString(android.R.string.ok), null
            );

            dialog.show(manager, tag);
        }
    }

    /**
     * Delete selected SOS contact.
     */
    private void deleteSelectedContact() {
        if (selectedContactIndex != -1) {
            // Removes by position from the shared list that the adapter also renders.
            sosSettings.contacts.remove(selectedContactIndex);

            // Deleting the last contact also switches SOS off, and a failed device send still
            // records it as off locally.
            if (sosSettings.getContactCount() <= 0) {
                showMessageDialog(getString(R.string.emergency_setting_error_no_contact), false);
                emptyTextView.setVisibility(View.VISIBLE);
                boolean enable = false;
                setSosEnabled(enable);
            }

            // Always saves, so the removal persists even when SOS stays on.
            refreshContactList(true);
        }
    }

    /**
     * Edit selected SOS contact.
     */
    private void editSelectedContact() {
        if (selectedContactIndex != -1) {
            // Opens the edit dialog filled with the stored name and number; the saved values are
            // applied in onContactSaved.
            ContactItem item = sosSettings.contacts.get(selectedContactIndex);
            showEditContactDialog(item.name, item.phoneNumber);
        }
    }

    /**
     * Bind Services
     */
    private void bindSensorService() {
        Intent intent = new Intent(getActivity(), SensorService.class);

        // Flags 0 does not create the service, so sensorService stays null until the service
        // exists and connects.
        getActivity().bindService(intent, bLEserviceConnection, 0);
    }

    /**
     * Un-Bind Services
     */
    private void unbindSensorService() {
        // Skipped when the fragment no longer has an activity at destroy time.
        if (bLEserviceConnection != null) {
            if (getActivity() != null) {
                getActivity().unbindService(bLEserviceConnection);
            }
        }
    }

    /**
     * the method fresh contact list
     *
     * @param withSave write to device Settings
     */
    private void refreshContactList(boolean withSave) {
        // The first call creates the adapter over sosSettings.contacts. Later calls attach the
        // current list, which can be a new object after onCreateView reloads the settings, and
        // redraw.
        if (contactAdapter != null) {
            contactAdapter.contacts = sosSettings.contacts;
            contactAdapter.notifyDataSetChanged();
        } else {
            contactAdapter = new SosContactAdapter(context, sosSettings.contacts);
            contactListView.setAdapter(contactAdapter);
        }

        // The empty label is only hidden here; the callers that detect an empty list are the ones
        // that show it.
        if (sosSettings.contacts.size() > 0) {
            emptyTextView.setVisibility(View.GONE);
        }

        // onCreateView passes false because the list was just loaded; every edit path passes true.
        if (withSave) {
            EmergencySettings.save(context, sosSettings);
        }
    }

    /**
     * ContactEditDialog, Dialog Save button Callback
     *
     * @param callId customize Id
     * @param contactName Contact add name
     * @param contactNumber Contact add number
     */
    @Override
    public void onContactSaved(int callId, String contactName, String contactNumber) {
        // The mode given to ContactEditDialog.newInstance comes back as callId. An unknown id
        // returns before anything is saved.
        switch (callId) {
            case CONTACT_MODE_ADD:
                addContact(contactName, contactNumber, 0);
                break;

            case CONTACT_MODE_EDIT:
                // Uses the index stored by showContactOptionsDialog, so the edited fields land on
                // the contact that was tapped.
                ContactItem item = sosSettings.contacts.get(selectedContactIndex);
                item.name = contactName;
                item.phoneNumber = contactNumber;
                break;

            default:
                return;
        }

        refreshContactList(true);
    }

    /**
     * choice Dialog selection item callback
     *
     * @param requestId selected Id
     * @param selectedIndex selected index
     * @param extraData extraData String
     */
    @Override
    public void onSelectionItemChosen(int requestId, int selectedIndex, String extraData) {
        // REQCODE_ADD_OPTION (0) comes from the add-options dialog and REQCODE_CONTACT_OPTION (1)
        // from the per-contact dialog. In each, any index other than 0 falls to the second choice.
        if (requestId == REQCODE_ADD_OPTION) {
            switch (selectedIndex) {
                case 0: // Add from contact list
                    checkContactPermissionAndPick();
                    break;

                case 1: // Add manually
                default:
                    showAddContactDialog();
                    break;
            }

        } else if (requestId == REQCODE_CONTACT_OPTION) {
            switch (selectedIndex) {
                case 0: // Delete
                    // Deletion waits for the prompt dialog to be confirmed and then runs through
                    // onConfirm.
                    String message = getString(R.string.emergency_setting_confirm_delete_contact);
                    showMessageDialog(message, true);
                    break;

                case 1: // Edit
                default:
                    editSelectedContact();
                    break;
            }
        }
    }

    /**
     * choice Dialog Canceled callback
     *
     * @param requestId selected Id
     * @param extraData extraData String
     */
    @Override
    public void onSelectionCancelled(int requestId, String extraData) {
        // Do nothing.
    }

    /**
     * Delete contact number Dialog callback
     *
     * @param dialogId customize Id
     */
    @Override
    public void onConfirm(int dialogId) {
        // Only the delete prompt (type 4) leads to a deletion.
        if (dialogId == DIALOG_TYPE_PROMPT) {
            deleteSelectedContact();
        }
    }

    // This callback has no interest to this class
    @Override
    public void onCancel2(int dialogId) {}

    /**
     * List adapter for the SOS contacts.
     */
    public class SosContactAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        private List<ContactItem> contacts;

        public SosContactAdapter(Context context, List<ContactItem> contactItemes) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.contacts = contactItemes;
        }

        @Override
        public int getCount() {
            // Reads the size of the shared contacts list directly, so it reflects changes after
            // notifyDataSetChanged.
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns no item and an id of 0; the list's click listener works from the position
            // alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ContactItem item = contacts.get(position);

            // Reuses a recycled row when one is offered and inflates a new one only when none is.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.contact_list_item, null);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.list_item_text);
            textView.setText(item.name);

            textView = (TextView) convertView.findViewById(R.id.list_item_description);
            textView.setText(item.phoneNumber);

            return convertView;
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The toggle button, message button, checkbox and add button all share this listener.
            switch (view.getId()) {
                case R.id.button_toggle_on_off: // On/Off clicked
                    // The plain toggle button requests the opposite of the current checkbox state.
                    onSosToggleClicked(!enableCheckBox.isChecked());
                    break;

                case R.id.text_sos_message:
                    showMessageEditDialog();
                    break;

                case R.id.check_sos_on_off:
                    // The click has already flipped the checkbox, so its new state is the
                    // requested one.
                    onSosToggleClicked(enableCheckBox.isChecked());
                    break;

                case R.id.add_contact_btn:
                    showAddOptionsDialog();
                    break;
            }
        }
    };

    /**
     * Binds the sensor service.
     *
     * @param savedInstanceState save State
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound here and released in onDestroy, so the connection lasts across view re-creations.
        bindSensorService();
    }

    /**
     * Create View and initial all View component
     *
     * @param inflater an inflater
     * @param container a viewGroup
     * @param savedState a bundle
     * @return rootView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // Restores showDialog so that a view rebuilt while the picker was open does not show the
        // no-contact dialog.
        if (savedState != null) {
            showDialog = savedState.getBoolean("bShowDialog");
        }

        setHasOptionsMenu(true);

        Context context = getContext();
        this.context = context;
        // Settings are reloaded each time the view is created, replacing any earlier in-memory
        // copy.
        sosSettings = EmergencySettings.load(context);

        rootView = inflater.inflate(R.layout.setting_emergency_fragment, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        toggleButton = (Button) rootView.findViewById(R.id.button_toggle_on_off);
        toggleButton.setOnClickListener(onClickListener);

        enableCheckBox = (CheckBox) rootView.findViewById(R.id.check_sos_on_off);
        enableCheckBox.setChecked(sosSettings.enabled);
        enableCheckBox.setOnClickListener(onClickListener);

        Button tempButton = (Button) rootView.findViewById(R.id.text_sos_message);
        tempButton.setOnClickListener(onClickListener);

        sosTextView = (TextView) rootView.findViewById(R.id.emergency_setting_message_text);
        // The hint appears only while the saved message is empty.
        sosTextView.setHint(buildSosText(context));
        sosTextView.setText(sosSettings.message);

        emptyTextView = (TextView) rootView.findViewById(R.id.list_empty);

        contactListView = (ListView) rootView.findViewById(R.id.contact_listview);
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int contactIndex, long id) {
                showContactOptionsDialog(contactIndex);
            }
        });

        // With no contacts the adapter is not created. Unless showDialog is false, the no-contact
        // message and the empty label are shown instead.
        if (sosSettings.getContactCount() > 0) {
            refreshContactList(false);
        } else if (showDialog) {
            String dMessage = getString(R.string.emergency_setting_error_no_contact);
            showMessageDialog(dMessage, false);
            emptyTextView.setVisibility(View.VISIBLE);
        }

        addContactButton = (Button) rootView.findViewById(R.id.add_contact_btn);
        addContactButton.setOnClickListener(onClickListener);

        // When SOS is enabled, its permissions are checked again each time the view is built.
        if (sosSettings.enabled) {
            requestSmsAndCallPermissions();
        }

        return rootView;
    }

    /**
     * Check the Contacts permission object Allowed. callback.
     *
     * @param requestCode The request code passed.
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A result with no grant values, such as an interrupted request, is ignored.
        if (grantResults.length <= 0) {
            return;
        }

        if (requestCode == REQUEST_CODE_CONTACT_PERMISSION) {
            // Only the first result is read, since this path requests READ_CONTACTS alone.
            if (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                pickContact();
            }

        } else if (requestCode == REQUEST_CODE_PHONE_PERMISSION) {
            // Checks each permission in the result again instead of reading grantResults. Any one
            // still missing switches SOS off.
            int size = permissions.length;
            for (int i = 0; i < size; ++i) {
                if (PermissionChecker.checkSelfPermission(getActivity(), permissions[i])
                        != PackageManager.PERMISSION_GRANTED) {
                    setSosEnabled(false);
                    break;
                }
            }
        }
    }

    /**
     * Contact picker Activity Result callback
     *
     * @param requestCode customize Id
     * @param resultCode result Code
     * @param result return value
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Only a successful picker result that carries data is handled; a cancelled picker leaves
        // showDialog false.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_CONTACT) {
                if (result != null) {
                    Uri uri = result.getData();
                    handlePickedContact(uri);
                }
            }
        }
    }

    /**
     * Release service and callback
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds after super.onDestroy, matching the bind in onCreate.
        unbindSensorService();
    }

    /**
     * For save show Dialog enable
     *
     * @param bundle save
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Keeps showDialog across recreation so onCreateView can read it back.
        bundle.putBoolean("bShowDialog", showDialog);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
    }

    /**
     * Prefix of the SOS message
     */
    private static final String SosText = "#SOS#";

    /**
     * DialogFragment requestCode key field
     */
    private static final int
            REQCODE_ADD_OPTION = 0,
            REQCODE_CONTACT_OPTION = 1,
            REQUEST_CODE_CONTACT = 1201,
            REQUEST_CODE_PHONE_PERMISSION = 112,
            REQUEST_CODE_CONTACT_PERMISSION = 50;

    /**
     * Contact edit dialog modes
     */
    private static final int
            CONTACT_MODE_ADD = 2,
            CONTACT_MODE_EDIT = 3;

    /**
     * Message dialog types
     */
    private static final int
            DIALOG_TYPE_ERROR = 0,
            DIALOG_TYPE_PROMPT = 4,
            DIALOG_TYPE_MESSAGE = 5;

    /**
     * Maximum number of SOS contacts
     */
    private static final int MAX_CONTACT_COUNT = 6;
}
