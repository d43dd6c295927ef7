/*
 * A slide-to-unlock fragment. A touch listener lets the user drag the slider sideways once the
 * press starts on the handle. Completion goes to the parent fragment when it implements
 * OnSwipeUnlockListener. Dragging past the swipe threshold fades the slider out and notifies when
 * the fade ends; letting go past it notifies at once; letting go short of it animates the slider
 * back to x 0. onCreate reads day mode from the arguments before onCreateView uses it for the
 * title color, and applyDayMode, startBlink and the threshold all need the views from
 * onCreateView.
 */
package com.pelvador.ilife.ui.workout;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;

import com.pelvador.ilife.R;
import com.pelvador.ilife.util.DisplayUtils;

public class WorkoutStatusLock extends Fragment {
	private static final String TAG = WorkoutStatusLock.class.getSimpleName();
	/**
	 * In dp; converted to pixels on every threshold check.
	 */
	private static int SWIPE_THRESHOLD_DP = 160;

	private View rootView;
	private ViewGroup slider;
	private TextView titleView;
	private ImageView handleView;
	private Animation blinkAnimation;
	private boolean dayMode;

	/**
	 * Implemented by the parent fragment, which is the only receiver notifySwipeComplete looks
	 * for.
	 */
	public interface OnSwipeUnlockListener {
		void onUnlock();
	}

	/**
	 * The framework needs a public no-argument constructor to recreate the fragment; newInstance
	 * supplies the arguments.
	 */
	@Keep
	public WorkoutStatusLock() {

	}

	/**
	 * The finger's offset from the slider's left edge at press time, so setX(x - touchStartX)
	 * keeps the grabbed point under the finger.
	 */
	private int touchStartX = 0;

	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Gestures with more than one finger are refused.
			if (event.getPointerCount() > 1) {
				return false;
			}
			// Raw screen coordinates are used because view-relative ones would shift as the slider
			// itself moves.
			final int x = (int) event.getRawX();
			final int y = (int) event.getRawY();
			int action = event.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				touchStartX = x - (int) slider.getX();
				final int boundary = (int) ( handleView.getX() + handleView.getWidth() );
				// A press outside the handle's span returns false, which refuses the gesture so no
				// later events of it reach this listener.
				if (x >= handleView.getX() && x <= boundary) {
					touchStartX = x - (int) slider.getX();
				} else {
					return false;
				}
				break;
			case MotionEvent.ACTION_UP:
				// finX is where the slider's left edge ends up. For example, at density 2 the
				// threshold is max(title width, 320 px), so a 250 px title needs 320 px.
				int finX = x - touchStartX;
				if (finX >= getSwipeThreshold()) {
					notifySwipeComplete();
				} else {
					ObjectAnimator xAnim = ObjectAnimator.ofFloat(slider, "x", 0f);
					xAnim.setDuration(300);
					xAnim.setInterpolator(new AccelerateDecelerateInterpolator());
					AnimatorSet anim = new AnimatorSet();
					anim.addListener(new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {

						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {
							slider.setEnabled(true);
						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}
					});
					// The slider stays disabled during the 300 ms return and is re-enabled when it
					// ends.
					slider.setEnabled(false);
					anim.play(xAnim);
					anim.start();
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				final int dx = x - touchStartX;
				// Past the threshold the slider stops following the finger and fades to
				// transparent; the unlock is reported only after the fade finishes.
				if (dx >= getSwipeThreshold()) {
					slider.setEnabled(false);
					ObjectAnimator xAlpha = ObjectAnimator.ofFloat(slider, "alpha", 0f);
					xAlpha.setDuration(300);
					xAlpha.setInterpolator(new AccelerateDecelerateInterpolator());
					AnimatorSet animSet = new AnimatorSet();
					animSet.addListener(new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {

						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {
							notifySwipeComplete();
						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}
					});
					animSet.play(xAlpha);
					animSet.start();
					return true;
				}
				slider.setX(dx);
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture snaps the slider back at once, without animation.
				slider.setX(0);
				break;
			default:
				return false;
			}
			return true;
		}
	};

	/**
	 * Day mode travels in the arguments Bundle so it survives recreation of the fragment.
	 */
	public static WorkoutStatusLock newInstance(boolean day) {
		WorkoutStatusLock fragment = new WorkoutStatusLock();
		Bundle args = new Bundle();
		args.putBoolean("m_dayMode", day);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The larger of 160 dp in pixels and the title's width, so the slider must travel at least
	 * across the label.
	 */
	private int getSwipeThreshold() {
		int threshold = (int) DisplayUtils.dpToPx(SWIPE_THRESHOLD_DP, getActivity());
		return Math.max(titleView.getWidth(), threshold);
	}

	private void onInitViews() {

	}

	/**
	 * Without a listening parent fragment the unlock is silently dropped.
	 */
	private void notifySwipeComplete() {
		if (getParentFragment() instanceof OnSwipeUnlockListener) {
			((OnSwipeUnlockListener) getParentFragment()).onUnlock();
		}
	}

	/**
	 * Animates from the other mode's title color to this mode's, matching the colors onCreateView
	 * uses. The dayMode field itself is not updated.
	 */
	public void applyDayMode(boolean day) {
		int startTextColor = day ? Color.parseColor("#FFFFFF") : Color.parseColor("#4F4F4F");
		int endTextColor = day ? Color.parseColor("#4F4F4F") : Color.parseColor("#FFFFFF");
		animateTextColor(titleView, startTextColor, endTextColor);
	}

	private void animateTextColor(TextView tv, int fromColor, int toColor) {
		ValueAnimator colorAnim = ObjectAnimator.ofInt(tv, "textColor", fromColor, toColor);
		colorAnim.setDuration(300);
		colorAnim.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {

			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
		// ArgbEvaluator blends each color channel separately; plain int interpolation of packed
		// colors would pass through unrelated colors.
		colorAnim.setEvaluator(new ArgbEvaluator());
		colorAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		colorAnim.start();
	}

	public void startBlink() {
		// The null check stops a new blink while one runs; clearing the field when it ends allows
		// the next one.
		if (blinkAnimation == null) {
			blinkAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.blink_animation);
			blinkAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					blinkAnimation = null;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			rootView.startAnimation(blinkAnimation);
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		onInitViews();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		// dayMode stays false when the fragment was created without arguments.
		final Bundle args = getArguments();
		if (args != null) {
			dayMode = args.getBoolean("m_dayMode");
		}
		super.onCreate(savedInstance);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
		// Inflated without attaching, because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.workout_fragment_lock, container, false);
		slider = (ViewGroup) rootView.findViewById(R.id.lock_sider_holder);
		handleView = (ImageView) rootView.findViewById(R.id.lock_handle);
		titleView = (TextView) rootView.findViewById(R.id.lock_page_label);
		titleView.setTextColor(Color.parseColor(dayMode ? "#4F4F4F" : "#FFFFFF"));
		slider.setOnTouchListener(touchListener);
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
