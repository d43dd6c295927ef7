/*
 * Shows a card with a text label, a number drawn over an image, and an action button. newInstance
 * packs the label and number into the fragment arguments, onCreate unpacks them into fields, and
 * onCreateView builds the card from those fields. A click on the button goes up to the parent
 * fragment, but only when that parent implements ActionListener.
 */
package com.pelvador.ilife.ui.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvador.ilife.R;

public class AltImageCardFragment extends Fragment {
    private static final String TAG = AltImageCardFragment.class.getSimpleName();

    private String label;
    private int number;
    private View root;
    private ImageView imageView;

    /**
     * Values travel in the arguments Bundle rather than only in fields because the system
     * re-applies arguments when it recreates the fragment. The keys "txt" and "number" must match
     * the ones read back in onCreate.
     */
    public static AltImageCardFragment newInstance(String text, int numValue) {
        AltImageCardFragment fragment = new AltImageCardFragment();

        // Supply params
        Bundle args = new Bundle();
        args.putString("txt", text);
        args.putInt("number", numValue);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The parent fragment implements this to receive action-button clicks; with any other parent
     * the button does nothing.
     */
    public interface ActionListener {
        void onActionClick();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // With no arguments, label stays null and number stays 0, so the card takes the
        // non-negative branch below and shows "0".
        if (args != null) {
            label = args.getString("txt");
            number = args.getInt("number");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_image_card_2, container, false);

        imageView = root.findViewById(R.id.card_image);


        TextView textView = root.findViewById(R.id.txt_label);
        textView.setText(label);

        TextView numberView = root.findViewById(R.id.txt_number);
        // A negative number shows the plain image and hides the number
        if (number < 0) {
            imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bp));
            numberView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bp_0));
            // Example: number 7 shows bp_0 with "7"; number -1 shows bp and hides the text.
            // INVISIBLE still keeps the text's layout space, so the card keeps the same size.
            numberView.setText(String.format("%d", number));
            numberView.setVisibility(View.VISIBLE);
        }

        Button actionBtn = root.findViewById(R.id.btn_action);
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent is looked up at click time rather than stored, so the click goes to
                // whichever fragment hosts this one at that moment.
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
