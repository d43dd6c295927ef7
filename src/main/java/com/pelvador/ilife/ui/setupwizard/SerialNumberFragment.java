package com.pelvador.ilife.ui.setupwizard;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelvador.ilife.R;
import com.pelvador.ilife.iLifeApp;

/**
 * The product serial number entry of the setup wizard, the inline form of
 * widget.SerialNumberDialog: it shows the stored serial, reports each change to its parent
 * fragment and stores the serial on saveSerial.
 */
public class SerialNumberFragment extends Fragment {

    public interface SerialNumberListener {
        void onSerialChanged(String serialNumber, boolean valid);
    }

    private EditText serialInput;

    public static SerialNumberFragment newInstance() {
        return new SerialNumberFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_serial_number, container, false);
        serialInput = (EditText) view.findViewById(R.id.serialNo);
        serialInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        // The same limits as the serial dialog: 13 characters, upper case.
        serialInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(13), new InputFilter.AllCaps()});
        String stored = ((iLifeApp) getActivity().getApplication()).getDeviceManager().getProductSn();
        serialInput.setText(stored != null ? stored : "");
        serialInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                notifyListener();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        notifyListener();
    }

    private String getSerial() {
        return serialInput != null ? serialInput.getText().toString().trim() : "";
    }

    // as in SerialNumberDialog, every serial is accepted
    private boolean isValidSerial(String serial) {
        return true;
    }

    void notifyListener() {
        if (getParentFragment() instanceof SerialNumberListener) {
            String serial = getSerial();
            ((SerialNumberListener) getParentFragment()).onSerialChanged(serial, isValidSerial(serial));
        }
    }

    /** Stores the entered serial; with clear, the field is emptied afterwards. */
    void saveSerial(boolean clear) {
        ((iLifeApp) getActivity().getApplication()).getDeviceManager().setProductSn(getSerial());
        if (clear && serialInput != null) {
            serialInput.setText("");
        }
    }
}
