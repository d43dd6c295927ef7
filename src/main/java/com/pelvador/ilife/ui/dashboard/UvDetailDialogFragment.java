/*
 * A dialog that shows details for one UV index and lets the user step through indexes by swiping.
 * onCreateDialog takes the index from the arguments, lets saved state override it, and raises
 * negative values to 0. It then inflates the layout and routes touches on the details layout to a
 * SwipeGestureDetector, which calls onSwipeNext and onSwipePrevious. Each swipe changes uvIndex
 * and calls updateViews, which refills every text and icon from SunscreenUtils.
 * onSaveInstanceState stores the index so a recreated dialog shows the same one.
 */
package com.pelvador.ilife.ui.dashboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.SunscreenUtils;

public class UvDetailDialogFragment extends DialogFragment implements SwipeGestureDetector.SwipeListener {

    private static final String TAG = UvDetailDialogFragment.class.getSimpleName();

    private int uvIndex; // <- the UV index shown

    private View contentView;
    private Dialog dialog;
    private ImageView iconView;
    private TextView indexText;
    private TextView warningText;
    private TextView levelText;
    private TextView adviceText;
    private TextView titleText;

    public static UvDetailDialogFragment newInstance(int uvIndex) {
        UvDetailDialogFragment f = new UvDetailDialogFragment();

        Bundle args = new Bundle();
        args.putInt("uvIndex", uvIndex);
        f.setArguments(args);

        return f;
    }

    /**
     * Uses the views found in onCreateDialog, so it must not run before that method has created
     * them.
     */
    private void updateViews() {
        Activity activity = getActivity();

        iconView.setImageResource(SunscreenUtils.getUvLevelDrawableRes(activity, uvIndex));
        indexText.setText(SunscreenUtils.getUvLevelLabelRes(uvIndex));
        indexText.setTextColor(SunscreenUtils.getUvColor(uvIndex));
        warningText.setText(SunscreenUtils.getUvLevelBadgeRes(uvIndex));
        levelText.setText(SunscreenUtils.getSpfDescription(activity, uvIndex));
        adviceText.setText(SunscreenUtils.getUvLevelBackgroundRes(uvIndex));
        titleText.setText(SunscreenUtils.getUvIntervalText(activity, uvIndex));

        // The bucket is used as a bit mask. Each marker row holds a view id, a bit, a colour icon
        // and a grey icon. A level of 6 has bits 2 and 4 set, so the blocking and swimming icons
        // show in colour and the other two show grey.
        int level = SunscreenUtils.getUvIndexBucket(uvIndex);

        int[][] markers = {
                {R.id.iv0to3, 1, R.drawable.she_icon_umbrella, R.drawable.she_icon_umbrella_gray},
                {R.id.ivbl3to11, 2, R.drawable.she_icon_blocking_with_shadow, R.drawable.she_icon_blocking_gray},
                {R.id.iv7to11, 4, R.drawable.she_icon_swimming, R.drawable.she_icon_swimming_gray},
                {R.id.iv8to11, 8, R.drawable.she_icon_hat, R.drawable.she_icon_hat_gray}
        };

        // The loop visits the four rows of markers, one per icon view.
        for (int i = 0; i < 4; i++) {
            int[] marker = markers[i];
            ImageView v = (ImageView)contentView.findViewById(marker[0]);
            v.setImageResource((((marker[1] & level) == (marker[1])) ? marker[2] : marker[3]));
        }
    }


    @Override
    public void onSwipeNext() {
        // notify our parent
        Fragment parent = getParentFragment();
        // The parent is notified before the index changes, and only when it implements
        // UvIndexListener.
        if (parent instanceof UvIndexListener) {
            UvIndexListener listener = (UvIndexListener)parent;
            listener.onUvIndexChanged();
        }

        // Next steps the index down and clamps it at 0, so a swipe from 0 stays at 0.
        --uvIndex;
        if (uvIndex <= 0)
            uvIndex = 0;

        updateViews();
    }

    @Override
    public void onSwipePrevious() {
        // Previous steps the index up, and any result of 11 or more becomes 12. From 10, one swipe
        // gives 12.
        ++uvIndex;
        if (uvIndex >= 11)
            uvIndex = 12;

        updateViews();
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
        Activity activity = getActivity();

        Bundle args = getArguments();
        if (args != null) {
            uvIndex = args.getInt("uvIndex");
        }

        // Saved state is read after the arguments, so after recreation the index the user swiped
        // to wins over the original one.
        if (savedInstanceState != null) {
            uvIndex = savedInstanceState.getInt("uvIndex");
        }

        // no negative index
        if (uvIndex < 0)
            uvIndex = 0;

        // The layout is inflated with no parent because the dialog, not a container view, hosts
        // it.
        contentView = activity.getLayoutInflater().inflate(R.layout.uv_index_detail, null);

        iconView = (ImageView)contentView.findViewById(R.id.uv_icon);
        indexText = (TextView)contentView.findViewById(R.id.uv_level);
        warningText = (TextView)contentView.findViewById(R.id.uv_warning);
        levelText = (TextView)contentView.findViewById(R.id.uv_advice);
        titleText = (TextView)contentView.findViewById(R.id.uv_title);
        adviceText = (TextView)contentView.findViewById(R.id.uv_tips);

        // gesture detection for navigating
        final SwipeGestureDetector gestureDetector = new SwipeGestureDetector(activity, this);
        final ViewGroup layout = (ViewGroup)contentView.findViewById(R.id.uv_details_layout);
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's return value decides whether the touch is consumed.
                return gestureDetector.onTouchEvent(event);
            }
        });

        dialog = new Dialog(activity, R.style.DialogSlideAnim);
        dialog.setContentView(contentView);
        // This replaces the window animation set by the dialog style for this dialog only.
        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;

        updateViews();
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
        // The current index, including any swipe changes, is stored under the same key
        // onCreateDialog reads back.
        outState.putInt("uvIndex", uvIndex);
		super.onSaveInstanceState(outState);
	}

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Implemented by a parent fragment that wants to know when onSwipeNext is called.
     */
    public interface UvIndexListener {
        // called when the dialog swipes to the next index
        public void onUvIndexChanged();
    }

}
