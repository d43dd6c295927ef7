/*
 * Shows a card with a label, a number over a background group, and an action button. newInstance
 * stores the label and number as arguments, onCreate reads them, and onCreateView fills the views.
 * Button clicks go to the parent fragment when it implements ActionListener.
 */
package com.pelvador.ilife.ui.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvador.ilife.R;

public class NumberCardFragment extends Fragment {
    private static final String TAG = NumberCardFragment.class.getSimpleName();

    private String text;
    private int number;
    private View root;

    /**
     * Both values go through the arguments Bundle so they are still present when the system
     * recreates the fragment. The keys must match onCreate.
     */
    public static NumberCardFragment newInstance(String text, int numValue) {
        NumberCardFragment fragment = new NumberCardFragment();

        // Supply params
        Bundle args = new Bundle();
        args.putString("txt", text);
        args.putInt("number", numValue);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Implemented by the parent fragment to react to the action button; with any other parent the
     * click is ignored.
     */
    public interface ActionListener {
        void onActionClick();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // With no arguments, text is null and number is 0.
        if (args != null) {
            text = args.getString("txt");
            number = args.getInt("number");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_number_card, container, false);

        TextView textView = root.findViewById(R.id.txt_label);
        textView.setText(text);

        TextView numberView = root.findViewById(R.id.txt_number);
        // The number is formatted whatever its sign; the branch below only toggles the number_bg
        // group. Example: -3 still formats as "-3".
        numberView.setText(String.format("%d", number));
        // A negative number hides the number background
        if (number < 0) {
            ViewGroup numberBg = root.findViewById(R.id.number_bg);
            // INVISIBLE rather than GONE keeps the group's space, so the card layout does not
            // shift.
            numberBg.setVisibility(View.INVISIBLE);
        } else {
            ViewGroup numberBg = root.findViewById(R.id.number_bg);
            numberBg.setVisibility(View.VISIBLE);
        }

        Button actionBtn = root.findViewById(R.id.btn_action);
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up per click, so the fragment always reports to its current parent.
                Fragment parent = getParentFragment();
                if (parent instanceof ActionListener) {
                    ((ActionListener) parent).onActionClick();
                }
            }
        });

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
