/*
 * Shows the pairing step of the bind-care wizard: when its view is built it renders a status line
 * from the parent wizard's timeoutSeconds value, and once the view exists it asks the wizard for a
 * pairing key. showCode writes either a red timeout message, for -1, or the code bolded and
 * enlarged inside a formatted string. showDigits splits a code into four single-digit views. Both
 * update methods depend on onCreateView having looked up the views first, and showCode also
 * returns early while the fragment is detached.
 */
package com.pelvador.ilife.ui.settings;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvador.ilife.R;

/**
 * Bind-care wizard step that shows the pairing code.
 */
public class BindCareCodeFragment extends Fragment {
    private static final String logTag = BindCareCodeFragment.class.getSimpleName();

    private View rootView;
    private TextView digitView0;
    private TextView digitView1;
    private TextView digitView2;
    private TextView digitView3;
    private TextView digitView4;
    private TextView digitView5;

    private BindCareWizardFragment wizardFragment;

    /**
     * Blanks the four single-digit views that showDigits fills, so no stale digits stay beside the
     * timeout message that showCode writes.
     */
    private void clearDigits() {
        digitView1.setText("");
        digitView2.setText("");
        digitView3.setText("");
        digitView4.setText("");
    }

    /**
     * Stores the code in the arguments under "BIND_KEY"; none of the methods here read it back.
     */
    static BindCareCodeFragment newInstance(int code) {
        BindCareCodeFragment fragment = new BindCareCodeFragment();
        Bundle args = new Bundle();
        args.putInt("BIND_KEY", code);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Splits the code into thousands, hundreds, tens and units, so 4729 becomes 4, 7, 2, 9; a code
     * above 9999 leaves every leading digit in the first view, so 12345 shows 12, 3, 4, 5. Before
     * onCreateView runs the views are null and the call does nothing.
     */
    public void showDigits(int code) {
        int x[] = new int[4];
        x[0] = code / 1000;
        x[1] = (code % 1000) / 100;
        x[2] = (code % 100) / 10;
        x[3] = code % 10;

        if (digitView1 != null) {
            digitView1.setText(String.valueOf(x[0]));
            digitView2.setText(String.valueOf(x[1]));
            digitView3.setText(String.valueOf(x[2]));
            digitView4.setText(String.valueOf(x[3]));
        }
    }

    public void showCode(int code) {
        // getString and getResources below need an attached fragment, so a detached call is
        // dropped.
        if (getContext() == null) {
            return;
        }
        // -1 marks a timeout: the timeout text is shown in opaque red (ARGB 0xFFFF0000) and the
        // digit views are cleared.
        if (code == -1) {
            digitView0.setText(getString(R.string.bindcare_timeout));
            digitView0.setTextColor(0xFFFF0000);
            clearDigits();
        } else {
            String pairingCode = String.valueOf(code);

            // Both spans cover the whole code, making it bold and 1.2 times the size of the
            // surrounding text.
            SpannableString ss = new SpannableString(pairingCode);
            ss.setSpan(new StyleSpan(Typeface.BOLD),0, pairingCode.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new RelativeSizeSpan(1.2f),0, pairingCode.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            digitView0.setText(String.format(getString(R.string.bindcare_pairing_step_2_text), ss));
            digitView0.setTextColor(getResources().getColor(R.color.colorAccent));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // The wizard's pager keeps its pages in its child fragment manager, so the wizard is the
        // parent fragment.
        wizardFragment = (BindCareWizardFragment) getParentFragment();

        rootView = inflater.inflate(R.layout.bindcare_wizard_step_2, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        digitView0 = (TextView)rootView.findViewById(R.id.text0);

        digitView1 = (TextView)rootView.findViewById(R.id.pairing_digit_1);
        digitView2 = (TextView)rootView.findViewById(R.id.pairing_digit_2);
        digitView3 = (TextView)rootView.findViewById(R.id.pairing_digit_3);
        digitView4 = (TextView)rootView.findViewById(R.id.pairing_digit_4);
        digitView5 = (TextView)rootView.findViewById(R.id.text1);

        // Must run after the lookups above, because showCode writes into digitView0.
        showCode(wizardFragment.timeoutSeconds);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // wizardFragment is null when this page has no parent fragment, and then no key is
        // requested.
        if (wizardFragment != null) {
            wizardFragment.requestPairingKey(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
