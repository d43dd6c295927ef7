/*
 * Shows a single-choice dialog of twelve sport slots: seven outdoor (indices 0–6) and five indoor
 * (7–11). Slots 6 and 11 carry a user-defined name kept in CustomItemStore. onCreateDialog reads
 * the fragment arguments, builds the one-true checkedStates array, snapshots and reconciles the
 * stored custom names, then inflates and binds the views; each selection later rewrites
 * checkedStates and re-applies it to the views. Standard sports either dispatch at once or first
 * pass through a ReminderDialog keyed per sport, while the custom rows open an InputDialog or a
 * WorkoutTypeDialog that answer through this fragment's listener methods. In workout mode the
 * result goes to an OnTypeEditListener as the raw slot index and the custom name goes to
 * WatchSettings; in type mode it goes to an OnSportTypeSelectedListener as a sport type code plus
 * typeName, with the parent fragment tried before the host activity.
 */
package com.pelvador.ilife.ui.workout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.log.Logger;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.InputDialog;
import com.pelvador.ilife.util.DisplayUtils;
import com.pelvador.ilife.widget.ReminderDialog;

/**
 * Dialog fragment for selecting a sport type from outdoor/indoor workout
 * categories. Supports custom user-defined exercise names, reminder prompts,
 * and two dispatch modes (workout editing vs. general type selection).
 */
