/*
 * Builds one of four alert dialogs, chosen by the integer tag that newInstance stores with the
 * title and message in the argument bundle. Results go only to a parent fragment that implements
 * Callback, each with that tag. Tag 1004 is a single-choice list of wear directions. Its choice is
 * written straight into WatchSettings by applyChoice, which on non-legacy devices may open a
 * second dialog showing how to wear the watch. onDismiss reports a cancel on every dismissal, so a
 * parent can receive a confirm and then a cancel for the same dialog.
 */
package com.pelvador.ilife.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;

import java.util.UUID;

public class SettingAlertFragment extends DialogFragment {

    /**
     * Set in onCreateDialog and used later by applyChoice, so it is only valid once the dialog has
     * been created.
     */
    private WatchSettings deviceManager;
    private View contentView;
    private AlertDialog dialog;


    /**
     * True only when a saved device exists and its UUID equals SPECIAL_WATCH_UUID. No device or a
     * null UUID gives false.
     */
    private boolean isSpecialDevice() {
        WatchSettings.SavedDevice device = WatchSettings.getInstance(getContext()).getDeviceInfo();
        if (device!=null){
            UUID mUUID = device.uuid;
            if (mUUID == null) return false;
            else return BleUuids.SPECIAL_WATCH_UUID.equals(mUUID);
        }
        return false;
    }
    /**
     *判斷是否為舊設備
     * */
    private boolean isLegacyDevice(){
        WatchSettings.SavedDevice device = WatchSettings.getInstance(getContext()).getDeviceInfo();
        // With no saved device or no UUID, the device is not treated as legacy, so the wrist
        // diagram is shown.
        if (device==null) return false;
        UUID mUUID = device.uuid;
        if (mUUID == null) return false;
        else return  BleUuids.LEGACY_WATCH_UUID_1.equals(mUUID)||
                BleUuids.LEGACY_WATCH_UUID_3.equals(mUUID)||
                BleUuids.LEGACY_WATCH_UUID_5.equals(mUUID)||
                BleUuids.LEGACY_WATCH_UUID_2.equals(mUUID)||
                BleUuids.LEGACY_WATCH_UUID_4.equals(mUUID)||
                BleUuids.LEGACY_WATCH_UUID_6.equals(mUUID)||
                BleUuids.LEGACY_WATCH_UUID_7.equals(mUUID)||
                BleUuids.LEGACY_WATCH_UUID_8.equals(mUUID) ||
                BleUuids.LEGACY_WATCH_UUID_9.equals(mUUID) ||
                BleUuids.LEGACY_WATCH_UUID_10.equals(mUUID) ||
                BleUuids.LEGACY_WATCH_UUID_11.equals(mUUID);
    }

    /**
     * Looked up with getParentFragment, so a host activity that implements this is never called.
     */
    public interface Callback {
        void onDialogConfirmed(int dialog_tag);
        void onDialogCancelled(int dialog_tag);
    }

