/*
 * Builds a card with a label, a number drawn over an image, and an action button, using a layout
 * and drawables picked by the number's sign. The factory stores the label and number as arguments,
 * onCreate copies them into fields, and onCreateView draws from those fields. A button press is
 * forwarded to the parent fragment only if that parent implements ActionListener.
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

public class ImageCardFragment extends Fragment {
    private static final String TAG = ImageCardFragment.class.getSimpleName();

    private String label;
    private int number;
    private View root;
    private ImageView imageView;

    /**
     * The keys "txt" and "number" must match those read in onCreate; the arguments Bundle is what
     * survives a system recreation of the fragment.
     */
    public static ImageCardFragment newInstance(String text, int numValue) {
        ImageCardFragment fragment = new ImageCardFragment();

        // Supply params
        Bundle args = new Bundle();
        args.putString("txt", text);
        args.putInt("number", numValue);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Callback for the action button; a parent that does not implement it gets no notification.
     */
    public interface ActionListener {
        void onActionClick();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // When arguments are missing, label stays null and number stays 0, which falls into the
        // non-negative branch and shows "0".
        if (args != null) {
            label = args.getString("txt");
            number = args.getInt("number");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_image_card, container, false);

        imageView = root.findViewById(R.id.card_image);


        TextView textView = root.findViewById(R.id.txt_label);
        textView.setText(label);

        TextView numberView = root.findViewById(R.id.txt_number);
        // A negative number shows the plain image and hides the number
        if (number < 0) {
            imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.hb));
            numberView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.hb_0));
            // Example: 12 shows hb_0 with "12"; any negative value shows hb and hides the text.
            // The hidden text still keeps its layout space.
            numberView.setText(String.format("%d", number));
            numberView.setVisibility(View.VISIBLE);
        }

        Button actionBtn = root.findViewById(R.id.btn_action);
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent is resolved on every click rather than stored, so re-hosting the
                // fragment needs no extra wiring.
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