public class SportTypeDialog extends DialogFragment
		implements View.OnClickListener,
		           WorkoutTypeDialog.ItemActionListener,
		           InputDialog.InputDialogHost,
		           ReminderDialog.ReminderListener {

    /* ── constants & statics ─────────────────────────────────────────── */

    private static final String TAG = SportTypeDialog.class.getSimpleName();

    /* ── callback interfaces ─────────────────────────────────────────── */

    /**
     * Callback interface for when a sport type is selected.
     */
    public interface OnSportTypeSelectedListener {
        /**
         * Called when a sport type is selected.
         */
        void onSportTypeSelected(int sportType, String customName);

        /**
         * Called when the dialog is cancelled.
         */
        void onCustomDialogClosed();
    }

    /**
     * Callback interface for when a workout is edited/saved.
     */
    public interface OnTypeEditListener {
        /**
         * Called when a workout type is edited.
         * @param sportType The index of the selected item in the dialog.
         */
        void onTypeEdited(int sportType);
    }

    /* ── instance fields ─────────────────────────────────────────────── */

    private View dialogView;
    /**
     * The dialog returned by onCreateDialog; the dispatch methods dismiss it once a listener has
     * taken the result.
     */
    private AlertDialog dialog;
    /**
     * Title read from the "sTitle" argument and handed to the AlertDialog builder.
     */
    private String title;
    /**
     * Custom name sent with the selection in type mode. It starts from the "sTypeName" argument
     * (null becomes empty), is cleared by saveCustomString2("") when a non-custom item is picked,
     * and is replaced when a custom name is chosen. Only type mode reads or changes it after
     * onCreateDialog.
     */
    private String typeName;
    /**
     * Snapshot of the four stored custom names taken by CustomItemStore.load in onCreateDialog;
     * syncCustomStrings compares against it, and it is not refreshed afterwards.
     */
    private CustomItemStore customStrings;
    /**
     * Initial selection. In workout mode it is the argument as given; in type mode
     * toSelectionIndex converts it from a sport type code. From then on it is a slot index 0–11
     * that checkCustomString2 and scrollToSelected read, and clicks never change it.
     */
    private int itemIndex;
    /**
     * Chooses between the workout pair of stored names plus OnTypeEditListener dispatch and the
     * record pair plus OnSportTypeSelectedListener dispatch.
     */
    private boolean isWorkout;
    /**
     * Side of the custom row last opened by showTypeCustomDialog; onInputConfirmed and
     * saveAndUpdateCustomString read it to decide whether a new name goes to the outdoor or the
     * indoor side.
     */
    private boolean isOutdoor;

    /**
     * Outdoor custom name as it was when the dialog opened, or typeName when type mode opens on
     * slot 6; restoreCustomString2 writes it back on Cancel.
     */
    private String outdoorCustomString;
    /**
     * Indoor counterpart of outdoorCustomString, taken from typeName when type mode opens on slot
     * 11.
     */
    private String indoorCustomString;
    /**
     * Set once a name has been typed into the InputDialog; only then does the Cancel button call
     * checkCustomString2.
     */
    private boolean customEdited;

    // Radio button checked states
    private boolean[] checkedStates;

    // Outdoor CheckedTextViews
    private CheckedTextView outdoorRunningWalking, outdoorCycling, outdoorHiking, outdoorMountainBiking;
    /**
     * With the row above, these are the outdoor check views for slots 0–6, in the order
     * refreshCheckedStates applies them.
     */
    private CheckedTextView outdoorSkating, outdoorOthers, outdoorCustom;

    // Indoor CheckedTextViews
    private CheckedTextView indoorRunningWalking, indoorGym, indoorYoga, indoorOthers, indoorCustom;

    // Custom text display
    private TextView outdoorCustomText, indoorCustomText;

    /**
     * Constructor - sets this fragment to retain its instance across
     * configuration changes.
     */
    public SportTypeDialog() {
        super();
        // Keeps this fragment instance across configuration changes; onCreateDialog still re-reads
        // the arguments and rebuilds the view and state each time it runs.
        setRetainInstance(true);
    }

    /* ── private helpers ─────────────────────────────────────────────── */

    /**
     * Converts a sport type constant to its index position.
     */
    private int toSelectionIndex(int sportType) {
        // Maps a stored sport type code to a slot: 0→0, 4→1, 5→2, 6→3, 7→4, 1→7, 8→8 and 9→9.
        // Codes 2 and 3 each cover two slots, the plain "others" row and the custom row, and
        // typeName being empty picks between them; e.g. code 3 with typeName "Rowing" gives slot
        // 11, and with an empty typeName it gives slot 10. Unknown codes fall back to slot 0.
        // typeName must already be non-null, which onCreateDialog ensures before calling.
        switch (sportType) {
            case 0:
                return 0;
            case 4:
                return 1;
            case 5:
                return 2;
            case 6:
                return 3;
            case 7:
                return 4;
            case 2:
                if (typeName.equals("")) {
                    return 5;
                }
                return 6;
            case 1:
                return 7;
            case 8:
                return 8;
            case 9:
                return 9;
            case 3:
                if (typeName.equals("")) {
                    return 10;
                }
                return 11;
            default:
                return 0;
        }
    }

    /**
     * Checks if the custom string has been edited and restores it if needed.
     */
    private void checkCustomString2(boolean outdoor) {
        // Runs from the Cancel button after a name was typed. A restore happens only when the
        // dialog opened on that side's custom slot (6 or 11) and the stored workout name no longer
        // equals the opening snapshot. In workout mode, for example, opening on slot 6 with
        // snapshot "Rowing" and typing "Kayak" leaves the store holding "Kayak", so
        // restoreCustomString2 writes "Rowing" back.
        Logger.d(TAG, "checkCustomString() isOutdoor = " + outdoor);
        boolean needsRestore = false;
        if (outdoor) {
            if (!outdoorCustomString.equals(CustomItemStore.getWorkoutOutdoorName(getActivity()))
                    && itemIndex == 6) {
                needsRestore = true;
            }
        } else {
            if (!indoorCustomString.equals(CustomItemStore.getWorkoutIndoorName(getActivity()))
                    && itemIndex == 11) {
                needsRestore = true;
            }
        }
        if (needsRestore) {
            restoreCustomString2(outdoor);
        }
    }

    /**
     * Creates a boolean array for selection states.
     */
    private boolean[] buildSelectionArray(int selectedIndex) {
        // Builds a fresh twelve-slot array with only selectedIndex true. An index outside 0–11
        // yields all false, whereas getSelectedIndex relies on one slot being true.
        int len = 12;
        boolean[] arr = new boolean[len];
        for (int i = 0; i < len; i++) {
            if (i == selectedIndex) {
                arr[i] = true;
            } else {
                arr[i] = false;
            }
        }
        return arr;
    }

    /**
     * Displays a dialog for editing custom text.
     */
    private void showCustomTextDialog() {
        // The "EDIT_TYPE" tag lookup returns early while an input dialog is already showing, so
        // repeated taps open only one.
        FragmentManager fm = getChildFragmentManager();
        String inputTag = "EDIT_TYPE";
        if (fm.findFragmentByTag(inputTag) != null) {
            return;
        }
        Logger.d(TAG, "showDialogEditText");
        // Request id 19 comes back as the kind argument of onInputConfirmed, which ignores any
        // other kind. The request also passes an empty default text and maxLength 64 to
        // InputDialog.
        int dialogId = 19;
        int dialogType = 1;
        String message = getActivity().getResources().getString(R.string.sport_custom_name_prompt);
        String defaultText = "";
        int maxLength = 64;
        int inputType = 1;
        String okLabel = getActivity().getResources().getString(android.R.string.ok);
        boolean cancelable = true;

        DialogFragment inputDialog = InputDialog.newInstance(
                dialogId, dialogType, message, defaultText,
                maxLength, inputType, okLabel, cancelable);
        inputDialog.show(fm, inputTag);
        inputDialog.setCancelable(true);
    }

    /**
     * Obtains and sets default custom strings if none exist.
     */
    private void ensureDefaultCustomString(boolean outdoor) {
        // When the isWorkout-keyed lookup reports -1, the opening snapshot name is passed to
        // addOutdoorItem or addIndoorItem. syncCustomStrings calls this only for a side whose
        // snapshot is not the single-space placeholder.
        Logger.d(TAG, "findTrainCustomString() isOutdoor = " + outdoor);
        if (outdoor) {
            Logger.d(TAG, "outdoorDefCustomString = " + outdoorCustomString);
            int defaultOutdoor = CustomItemStore.findOutdoorItem(getActivity(), isWorkout);
            if (defaultOutdoor == -1) {
                CustomItemStore.addOutdoorItem(getActivity(), outdoorCustomString);
            }
        } else {
            Logger.d(TAG, "indoorDefCustomString = " + indoorCustomString);
            int defaultIndoor = CustomItemStore.findIndoorItem(getActivity(), isWorkout);
            if (defaultIndoor == -1) {
                CustomItemStore.addIndoorItem(getActivity(), indoorCustomString);
            }
        }
    }

    /**
     * Retrieves the array index of the currently selected radio button.
     */
    private int getSelectedIndex() {
        // Linear scan for the first true slot. It relies on checkedStates holding one true entry,
        // which buildSelectionArray gives for any index 0–11.
        int index = 0;
        while (!checkedStates[index]) {
            index++;
        }
        Logger.d(TAG, "getSelectedIdx = " + index);
        return index;
    }

    /**
     * Converts a selection index to its corresponding sport type code.
     */
    private int toSportTypeCode(int selectionIndex) {
        // Reverse of toSelectionIndex. Slots 5 and 6 both give code 2, and slots 10 and 11 both
        // give code 3, so only typeName tells the plain row from the custom row. Slot 0 and
        // unknown slots give 0; e.g. slot 8 gives 8.
        int sportType;
        switch (selectionIndex) {
            case 1:
                sportType = 4;
                break;
            case 2:
                sportType = 5;
                break;
            case 3:
                sportType = 6;
                break;
            case 4:
                sportType = 7;
                break;
            case 5:
            case 6:
                sportType = 2;
                break;
            case 7:
                sportType = 1;
                break;
            case 8:
                sportType = 8;
                break;
            case 9:
                sportType = 9;
                break;
            case 10:
            case 11:
                sportType = 3;
                break;
            default:
                sportType = 0;
                break;
        }
        return sportType;
    }

    /**
     * Attaches the touch listener and click listener to a button.
     */
    private void bindButton(int id) {
        // Each row has a Button and a CheckedTextView. Both get the shared touch listener and this
        // fragment as click listener, so onClick tells them apart by view identity.
        Button btn = (Button) dialogView.findViewById(id);
        btn.setOnTouchListener(touchListener);
        btn.setOnClickListener(this);
    }

    /**
     * Attaches the touch listener and click listener to a CheckedTextView.
     */
    private void bindCheckedView(int id) {
        // Registering a click listener makes the view clickable, so updateCustomClickable must run
        // after this binding for its settings on the custom check views to hold.
        CheckedTextView ctv = (CheckedTextView) dialogView.findViewById(id);
        ctv.setOnTouchListener(touchListener);
        ctv.setOnClickListener(this);
    }

    /**
     * Inflates the layout and sets up all UI elements and event listeners.
     */
    private void buildDialogView() {
        // Inflated with a null parent because the view is handed to AlertDialog.Builder.setView in
        // onCreateDialog.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.dialog_sport_type, null);

        // Button IDs for outdoor/indoor types
        int[] outdoorButtonIds = {
            R.id.workout_outdoor_running_walking,
            R.id.workout_outdoor_cycling,
            R.id.workout_outdoor_hiking,
            R.id.workout_outdoor_mountain_biking,
            R.id.workout_outdoor_skating,
            R.id.workout_outdoor_others,
            R.id.workout_outdoor_custom,
            R.id.workout_indoor_running_walking,
            R.id.workout_indoor_gym,
            R.id.workout_indoor_yoga,
            R.id.workout_indoor_others,
            R.id.workout_indoor_custom
        };

        // CheckedTextView IDs for outdoor/indoor types
        int[] checkViewIds = {
            R.id.workout_outdoor_running_walking_c,
            R.id.workout_outdoor_cycling_c,
            R.id.workout_outdoor_hiking_c,
            R.id.workout_outdoor_mountain_biking_c,
            R.id.workout_outdoor_skating_c,
            R.id.workout_outdoor_others_c,
            R.id.workout_outdoor_custom_c,
            R.id.workout_indoor_running_walking_c,
            R.id.workout_indoor_gym_c,
            R.id.workout_indoor_yoga_c,
            R.id.workout_indoor_others_c,
            R.id.workout_indoor_custom_c
        };

        // Bind buttons & views
        for (int i = 0; i < 12; i++) {
            // Both arrays are in slot order 0–11, so position i pairs the button and the check
            // view of the same slot.
            bindButton(outdoorButtonIds[i]);
            bindCheckedView(checkViewIds[i]);
        }

        // Cache view references
        outdoorRunningWalking = (CheckedTextView) dialogView.findViewById(checkViewIds[0]);
        outdoorCycling = (CheckedTextView) dialogView.findViewById(checkViewIds[1]);
        outdoorHiking = (CheckedTextView) dialogView.findViewById(checkViewIds[2]);
        outdoorMountainBiking = (CheckedTextView) dialogView.findViewById(checkViewIds[3]);
        outdoorSkating = (CheckedTextView) dialogView.findViewById(checkViewIds[4]);
        outdoorOthers = (CheckedTextView) dialogView.findViewById(checkViewIds[5]);
        outdoorCustom = (CheckedTextView) dialogView.findViewById(checkViewIds[6]);
        
        // Indoor check views fill slots 7–11.
        indoorRunningWalking = (CheckedTextView) dialogView.findViewById(checkViewIds[7]);
        indoorGym = (CheckedTextView) dialogView.findViewById(checkViewIds[8]);
        indoorYoga = (CheckedTextView) dialogView.findViewById(checkViewIds[9]);
        indoorOthers = (CheckedTextView) dialogView.findViewById(checkViewIds[10]);
        indoorCustom = (CheckedTextView) dialogView.findViewById(checkViewIds[11]);

        // Bind custom text views
        outdoorCustomText = (TextView) dialogView.findViewById(R.id.workout_outdoor_custom_text);
        
        // The custom row shows the stored name for the current mode. The single-space placeholder
        // switches the row to the hint text in the highlight colour; any other name is shown in
        // gray.
        String customOutdoor;
        if (isWorkout) {
            customOutdoor = CustomItemStore.getWorkoutOutdoorName(getActivity());
        } else {
            customOutdoor = CustomItemStore.getRecordOutdoorName(getActivity());
        }

        if (customOutdoor.equals(" ")) {
            outdoorCustomText.setText(R.string.sport_custom_name_hint);
            outdoorCustomText.setTextColor(
                    getActivity().getResources().getColor(R.color.text_highlight));
        } else {
            outdoorCustomText.setText(customOutdoor);
            outdoorCustomText.setTextColor(
                    getActivity().getResources().getColor(R.color.text_gray));
        }

        // Same treatment for the indoor custom row.
        indoorCustomText = (TextView) dialogView.findViewById(R.id.workout_indoor_custom_text);
        String customIndoor;
        if (isWorkout) {
            customIndoor = CustomItemStore.getWorkoutIndoorName(getActivity());
        } else {
            customIndoor = CustomItemStore.getRecordIndoorName(getActivity());
        }

        if (customIndoor.equals(" ")) {
            indoorCustomText.setText(R.string.sport_custom_name_hint);
            indoorCustomText.setTextColor(
                    getActivity().getResources().getColor(R.color.text_highlight));
        } else {
            indoorCustomText.setText(customIndoor);
            indoorCustomText.setTextColor(
                    getActivity().getResources().getColor(R.color.text_gray));
        }

        // Must come after all check views are cached, since refreshCheckedStates dereferences each
        // of them. updateCustomClickable follows the click-listener binding so its clickable
        // settings are not overridden.
        refreshCheckedStates();
        updateCustomClickable();
    }

    /**
     * Creates a new SportTypeDialog configured for workout mode.
     * @param idx The previously selected sport type index.
     * @param title The dialog title string.
     * @return A new instance configured for workout selection.
     */
    public static SportTypeDialog newWorkoutInstance(int idx, String title) {
        // Workout mode: idx is stored as a slot index unchanged and the type name starts empty;
        // onCreateDialog reads these keys back.
        Logger.d(TAG, "DialogType newInstance");
        SportTypeDialog fragment = new SportTypeDialog();
        Bundle args = new Bundle();
        args.putInt("itemIndex", idx);
        args.putString("sTitle", title);
        args.putString("sTypeName", "");
        args.putBoolean("isWorkout", true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates a new SportTypeDialog configured for general type selection.
     * @param idx The previously selected sport type.
     * @param title The dialog title string.
     * @param typeName The custom type name (empty string if not applicable).
     * @return A new instance configured for type selection.
     */
    public static SportTypeDialog newTypeInstance(int idx, String title, String typeName) {
        // Type mode: idx is a sport type code that onCreateDialog converts with toSelectionIndex.
        // A non-empty typeName makes codes 2 and 3 open on the custom slot and seeds that side's
        // custom name.
        SportTypeDialog fragment = new SportTypeDialog();
        Bundle args = new Bundle();
        args.putInt("itemIndex", idx);
        args.putString("sTitle", title);
        args.putString("sTypeName", typeName);
        args.putBoolean("isWorkout", false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Synchronizes custom strings between workout and sport type modes.
     */
    private void syncCustomStrings() {
        // Workout mode fills a workout name that is still the single-space placeholder from the
        // record name of the same side, judged from the load snapshot. It leaves
        // outdoorCustomString and indoorCustomString as they were.
        if (isWorkout) {
            if (customStrings.workoutOutdoorName.equals(" ") && !customStrings.recordOutdoorName.equals(" ")) {
                CustomItemStore.setWorkoutOutdoorName(getActivity(), customStrings.recordOutdoorName);
            }
            if (customStrings.workoutIndoorName.equals(" ") && !customStrings.recordIndoorName.equals(" ")) {
                CustomItemStore.setWorkoutIndoorName(getActivity(), customStrings.recordIndoorName);
            }
        } else {
            // Type mode writes the opening name, possibly typeName, into the record name. If that
            // name is the placeholder, an unset record name is filled from the workout name
            // instead. E.g. opening on slot 6 with typeName "Rowing" stores "Rowing" as the record
            // outdoor name.
            String prefOutdoor;
            String prefIndoor;

            if (!outdoorCustomString.equals(" ")) {
                prefOutdoor = outdoorCustomString;
                CustomItemStore.setRecordOutdoorName(getActivity(), prefOutdoor);
            } else if (customStrings.recordOutdoorName.equals(" ") && !customStrings.workoutOutdoorName.equals(" ")) {
                prefOutdoor = customStrings.workoutOutdoorName;
                CustomItemStore.setRecordOutdoorName(getActivity(), prefOutdoor);
            }

            if (!indoorCustomString.equals(" ")) {
                prefIndoor = indoorCustomString;
                CustomItemStore.setRecordIndoorName(getActivity(), prefIndoor);
            } else if (customStrings.recordIndoorName.equals(" ") && !customStrings.workoutIndoorName.equals(" ")) {
                prefIndoor = customStrings.workoutIndoorName;
                CustomItemStore.setRecordIndoorName(getActivity(), prefIndoor);
            }
        }

        // In both modes, each side with a real opening name gets an item-list check through
        // ensureDefaultCustomString.
        if (!outdoorCustomString.equals(" ")) {
            ensureDefaultCustomString(true);
        }
        if (!indoorCustomString.equals(" ")) {
            ensureDefaultCustomString(false);
        }
    }

    /**
     * Restores the default custom string when edits have been discarded.
     */
    private void restoreCustomString2(boolean outdoor) {
        // Writes the opening snapshot back as the side's current name. In workout mode it goes to
        // WatchSettings and the workout name; in type mode it goes to the record name, and
        // typeName is left as it is. It then sets that side's selection to 1 and passes the name
        // to addOutdoorItem or addIndoorItem.
        Logger.d(TAG, "restoreCustomString() isOutdoor = " + outdoor);
        if (outdoor) {
            Logger.d(TAG, "outdoorDefCustomString = " + outdoorCustomString);
            if (isWorkout) {
                saveCustomString2(outdoorCustomString);
                CustomItemStore.setWorkoutOutdoorName(getActivity(), outdoorCustomString);
            } else {
                CustomItemStore.setRecordOutdoorName(getActivity(), outdoorCustomString);
            }
            CustomItemStore.setOutdoorSelection(getActivity(), 1);
            CustomItemStore.addOutdoorItem(getActivity(), outdoorCustomString);
        } else {
            Logger.d(TAG, "indoorDefCustomString = " + indoorCustomString);
            if (isWorkout) {
                saveCustomString2(indoorCustomString);
                CustomItemStore.setWorkoutIndoorName(getActivity(), indoorCustomString);
            } else {
                CustomItemStore.setRecordIndoorName(getActivity(), indoorCustomString);
            }
            CustomItemStore.setIndoorSelection(getActivity(), 1);
            CustomItemStore.addIndoorItem(getActivity(), indoorCustomString);
        }
    }

    /**
     * Saves the given name and updates the display for the corresponding category.
     */
    private void saveAndUpdateCustomString(String name) {
        // Shared end point for a name picked in WorkoutTypeDialog or typed in InputDialog. It
        // stores the name for the current mode and side, shows it on the custom row in gray, and
        // checks slot 6 or 11 with fromReminder true, so nothing is dispatched and OK still has to
        // be pressed.
        Logger.d(TAG, "saveAndUpdateTypeString() : " + name + " isOutdoor = " + isOutdoor);
        saveCustomString2(name);
        int sportIndex;

        if (isOutdoor) {
            if (isWorkout) {
                CustomItemStore.setWorkoutOutdoorName(getActivity(), name);
            } else {
                CustomItemStore.setRecordOutdoorName(getActivity(), name);
            }
            outdoorCustomText.setText(name);
            outdoorCustomText.setTextColor(
                    getActivity().getResources().getColor(R.color.text_gray));
            sportIndex = 6;
        } else {
            if (isWorkout) {
                CustomItemStore.setWorkoutIndoorName(getActivity(), name);
            } else {
                CustomItemStore.setRecordIndoorName(getActivity(), name);
            }
            indoorCustomText.setText(name);
            indoorCustomText.setTextColor(
                    getActivity().getResources().getColor(R.color.text_gray));
            sportIndex = 11;
        }
        setSelectionAndNotify(sportIndex, true);
    }

    /**
     * Persists the custom sport type name to settings.
     */
    private void saveCustomString2(String name) {
        // Holds the name of the item about to be chosen. Workout mode passes it to
        // WatchSettings.setWorkoutTypeCustom; type mode keeps it in typeName for
        // dispatchSelection. Callers pass "" for non-custom items so an earlier custom name is not
        // sent.
        if (isWorkout) {
            Logger.d(TAG, "saveCustomString() : " + name + " isOutdoor = " + isOutdoor);
            WatchSettings ws = WatchSettings.getInstance(getActivity());
            ws.setWorkoutTypeCustom(name);
        } else {
            typeName = name;
        }
    }

    /**
     * Scrolls the dialog content so that the selected item is visible.
     */
    private void scrollToSelected() {
        // The Handler is bound to the thread running onCreateDialog. The worker thread only waits
        // 100 ms, and the scroll itself runs back on that thread through post.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // ignore
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ScrollView sv = (ScrollView) dialogView.findViewById(R.id.scrollArea);
                        int scrollY;
                        // Slot 11 scrolls to the ScrollView's bottom coordinate; other slots use a
                        // fixed 50 px per row, e.g. slot 7 gives (7 + 1) * 50 = 400.
                        if (itemIndex == 11) {
                            scrollY = sv.getBottom();
                        } else {
                            scrollY = (itemIndex + 1) * 50;
                        }
                        sv.scrollTo(0, scrollY);
                    }
                });
            }
        }).start();
    }

    /**
     * Displays the custom sport type dialog for the given category.
     */
    private void showTypeCustomDialog(boolean outdoor) {
        // isOutdoor is set first because the InputDialog or WorkoutTypeDialog answers later
        // through callbacks that read it.
        isOutdoor = outdoor;
        String outdoorCustom;
        String indoorCustom;

        if (isWorkout) {
            outdoorCustom = CustomItemStore.getWorkoutOutdoorName(getActivity());
            indoorCustom = CustomItemStore.getWorkoutIndoorName(getActivity());
        } else {
            outdoorCustom = CustomItemStore.getRecordOutdoorName(getActivity());
            indoorCustom = CustomItemStore.getRecordIndoorName(getActivity());
        }

        // With only the single-space placeholder stored for that side, the text input opens
        // directly. Otherwise WorkoutTypeDialog is shown once, guarded by its tag, and answers
        // through onItemSelected or onAddNewRequested.
        if ((outdoor && outdoorCustom.equals(" ")) ||
            (!outdoor && indoorCustom.equals(" "))) {
            showCustomTextDialog();
        } else {
            FragmentManager fm = getChildFragmentManager();
            String customTag = "DIALOG_CUSTOM";
            if (fm.findFragmentByTag(customTag) == null) {
                Logger.d(TAG, "showDialogTypeCustom isOutdoor = " + outdoor);
                DialogFragment customDialog = WorkoutTypeDialog.newInstance(outdoor, isWorkout);
                customDialog.show(fm, customTag);
                customDialog.setCancelable(true);
            }
        }
    }

    /**
     * Displays the reminder dialog for the given sport type.
     */
    private void showRemindDialog(int type, String name, int idx) {
        // Returns early if a reminder is already showing. The reminder cannot be dismissed with
        // back or an outside touch. It receives the slot, the display name, a heart-rate title and
        // the same preference key that isRemindEnabled reads, e.g. idx 4 gives
        // "KEY_SPORT_TYPE_REMIND_4".
        FragmentManager fm = getChildFragmentManager();
        String remindTag = "DIALOG_REMIND_HR";
        if (fm.findFragmentByTag(remindTag) != null) {
            return;
        }

        String hrTitle = getActivity().getResources().getString(R.string.sport_tracked_by_heart_rate);
        String prefKeyFormat = "KEY_SPORT_TYPE_REMIND_%d";
        String prefKey = String.format(prefKeyFormat, idx);

        DialogFragment reminderDialog = ReminderDialog.newInstance(type, name, hrTitle, prefKey);
        reminderDialog.setCancelable(false);
        reminderDialog.show(fm, remindTag);
    }

    /**
     * Queries the stored reminder flag from SharedPreferences.
     */
    private boolean isRemindEnabled(int idx) {
        // Reads the per-sport flag from the default shared preferences. An absent key counts as
        // false, so until the key is written the reminder dialog is shown.
        String prefKeyFormat = "KEY_SPORT_TYPE_REMIND_%d";
        String prefKey = String.format(prefKeyFormat, idx);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean enabled = prefs.getBoolean(prefKey, false);
        return enabled;
    }

    /**
     * Updates the UI clickability of custom sport type fields based on whether
     * custom names have been set.
     */
    private void updateCustomClickable() {
        // A custom check view is made unclickable while its side holds only the placeholder, so a
        // tap cannot select slot 6 or 11 without a name. The Button half of the row keeps its
        // click listener and opens name entry.
        String outdoorCustom;
        if (isWorkout) {
            outdoorCustom = CustomItemStore.getWorkoutOutdoorName(getActivity());
        } else {
            outdoorCustom = CustomItemStore.getRecordOutdoorName(getActivity());
        }
        Logger.d(TAG, "check outdoor string = " + outdoorCustom);
        if (outdoorCustom.equals(" ")) {
            this.outdoorCustom.setClickable(false);
        } else {
            this.outdoorCustom.setClickable(true);
        }

        String indoorCustom;
        if (isWorkout) {
            indoorCustom = CustomItemStore.getWorkoutIndoorName(getActivity());
        } else {
            indoorCustom = CustomItemStore.getRecordIndoorName(getActivity());
        }
        Logger.d(TAG, "check indoor string = " + indoorCustom);
        if (indoorCustom.equals(" ")) {
            this.indoorCustom.setClickable(false);
        } else {
            this.indoorCustom.setClickable(true);
        }
    }

    /**
     * Selects a sport type directly when its stored reminder flag is set,
     * otherwise marks it and shows the reminder dialog first.
     */
    private void selectSportType(String name, int type, int idx) {
        // type is the slot to check, and idx is the sport type code used in the reminder key; e.g.
        // cycling passes slot 1 and code 4. With the flag set, the slot is selected and dispatched
        // at once. Otherwise the slot is only checked, and the reminder's onConfirmed later checks
        // the slot it reports without dispatching, leaving OK to finish.
        saveCustomString2("");
        if (isRemindEnabled(idx)) {
            setSelectionAndNotify(type, false);
        } else {
            checkedStates = buildSelectionArray(type);
            refreshCheckedStates();
            showRemindDialog(type, name, idx);
        }
    }

    /**
     * Notifies the parent fragment that the dialog has been cancelled.
     */
    private void notifyParentDialogClosed() {
        // Only a parent fragment is told; a host activity implementing OnSportTypeSelectedListener
        // gets no cancel call from here.
        Fragment parent = getParentFragment();
        if (parent instanceof OnSportTypeSelectedListener) {
            ((OnSportTypeSelectedListener) parent).onCustomDialogClosed();
        }
    }

    /**
     * Notifies the host that workout editing is complete for the selected sport type.
     */
    private void dispatchEditDone(int selectedType) {
        // Hands the raw slot index, not a sport type code, to the parent fragment if it implements
        // OnTypeEditListener, else to the activity. The dialog is dismissed only when one of them
        // took the call; with neither it stays open.
        Logger.d(TAG, "editDone idx = " + selectedType);
        boolean dispatched = false;

        Fragment parent = getParentFragment();
        if (parent instanceof OnTypeEditListener) {
            ((OnTypeEditListener) parent).onTypeEdited(selectedType);
            dispatched = true;
        } else {
            FragmentActivity host = getActivity();
            if (host instanceof OnTypeEditListener) {
                ((OnTypeEditListener) host).onTypeEdited(selectedType);
                dispatched = true;
            }
        }

        if (dispatched) {
            dialog.dismiss();
        }
    }

    /**
     * Notifies the host that a sport type has been selected.
     */
    private void dispatchSelection(int selectedType) {
        // Converts the slot to a sport type code and sends it with typeName; e.g. slot 11 after
        // the custom name "Rowing" sends (3, "Rowing"), and slot 10 sends (3, ""). Listener lookup
        // and dismissal follow dispatchEditDone.
        int sportTypeCode = toSportTypeCode(selectedType);
        boolean dispatched = false;

        Fragment parent = getParentFragment();
        if (parent instanceof OnSportTypeSelectedListener) {
            ((OnSportTypeSelectedListener) parent).onSportTypeSelected(sportTypeCode, typeName);
            dispatched = true;
        } else {
            FragmentActivity host = getActivity();
            if (host instanceof OnSportTypeSelectedListener) {
                ((OnSportTypeSelectedListener) host).onSportTypeSelected(sportTypeCode, typeName);
                dispatched = true;
            }
        }

        if (dispatched) {
            dialog.dismiss();
        }
    }

    /**
     * Applies the checked state booleans to all radio buttons in the dialog view.
     */
    private void refreshCheckedStates() {
        // The order here fixes the slot layout that every index in the class follows. Slots 0–6
        // are outdoor running/walking, cycling, hiking, mountain biking, skating, others and
        // custom; slots 7–11 are indoor running/walking, gym, yoga, others and custom.
        outdoorRunningWalking.setChecked(checkedStates[0]);
        outdoorCycling.setChecked(checkedStates[1]);
        outdoorHiking.setChecked(checkedStates[2]);
        outdoorMountainBiking.setChecked(checkedStates[3]);
        outdoorSkating.setChecked(checkedStates[4]);
        outdoorOthers.setChecked(checkedStates[5]);
        outdoorCustom.setChecked(checkedStates[6]);
        indoorRunningWalking.setChecked(checkedStates[7]);
        indoorGym.setChecked(checkedStates[8]);
        indoorYoga.setChecked(checkedStates[9]);
        indoorOthers.setChecked(checkedStates[10]);
        indoorCustom.setChecked(checkedStates[11]);
    }

    /* ── listeners & callbacks ───────────────────────────────────────── */

    /**
     * Shared touch listener for all sport type buttons and checked text views.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        @SuppressLint({ "NewApi" })
        public boolean onTouch(View view, MotionEvent event) {
            // Lists all 24 row views, buttons and check views alike. On a finger-down, every view
            // other than the touched one has its pressed state cleared through
            // DisplayUtils.resetPressedState.
            int[] viewIds = {
                R.id.workout_outdoor_running_walking,
                R.id.workout_outdoor_cycling,
                R.id.workout_outdoor_hiking,
                R.id.workout_outdoor_mountain_biking,
                R.id.workout_outdoor_skating,
                R.id.workout_outdoor_others,
                R.id.workout_outdoor_custom,
                R.id.workout_indoor_running_walking,
                R.id.workout_indoor_gym,
                R.id.workout_indoor_yoga,
                R.id.workout_indoor_others,
                R.id.workout_indoor_custom,
                R.id.workout_outdoor_running_walking_c,
                R.id.workout_outdoor_cycling_c,
                R.id.workout_outdoor_hiking_c,
                R.id.workout_outdoor_mountain_biking_c,
                R.id.workout_outdoor_skating_c,
                R.id.workout_outdoor_others_c,
                R.id.workout_outdoor_custom_c,
                R.id.workout_indoor_running_walking_c,
                R.id.workout_indoor_gym_c,
                R.id.workout_indoor_yoga_c,
                R.id.workout_indoor_others_c,
                R.id.workout_indoor_custom_c
            };

            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                for (int i = 0; i < viewIds.length; i++) {
                    if (dialogView.findViewById(viewIds[i]) != view) {
                        DisplayUtils.resetPressedState(dialogView.findViewById(viewIds[i]));
                    }
                }
            }
            // Returning false leaves the event unconsumed, so normal press handling and onClick
            // still run.
            return false;
        }
    };

    /* ── ReminderListener ────────────────────────────────────────────── */

    /**
     * Callback from the ReminderDialog when the user acknowledges a sport type.
     */
    @Override
    public void onConfirmed(int sportType) {
        // Marks the reported slot without dispatching; the dialog stays open until OK or another
        // selection.
        setSelectionAndNotify(sportType, true);
    }

    /* ── ItemActionListener (WorkoutTypeDialog) ──────────────────────── */

    /**
     * Callback from the WorkoutTypeDialog when the user selects an item.
     */
    @Override
    public void onItemSelected(String item) {
        // A name picked from the WorkoutTypeDialog list is stored and shown, but customEdited
        // stays false, so Cancel does not try to restore the opening name.
        Logger.d(TAG, "Custom String = " + item);
        saveAndUpdateCustomString(item);
    }

    /* ── InputDialogHost ─────────────────────────────────────────────── */

    /**
     * Callback from the InputDialog when the user confirms input.
     */
    @Override
    public void onInputConfirmed(int kind, String value) {
        // Only replies to request id 19 from showCustomTextDialog count, and an empty value is
        // ignored. The typed name is first added to the side's item list, then made current by
        // saveAndUpdateCustomString, and customEdited turns on the restore check for Cancel.
        Logger.d(TAG, "onEditTextDone text = " + value);
        if (kind == 19 && !TextUtils.isEmpty(value)) {
            if (isOutdoor) {
                CustomItemStore.addOutdoorItem(getActivity(), value);
            } else {
                CustomItemStore.addIndoorItem(getActivity(), value);
            }
            saveAndUpdateCustomString(value);
            customEdited = true;
        }
    }

    /**
     * Callback from the InputDialog when the user cancels input.
     */
    @Override
    public void onInputCancelled(int kind) {
        // Intentionally empty.
    }

    /* ── WorkoutTypeDialog.ItemActionListener ────────────────────────── */

    /**
     * Callback from the WorkoutTypeDialog requesting a new custom name.
     */
    @Override
    public void onAddNewRequested() {
        // Opens the same text entry used for a first custom name; isOutdoor still holds the side
        // chosen in showTypeCustomDialog.
        showCustomTextDialog();
    }

    /* ── OnClickListener ─────────────────────────────────────────────── */

    @Override
    public void onClick(View v) {
        // Views are matched by identity against both halves of each row. Outdoor and indoor
        // running/walking and hiking select at once with no reminder; the other standard sports go
        // through selectSportType with their slot and reminder code. On the custom rows, the check
        // view selects and dispatches the stored name, while the button opens name entry.
        if ((v == dialogView.findViewById(R.id.workout_outdoor_running_walking)) ||
            (v == dialogView.findViewById(R.id.workout_outdoor_running_walking_c))) {
            Logger.d(TAG, "onClick : SPORT_OUTDOOR_RUNNING_WALKING");
            // Clearing the name first makes type mode send an empty typeName.
            saveCustomString2("");
            setSelectionAndNotify(0, false);
        } else if ((v == dialogView.findViewById(R.id.workout_outdoor_cycling)) ||
                   (v == dialogView.findViewById(R.id.workout_outdoor_cycling_c))) {
            Logger.d(TAG, "onClick : SPORT_OUTDOOR_CYCLING");
            // Slot 1 with reminder code 4, the same value toSportTypeCode(1) returns.
            selectSportType(
                    getActivity().getResources().getString(R.string.sport_cycling),
                    1,
                    4);
        } else if ((v == dialogView.findViewById(R.id.workout_outdoor_hiking)) ||
                   (v == dialogView.findViewById(R.id.workout_outdoor_hiking_c))) {
            Logger.d(TAG, "onClick : SPORT_OUTDOOR_HIKING");
            saveCustomString2("");
            setSelectionAndNotify(2, false);
        } else if ((v == dialogView.findViewById(R.id.workout_outdoor_mountain_biking)) ||
                   (v == dialogView.findViewById(R.id.workout_outdoor_mountain_biking_c))) {
            Logger.d(TAG, "onClick : SPORT_OUTDOOR_MOUNTAIN_BIKING");
            selectSportType(
                    getActivity().getResources().getString(R.string.sport_mountain_biking),
                    3,
                    6);
        } else if ((v == dialogView.findViewById(R.id.workout_outdoor_skating)) ||
                   (v == dialogView.findViewById(R.id.workout_outdoor_skating_c))) {
            Logger.d(TAG, "onClick : SPORT_OUTDOOR_SKATING");
            selectSportType(
                    getActivity().getResources().getString(R.string.sport_skating),
                    4,
                    7);
        } else if ((v == dialogView.findViewById(R.id.workout_outdoor_others)) ||
                   (v == dialogView.findViewById(R.id.workout_outdoor_others_c))) {
            Logger.d(TAG, "onClick : SPORT_OUTDOOR_OTHERS");
            selectSportType(
                    getActivity().getResources().getString(R.string.sport_outdoor_workout),
                    5,
                    2);
        } else if ((v == dialogView.findViewById(R.id.workout_indoor_running_walking)) ||
                   (v == dialogView.findViewById(R.id.workout_indoor_running_walking_c))) {
            Logger.d(TAG, "onClick : SPORT_INDOOR_RUNNING_WALKING");
            saveCustomString2("");
            setSelectionAndNotify(7, false);
        } else if ((v == dialogView.findViewById(R.id.workout_indoor_gym)) ||
                   (v == dialogView.findViewById(R.id.workout_indoor_gym_c))) {
            Logger.d(TAG, "onClick : SPORT_INDOOR_GYM");
            selectSportType(
                    getActivity().getResources().getString(R.string.sport_gym),
                    8,
                    8);
        } else if ((v == dialogView.findViewById(R.id.workout_indoor_yoga)) ||
                   (v == dialogView.findViewById(R.id.workout_indoor_yoga_c))) {
            Logger.d(TAG, "onClick : SPORT_INDOOR_YOGA");
            selectSportType(
                    getActivity().getResources().getString(R.string.sport_yoga),
                    9,
                    9);
        } else if ((v == dialogView.findViewById(R.id.workout_indoor_others)) ||
                   (v == dialogView.findViewById(R.id.workout_indoor_others_c))) {
            Logger.d(TAG, "onClick : SPORT_INDOOR_OTHERS");
            // Slot 10 is sent as code 3 with the empty typeName that selectSportType sets.
            selectSportType(
                    getActivity().getResources().getString(R.string.sport_indoor_workout),
                    10,
                    3);
        } else if (v == dialogView.findViewById(R.id.workout_outdoor_custom_c)) {
            Logger.d(TAG, "onClick : SPORT_OUTDOOR_OTHERS_CUSTOM");
            String customValue;
            if (isWorkout) {
                customValue = CustomItemStore.getWorkoutOutdoorName(getActivity());
            } else {
                customValue = CustomItemStore.getRecordOutdoorName(getActivity());
            }
            // Makes the stored name current before dispatch, so type mode sends it as typeName
            // with code 2.
            saveCustomString2(customValue);
            setSelectionAndNotify(6, false);
        } else if (v == dialogView.findViewById(R.id.workout_indoor_custom_c)) {
            Logger.d(TAG, "onClick : SPORT_INDOOR_OTHERS_CUSTOM");
            String customValue;
            if (isWorkout) {
                customValue = CustomItemStore.getWorkoutIndoorName(getActivity());
            } else {
                customValue = CustomItemStore.getRecordIndoorName(getActivity());
            }
            // Same for the indoor side, which type mode sends with code 3.
            saveCustomString2(customValue);
            setSelectionAndNotify(11, false);
        } else if (v == dialogView.findViewById(R.id.workout_outdoor_custom)) {
            Logger.d(TAG, "onClick : SPORT_OUTDOOR_OTHERS");
            // The button half does not select by itself; it starts the custom-name flow, whose
            // result only checks slot 6.
            showTypeCustomDialog(true);
        } else if (v == dialogView.findViewById(R.id.workout_indoor_custom)) {
            Logger.d(TAG, "onClick : SPORT_INDOOR_OTHERS");
            showTypeCustomDialog(false);
        }
    }

    /**
     * Selects an item and, unless told not to, notifies the appropriate listener.
     */
    private void setSelectionAndNotify(int selectionIdx, boolean fromReminder) {
        // Each selection rebuilds the whole array rather than flipping one slot, so one item is
        // checked. With fromReminder true, as onConfirmed and saveAndUpdateCustomString pass, only
        // the checks change; with false the result is dispatched in the mode's form, which closes
        // the dialog when a listener is found.
        checkedStates = buildSelectionArray(selectionIdx);
        refreshCheckedStates();

        if (!fromReminder) {
            if (isWorkout) {
                dispatchEditDone(selectionIdx);
            } else {
                dispatchSelection(selectionIdx);
            }
        }
    }

    /* ── lifecycle ───────────────────────────────────────────────────── */

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // The argument keys match those written by newWorkoutInstance and newTypeInstance;
        // getArguments() must be set, which both factories do.
        itemIndex = getArguments().getInt("itemIndex");
        title = getArguments().getString("sTitle");
        typeName = getArguments().getString("sTypeName");
        // A null typeName becomes empty, so the equals and isEmpty calls below and in
        // toSelectionIndex have a string to work on.
        if (typeName == null) {
            typeName = "";
        }
        isWorkout = getArguments().getBoolean("isWorkout");

        // Only type mode receives a sport type code; workout mode's index is already a slot.
        if (!isWorkout) {
            itemIndex = toSelectionIndex(itemIndex);
        }
        // Each creation starts with no typed name and the checked slot taken from itemIndex.
        customEdited = false;
        checkedStates = buildSelectionArray(itemIndex);

        // Order matters from here. The snapshots are taken before syncCustomStrings writes to the
        // store, and buildDialogView reads the store after those writes, so the rows show the
        // reconciled names.
        customStrings = CustomItemStore.load(activity);

        if (isWorkout) {
            outdoorCustomString = customStrings.workoutOutdoorName;
            indoorCustomString = customStrings.workoutIndoorName;
        } else {
            outdoorCustomString = customStrings.recordOutdoorName;
            indoorCustomString = customStrings.recordIndoorName;
            // In type mode, a non-empty typeName that opens on a custom slot replaces that side's
            // snapshot, so syncCustomStrings stores it as the record name and the row displays it.
            if (!typeName.isEmpty()) {
                if (itemIndex == 6) {
                    outdoorCustomString = typeName;
                } else if (itemIndex == 11) {
                    indoorCustomString = typeName;
                }
            }
        }

        syncCustomStrings();
        buildDialogView();

        int positiveBtnId = android.R.string.ok;
        int negativeBtnId = android.R.string.cancel;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(dialogView)
                .setPositiveButton(positiveBtnId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // OK sends whichever slot checkedStates holds, including one checked
                        // without dispatch by a reminder or a custom name.
                        int selectedType = getSelectedIndex();
                        if (isWorkout) {
                            dispatchEditDone(selectedType);
                        } else {
                            dispatchSelection(selectedType);
                        }
                    }
                })
                .setNegativeButton(negativeBtnId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Cancel attempts a restore only after a name was typed. The outdoor side
                        // is checked when the dialog opened on slot 6 and the indoor side
                        // otherwise, and checkCustomString2 also requires the matching slot.
                        if (customEdited) {
                            checkCustomString2(itemIndex == 6);
                        }
                        notifyParentDialogClosed();
                    }
                });

        dialog = builder.create();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        // Sets a translucent animation on the attributes object taken from the dialog's window.
        attrs.windowAnimations = android.R.style.Animation_Translucent;

        ScrollView sv = (ScrollView) dialogView.findViewById(R.id.scrollArea);
        // Only selections past slot 3 start the delayed scroll; the first four outdoor rows are
        // left unscrolled.
        if (itemIndex > 3) {
            scrollToSelected();
        }

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