    /**
     * Create a new instance with the given title, message and dialog tag
     * as arguments.
     */
    public static SettingAlertFragment newInstance(String title, String message, int dialog_tag) {
        // Keeping the inputs in the argument bundle lets them survive when the fragment is
        // recreated, unlike constructor fields.
        SettingAlertFragment f = new SettingAlertFragment();

        // Supply the inputs as arguments.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        // The key "TAG" is read back by every callback and by onCreateDialog to choose the layout.
        args.putInt("TAG", dialog_tag);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Does nothing when the fragment is not nested or its parent does not implement Callback.
     */
    private void notifyParentConfirmed() {
        Fragment parent = getParentFragment();
        if (parent instanceof Callback) {
            ((Callback) parent).onDialogConfirmed(getArguments().getInt("TAG"));
        }
    }

    /**
     *處理方向對話框的選擇
     * */
    private void applyChoice(int opt) {
        // opt here is a list index from the direction list, where 0 is obverse, 1 is reverse and 2
        // turns the gesture screen off. BUTTON_POSITIVE is -1, so this first branch only confirms
        // when the gesture screen is already off.
        if (opt == DialogInterface.BUTTON_POSITIVE && !deviceManager.isGestureScreenOn()) {
            notifyParentConfirmed();
        }
        else {
            // Index 2 turns the gesture screen off and confirms at once, with no diagram.
            if (opt == 2) {
                deviceManager.setGestureScreenOn(false);
                notifyParentConfirmed();
            }
            else {
                // Indexes 0 and 1 store the wear direction and turn the gesture screen on. Any
                // other value changes nothing but still reaches the legacy check below.
                if (opt == 0) {
                    deviceManager.setWearDirection("OBVERSE");
                    deviceManager.setGestureScreenOn(true);
                } else if (opt == 1) {
                    deviceManager.setWearDirection("REVERSE");
                    deviceManager.setGestureScreenOn(true);
                }
                /**
                 *若為舊設備，則不提示左手、右手戴法，只需選擇方向即可
                 * */
                if (isLegacyDevice()){
                    // Example: picking index 1 on a legacy device stores REVERSE, confirms here,
                    // is confirmed again by the list handler and is then reported cancelled by
                    // onDismiss.
                    notifyParentConfirmed();

                }else {
                    // This is a local view for the second dialog and shadows the contentView
                    // field.
                    View contentView = View.inflate(getContext(), R.layout.dialog_wearrist, null);
                    // The special device only swaps the two diagram images and keeps the same
                    // layout.
                    if (isSpecialDevice()) {
                        ImageView ivDiagDeviceL = contentView.findViewById(R.id.iv_device_diag_l);
                        ImageView ivDiagDeviceR = contentView.findViewById(R.id.iv_device_diag_r);
                        ivDiagDeviceL.setBackgroundResource(R.drawable.ic_device_diag_l_e);
                        ivDiagDeviceR.setBackgroundResource(R.drawable.ic_device_diag_r_e);
                    }
                    // The second dialog confirms to the parent only when OK is pressed. Closing it
                    // another way sends nothing from this dialog.
                    AlertDialog.Builder directionBuilder = new AlertDialog.Builder(getContext()).setView(contentView).setTitle(R.string.info_direction).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            notifyParentConfirmed();
                        }
                    });
                    AlertDialog alertDialog = directionBuilder.create();
                    // Stops a touch outside from closing it. The back key can still cancel it,
                    // because it is left cancelable.
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        FragmentActivity activity = getActivity();
        // All three values come from newInstance, so a fragment created without it has no
        // arguments and fails here.
        String message = getArguments().getString("message");
        String title = getArguments().getString("title");
        int tag = getArguments().getInt("TAG");

        deviceManager = WatchSettings.getInstance(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder;

        AlertDialog dialog = null;
        // Tag 1001 has OK and Cancel buttons. Its body comes from a string resource with device
        // names filled in, and the message argument is not used.
        if (tag == 1001) {
            builder = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Fragment parent = getParentFragment();
                            if (parent instanceof Callback) {
                                ((Callback)parent).onDialogConfirmed(getArguments().getInt("TAG"));
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            Fragment parent = getParentFragment();
                            if (parent instanceof Callback) {
                                ((Callback)parent).onDialogCancelled(getArguments().getInt("TAG"));
                            }
                        }
                    });
            // Create the AlertDialog object
            dialog = builder.create();
            // The custom body is set after create, which still takes effect because the dialog has
            // not been shown yet.
            contentView = inflater.inflate(R.layout.layout_default_picking_dialog, null);
            TextView contentText = contentView.findViewById(R.id.default_picking_dialog_content);
            String messageString = getString(R.string.dialg_pickingr_content);
            contentText.setText(DeviceUtils.replaceDeviceNames(getActivity(), messageString));
            dialog.setView(contentView);

        } else if (tag == 1002) {
            // Tag 1002 is a plain title and message with a single OK that confirms.
            builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Fragment parent = getParentFragment();
                    if (parent instanceof Callback) {
                        ((Callback) parent).onDialogConfirmed(getArguments().getInt("TAG"));
                    }
                }
            });
            dialog = builder.create();
        } else if (tag == 1003) {
            // Tag 1003 shows the wrist-diagram layout under the title and has only an OK button.
            // The message argument is not used.
            builder = new AlertDialog.Builder(activity).setTitle(title).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Fragment parent = getParentFragment();
                    if (parent instanceof Callback) {
                        ((Callback) parent).onDialogConfirmed(getArguments().getInt("TAG"));
                    }
                }
            });
            dialog = builder.create();
            contentView = inflater.inflate(R.layout.dialog_wearrist, null);
            dialog.setView(contentView);

        } else if (tag == 1004) {
            // Preselects the current setting: gesture screen off gives 2, otherwise OBVERSE gives
            // 0 and any other direction gives 1.
            int item = 0;
            if (deviceManager != null) {
                String direction = deviceManager.getWearDirection();

                if (!deviceManager.isGestureScreenOn())
                    item = 2;
                else if( direction.equals("OBVERSE"))
                    item = 0;
                else
                    item = 1;
            }
            builder = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setSingleChoiceItems(R.array.directions, item, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int opt) {
                            // Tapping an item applies it at once, since this list has no OK
                            // button. The handler then confirms to the parent and closes the
                            // dialog.
                            applyChoice(opt);

                            // send message back
                            Fragment parent = getParentFragment();
                            if (parent instanceof Callback) {
                                ((Callback)parent).onDialogConfirmed(getArguments().getInt("TAG"));
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                // Cancel only closes the dialog, but onDismiss still reports a
                                // cancel to the parent.
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
            // Create the AlertDialog object
            dialog = builder.create();
        }

        // Every dialog except the direction list ignores back and outside touches, so the user has
        // to press a button.
        if (tag!=1004) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }
        // Kept in the field so the dialog can be reached after onCreateDialog has returned.
        this.dialog = dialog;
        // The window exists once create has run, so the animation style can be set on its
        // attributes before the dialog is shown.
        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
        return dialog;
    }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDismiss (DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // This runs on every dismissal. With tag 1001, pressing Cancel reports onDialogCancelled
        // twice: once from the button and once from here.
        Fragment parent = getParentFragment();
        if (parent instanceof Callback) {
            ((Callback)parent).onDialogCancelled(getArguments().getInt("TAG"));
        }

    }

    @Override
    public void onDestroyView () {
        super.onDestroyView();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
