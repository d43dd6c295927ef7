/*
 * Shows a modal distance picker with a whole-number wheel, a tenths wheel, a km or mi label and a
 * live preview of the value. newInstance packs the starting distance, unit flag and an integer tag
 * into the arguments bundle, and onCreateDialog reads them back to build the AlertDialog and set
 * both wheels. Each wheel change runs updateDisplay, which refreshes the preview and disables OK
 * while both wheels read zero. OK and Cancel report to the parent fragment if it implements
 * DistanceListener, otherwise to the activity.
 */
package com.pelvador.ilife.ui.workout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvador.ilife.R;

public class DistancePickerDialog extends DialogFragment {
    private static final String TAG = DistancePickerDialog.class.getSimpleName();

    private static final String K_DEF = "fDef";
    private static final String K_TAG = "nTag";
    private static final String K_IS_METRIC = "isMetric";
    
    private NumberPicker integerPicker;
    private NumberPicker decimalPicker;
    private AlertDialog dialog;
    private View dialogView;
    private TextView valueText;
    
    // Data Members
    private boolean metric;
    private float defaultDistance;

    public interface DistanceListener {
        void onDistanceSelected(float distance, boolean metric);
        void onDistanceCancelled();
    }

    /**
     * Keeps this fragment instance across configuration changes instead of having the framework
     * create a new one.
     */
    public DistancePickerDialog() {
        setRetainInstance(true);
    }

    private void updateDisplay() {
        // Scales both wheels by a thousand before dividing back, so wheels 3 and 5 give 3000 + 500
        // = 3500, then 3.5, shown with one decimal.
        int tenths = integerPicker.getValue()*1000 + decimalPicker.getValue()*100;
        float value = tenths/1000.0f;
        valueText.setText(String.format("%.1f", value));

        // OK is disabled only for 0.0, the single case where both wheels are zero.
        boolean enableOkButton = integerPicker.getValue()>0 || decimalPicker.getValue()>0;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enableOkButton);
    }

    /**
     * Checks the parent fragment first, then the activity; if neither implements DistanceListener,
     * the cancel is dropped without error.
     */
    private void notifyCancelled() {
        Object listener = getParentFragment();
        if (!(listener instanceof DistanceListener)) {
            listener = getActivity();
            if (!(listener instanceof DistanceListener))
                return;
        }
        ((DistanceListener) listener).onDistanceCancelled();
    }

    /**
     * Uses the same lookup order as notifyCancelled and passes the unit flag read in
     * onCreateDialog, so the receiver knows whether the value is km or mi.
     */
    private void notifyDistanceSelected(float distance) {
        Object listener = getParentFragment();
        if (!(listener instanceof DistanceListener)) {
            listener = getActivity();
            if (!(listener instanceof DistanceListener))
                return;
        }
        ((DistanceListener) listener).onDistanceSelected(distance, metric);
    }

    /**
     * The values travel in the arguments bundle rather than in fields, so they are still there
     * when the framework recreates the fragment.
     */
    public static DistancePickerDialog newInstance(int tag, float defDistance, boolean isMetric) {
    	DistancePickerDialog frag = new DistancePickerDialog();
        Bundle args = new Bundle();
        args.putInt(K_TAG, tag); 
        args.putFloat(K_DEF, defDistance);
        args.putBoolean(K_IS_METRIC, isMetric);
        frag.setArguments(args);

        return frag;
    }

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
        // Needs arguments set by newInstance; with none, getArguments() returns null and this line
        // throws.
        defaultDistance = getArguments().getFloat(K_DEF);
        metric = getArguments().getBoolean(K_IS_METRIC);

        String unitM = getActivity().getResources().getString(R.string.km);
        String distanceTitle = getActivity().getResources().getString(R.string.distance);
        String unit = metric ? unitM : getActivity().getResources().getString(R.string.mi);

        // On create the dialog
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(distanceTitle)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Adds the tenths index directly, so wheels 7 and 4 give 7.4; the labels
                        // shown on the decimal wheel play no part.
                        float distance = integerPicker.getValue() + decimalPicker.getValue()/10.0f; 
                        notifyDistanceSelected(distance);

                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        notifyCancelled();
                    }
                })
                .create();
        
        // Inflate the picker layout
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_distance_picker, null);
        ((TextView)dialogView.findViewById(R.id.unit)).setText(unit);// unit label: km or mi
        valueText = (TextView)dialogView.findViewById(R.id.value);
        ((TextView)dialogView.findViewById(R.id.separator)).setText(String.format("%.1f", 0.1).substring(1, 2));
        
        int defI = (int)defaultDistance;
        // Keeps only the first decimal digit, e.g. 12.37 becomes 123, and 123 % 10 gives 3.
        int defD = (int)(defaultDistance*10) % 10;

        // Labels shown in place of indices 0 to 9 on the decimal wheel; its value stays the index.
        String[] decimalStrings = {"0", "100", "200", "300", "400", "500", "600", "700", "800", "900"};
        integerPicker = (NumberPicker)dialogView.findViewById(R.id.numberPickerInteger);
        integerPicker.setMinValue(0);
        
        // upper limit is 200 km, converted to miles when not metric
		int integerMaxValue = 200;
		if (!metric) {
			// For miles the cap is 200 km run through DistanceFragment.kmToMiles and truncated to
			// a whole number.
			integerMaxValue = (int)DistanceFragment.kmToMiles(200.0f);
		}
        // Lowers a default above the cap to the cap, so the starting value always fits the wheel's
        // range.
        if (defI > integerMaxValue) defI = integerMaxValue;
        integerPicker.setMaxValue(integerMaxValue);
        integerPicker.setValue(defI);
        // Stops the wheel's inner text field from taking focus, so values are chosen by scrolling,
        // not typed.
        integerPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        integerPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDisplay();
            }
        });
        
        decimalPicker = (NumberPicker)dialogView.findViewById(R.id.numberPickerDecimal);
        decimalPicker.setMinValue(0);
        decimalPicker.setMaxValue(9);
        decimalPicker.setValue(defD);
        decimalPicker.setDisplayedValues(decimalStrings);
        decimalPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        decimalPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDisplay();
            }
        });

        dialog.setView(dialogView);
        this.dialog = dialog;
        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
        
        // Hook to enable disable ok button on invalid input
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The dialog's buttons exist only once it is shown, so the first OK enable or
                // disable has to wait until here.
                updateDisplay();
            }
        });

        // Sets the preview directly instead of calling updateDisplay, because the positive button
        // does not exist yet and getButton would return null.
        int tenths = integerPicker.getValue()*1000 + decimalPicker.getValue()*100;
        float value = tenths/1000.0f;
        this.valueText.setText(String.format("%.1f", value));

        return dialog;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
         super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }


}
