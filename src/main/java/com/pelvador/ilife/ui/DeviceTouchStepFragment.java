/*
 * Runs a four-step gesture tutorial for the saved device, with all timing driven by one Handler.
 * Step 1 and step 3 advance on a double tap on an arrow. Step 2 advances once an arrow has been
 * held about 3 seconds. In step 3 the frame sweep animates; after a double tap moves the frame,
 * six highlighted/plain ticks run and then step 4's finish panel shows the chosen frame. The saved
 * device's UUID selects a device type, which picks drawables, layout sizes, whether a second arrow
 * appears, and the frame cycle length. The Back key steps backward; at step 1, if cancelable, it
 * reports setup done to the host activity.
 */
package com.pelvador.ilife.ui;

import android.app.Activity;
import com.pelvador.ilife.R;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.ilib.WatchSettings;

import java.util.UUID;

/**
 * Tutorial state lives in fields shared by the touch listeners and the three Runnables, which all
 * post through the same handler and so run one at a time on that handler's thread.
 */
public class DeviceTouchStepFragment extends Fragment {
   private static final String TAG = DeviceTouchStepFragment.class.getSimpleName();

   private static final int CYCLE_LENGTH = 4; // sweep frames on standard devices
   private static final int CYCLE_LENGTH_ENHANCED = 5; // sweep frames on enhanced devices
   /**
    * These step numbers double as frame indices in getStepName and as the number filled into the
    * step title by getTitle.
    */
   private static final int STEP_RISE = 1;
   private static final int STEP_LONG_PRESS = 2; // hold the arrow for 3 seconds
   private static final int STEP_TOUCH = 3;     // sweep through the frames with the arrows
   private static final int STEP_COMPLETE = 4;   // finish panel; steps above this wrap to 1


   private WatchSettings.SavedDevice device;
   private WatchSettings manager;
   private View rootView;
   private TextView statusText, titleView, subtitleView;
   private ImageView stepImage, leftArrow, rightArrow;
   /**
    * Current step, 1 to 4; refreshStep wraps anything above 4 back to 1, and Back only calls
    * goBack when step is above 1.
    */
   private int step = 1;
   /**
    * Raised by restartSweep and by left-arrow double taps; sweepRunnable and refreshStep reduce it
    * modulo cycleLength. At step 4 it picks the learned frame's name and image.
    */
   private int frameIndex = -1;   // current sweep frame, -1 = none
   /** Cycle length: 4 (standard) or 5 (enhanced) */
   private int cycleLength;
   /**
    * 0 means no first tap is pending; isDoubleTap sets and clears it.
    */
   private long lastTapTime = 0;
   /**
    * Set on ACTION_DOWN in step 2; holdRunnable measures elapsed time from it.
    */
   private long holdStartTime = 0;

   /**
    * True once a double tap has moved a frame in step 3, which switches sweepRunnable from endless
    * idle alternation to the counted run that ends the step.
    */
   private boolean stepping = false;
   /**
    * Read from the "CANCEL" argument; lets Back at step 1 finish setup.
    */
   private boolean cancelable = false;

   private ScrollView scrollView;
   private LinearLayout finishPanel;
   /**
    * Makes the first touch on the scroll view jump to the bottom only once per view.
    */
   private boolean scrollStarted = false;
   private RelativeLayout imageContainer;
   private FrameLayout leftFrame, extraFrame, bottomFrame;
   private boolean hasSecondImage = false; // device types 15-18 show a second arrow
   /**
    * 4 is the fallback for no device or an unrecognized UUID; it selects drawables and layout
    * sizes.
    */
   private int deviceType = 4;             // 偵測到的裝置型號

   /**
    * Shared by holdRunnable, sweepRunnable and blinkRunnable; onDestroyView clears every callback
    * on it.
    */
   private Handler handler = new Handler();
   /**
    * Ticks shown in the stepping run; reaching 6 ends step 3.
    */
   private int sweepCount = 0;
   /**
    * Ticks of the idle alternation; only its parity is used.
    */
   private int idleCount = 0;
   /**
    * 0 shows the arrows on the next blink tick, 1 hides them.
    */
   private int blinkPhase = 0;

   /**
    * Public no-argument constructor lets the framework re-create the fragment; settings arrive
    * through the arguments set by newInstance.
    */
   public DeviceTouchStepFragment() {
      Bundle args = new Bundle();
   }

   /** Step title */
   private String getTitle(int nSec) {
      String strFmt = getActivity().getResources().getString(R.string.gesture_step_title);
      // At step 4 the title names the frame in frameIndex instead of giving a step number, e.g.
      // step 2 otherwise formats the number 2 into the title.
      if (nSec == STEP_COMPLETE) {
         String devName = getStepName(frameIndex);
         strFmt = getActivity().getResources().getString(R.string.gesture_step_done_title);
         return String.format(strFmt, devName);
      }
      return String.format(strFmt, Integer.valueOf(nSec));
   }

   /** Step subtitle */
   private String getSubtitle(int nSec) {
      // Also sets subtitleView's text color as a side effect, so subtitleView must be bound first.
      Resources res = getActivity().getResources();
      int gray = res.getColor(R.color.text_gray);
      String str;
      switch (nSec) {
         // Highlight color, then the learned frame's name over a hint chosen by frameIndex; frames
         // 1 to 4 pick a specific hint, and any other value, such as 0, keeps the well-done text.
         case STEP_COMPLETE:
            String devName = getStepName(frameIndex);
            str = res.getString(R.string.gesture_well_done);
            subtitleView.setTextColor(res.getColor(R.color.text_highlight));
            switch (frameIndex) {
               case 1:
                  str = res.getString(R.string.gesture_hint_raise);
                  break;
               case 2:
                  str = res.getString(R.string.gesture_hint_long_press);
                  break;
               case 3:
                  str = res.getString(R.string.gesture_hint_touch);
                  break;
               case 4:
                  str = res.getString(R.string.gesture_hint_all_learned);
                  break;
            }
            return devName + "\n" + str;
         case STEP_TOUCH:
            subtitleView.setTextColor(gray);
            str = res.getString(R.string.gesture_instruction_touch);
            return str;
         case STEP_LONG_PRESS:
            subtitleView.setTextColor(gray);
            str = res.getString(R.string.gesture_instruction_long_press);
            return str;
         default:
            subtitleView.setTextColor(gray);
            str = res.getString(R.string.gesture_instruction_follow);
            return str;
      }
   }

   /** Name of the given sweep frame */
   private String getStepName(int t) {
      // Starts from the default name, so frame values with no case, such as 0, -1 or 5, keep it.
      String devName = getActivity().getResources().getString(R.string.gesture_name_default);
      Resources res = getActivity().getResources();
      switch (t) {
         case STEP_RISE:
            devName = res.getString(R.string.gesture_name_raise);
            break;
         case STEP_LONG_PRESS:
            devName = res.getString(R.string.gesture_name_long_press);
            break;
         case STEP_TOUCH:
            devName = res.getString(R.string.gesture_name_touch);
            break;
         case STEP_COMPLETE:
            devName = res.getString(R.string.gesture_name_all);
            break;
      }
      return devName;
   }

   /** Step illustration image resource based on device type and step */
   private int getStepImageRes(int nSec) {
      // Any step outside 1 to 4 keeps the generic rise image.
      int id = R.drawable.touch_step_rise;
      if (nSec == STEP_RISE) {
         switch (deviceType) {
            case 11: id = R.drawable.touch_step_rise_type11; break;
            case 13: id = R.drawable.touch_step_rise_type13; break;
            case 14: id = R.drawable.touch_step_rise_type14; break;
            // Types 15 and 16 share one image and 17 and 18 another here and for the long press;
            // only the step 3 images differ per type.
            case 15: case 16: id = R.drawable.touch_step_rise_type15; break;
            case 17: case 18: id = R.drawable.touch_step_rise_type17; break;
            default: id = R.drawable.touch_step_rise; break;
         }
      } else if (nSec == STEP_LONG_PRESS) {
         switch (deviceType) {
            case 11: id = R.drawable.touch_step_long_press_type11; break;
            case 13: id = R.drawable.touch_step_long_press_type13; break;
            case 14: id = R.drawable.touch_step_long_press_type14; break;
            case 15: case 16: id = R.drawable.touch_step_long_press_type15; break;
            case 17: case 18: id = R.drawable.touch_step_long_press_type17; break;
            default: id = R.drawable.touch_step_long_press; break;
         }
      } else if (nSec == STEP_TOUCH) {
         switch (deviceType) {
            case 11: id = R.drawable.touch_step_sweep_type11; break;
            case 13: id = R.drawable.touch_step_sweep_type13; break;
            case 14: id = R.drawable.touch_step_sweep_type14; break;
            case 15: id = R.drawable.touch_step_sweep_type15; break;
            case 16: id = R.drawable.touch_step_sweep_type16; break;
            case 17: id = R.drawable.touch_step_sweep_type17; break;
            case 18: id = R.drawable.touch_step_sweep_type18; break;
            default: id = R.drawable.touch_step_sweep; break;
         }
      } else if (nSec == STEP_COMPLETE) {
         // At step 4 the image is the plain (non-highlighted) frame for frameIndex.
         id = getSweepImageRes(frameIndex, false);
      }
      return id;
   }

   /**
    * 取得目前裝置型號
    */
   private int detectDeviceType() {
      // Without a saved device, type 4 is the generic fallback.
      if (device == null) return 4;
      UUID uuid = device.uuid;
      // Two UUIDs both map to type 11; any UUID not listed falls through to 4.
      if (BleUuids.UUID_11.equals(uuid) || BleUuids.UUID_11_ALT.equals(uuid))
         return 11;
      if (BleUuids.UUID_13.equals(uuid)) return 13;
      if (BleUuids.UUID_14.equals(uuid)) return 14;
      if (BleUuids.UUID_15.equals(uuid)) return 15;
      if (BleUuids.UUID_16.equals(uuid)) return 16;
      if (BleUuids.UUID_17.equals(uuid)) return 17;
      if (BleUuids.UUID_18.equals(uuid)) return 18;
      return 4;
   }

   /** 返回目前裝置循環長度 */
   private int getCycleLength() {
      // With 5, frames run 0 to 4; with 4, they run 0 to 3.
      if (device != null && BleUuids.isEnhancedDevice(device.uuid))
         return CYCLE_LENGTH_ENHANCED;
      return CYCLE_LENGTH;
   }

   /**
    * Sweep frame image for the device type; stepping selects the highlighted set
    */
   private int getSweepImageRes(int frameIndex, boolean stepping) {
      // Starts from the generic frame 0 of the chosen set, so a frameIndex outside 0 to 4, such as
      // -1, still yields that drawable.
      int id = R.drawable.touch_sweep_frame_0_highlight;
      if (!stepping) {
         id = R.drawable.touch_sweep_frame_0;
      }
      if (frameIndex == 0) {
         switch (deviceType) {
            case 11: id = stepping ? R.drawable.touch_sweep_type11_frame_0_highlight : R.drawable.touch_sweep_type11_frame_0; break;
            case 13: id = stepping ? R.drawable.touch_sweep_type13_frame_0_highlight : R.drawable.touch_sweep_type13_frame_0; break;
            case 14: id = stepping ? R.drawable.touch_sweep_type14_frame_0_highlight : R.drawable.touch_sweep_type14_frame_0; break;
            case 15: id = stepping ? R.drawable.touch_sweep_type15_frame_0_highlight : R.drawable.touch_sweep_type15_frame_0; break;
            // Plain frames of type 16 reuse type 15's drawables and type 18 reuses type 17's; only
            // the highlighted images are separate.
            case 16: id = stepping ? R.drawable.touch_sweep_type16_frame_0_highlight : R.drawable.touch_sweep_type15_frame_0; break;
            case 17: id = stepping ? R.drawable.touch_sweep_type17_frame_0_highlight : R.drawable.touch_sweep_type17_frame_0; break;
            case 18: id = stepping ? R.drawable.touch_sweep_type18_frame_0_highlight : R.drawable.touch_sweep_type17_frame_0; break;
            default: id = stepping ? R.drawable.touch_sweep_frame_0_highlight : R.drawable.touch_sweep_frame_0; break;
         }
      } else if (frameIndex == 1) {
         switch (deviceType) {
            case 11: id = stepping ? R.drawable.touch_sweep_type11_frame_1_highlight : R.drawable.touch_sweep_type11_frame_1; break;
            case 13: id = stepping ? R.drawable.touch_sweep_type13_frame_1_highlight : R.drawable.touch_sweep_type13_frame_1; break;
            case 14: id = stepping ? R.drawable.touch_sweep_type14_frame_1_highlight : R.drawable.touch_sweep_type14_frame_1; break;
            case 15: id = stepping ? R.drawable.touch_sweep_type15_frame_1_highlight : R.drawable.touch_sweep_type15_frame_1; break;
            case 16: id = stepping ? R.drawable.touch_sweep_type16_frame_1_highlight : R.drawable.touch_sweep_type15_frame_1; break;
            case 17: id = stepping ? R.drawable.touch_sweep_type17_frame_1_highlight : R.drawable.touch_sweep_type17_frame_1; break;
            case 18: id = stepping ? R.drawable.touch_sweep_type18_frame_1_highlight : R.drawable.touch_sweep_type17_frame_1; break;
            default: id = stepping ? R.drawable.touch_sweep_frame_1_highlight : R.drawable.touch_sweep_frame_1; break;
         }
      } else if (frameIndex == 2) {
         switch (deviceType) {
            case 11: id = stepping ? R.drawable.touch_sweep_type11_frame_2_highlight : R.drawable.touch_sweep_type11_frame_2; break;
            case 13: id = stepping ? R.drawable.touch_sweep_type13_frame_2_highlight : R.drawable.touch_sweep_type13_frame_2; break;
            case 14: id = stepping ? R.drawable.touch_sweep_type14_frame_2_highlight : R.drawable.touch_sweep_type14_frame_2; break;
            case 15: id = stepping ? R.drawable.touch_sweep_type15_frame_2_highlight : R.drawable.touch_sweep_type15_frame_2; break;
            case 16: id = stepping ? R.drawable.touch_sweep_type16_frame_2_highlight : R.drawable.touch_sweep_type15_frame_2; break;
            case 17: id = stepping ? R.drawable.touch_sweep_type17_frame_2_highlight : R.drawable.touch_sweep_type17_frame_2; break;
            case 18: id = stepping ? R.drawable.touch_sweep_type18_frame_2_highlight : R.drawable.touch_sweep_type17_frame_2; break;
            default: id = stepping ? R.drawable.touch_sweep_frame_2_highlight : R.drawable.touch_sweep_frame_2; break;
         }
      } else if (frameIndex == 3) {
         switch (deviceType) {
            case 11: id = stepping ? R.drawable.touch_sweep_type11_frame_3_highlight : R.drawable.touch_sweep_type11_frame_3; break;
            case 13: id = stepping ? R.drawable.touch_sweep_type13_frame_3_highlight : R.drawable.touch_sweep_type13_frame_3; break;
            case 14: id = stepping ? R.drawable.touch_sweep_type14_frame_3_highlight : R.drawable.touch_sweep_type14_frame_3; break;
            case 15: id = stepping ? R.drawable.touch_sweep_type15_frame_3_highlight : R.drawable.touch_sweep_type15_frame_3; break;
            case 16: id = stepping ? R.drawable.touch_sweep_type16_frame_3_highlight : R.drawable.touch_sweep_type15_frame_3; break;
            case 17: id = stepping ? R.drawable.touch_sweep_type17_frame_3_highlight : R.drawable.touch_sweep_type17_frame_3; break;
            case 18: id = stepping ? R.drawable.touch_sweep_type18_frame_3_highlight : R.drawable.touch_sweep_type17_frame_3; break;
            default: id = stepping ? R.drawable.touch_sweep_frame_3_highlight : R.drawable.touch_sweep_frame_3; break;
         }
      } else if (frameIndex == 4) {
         switch (deviceType) {
            case 16: id = stepping ? R.drawable.touch_sweep_type16_frame_4_highlight : R.drawable.touch_sweep_type16_frame_4; break;
            case 18: id = stepping ? R.drawable.touch_sweep_type18_frame_4_highlight : R.drawable.touch_sweep_type18_frame_4; break;
            // Frame 4 has images only for types 16 and 18; every other type gets resource id 0.
            default: id = 0; break;
         }
      }
      return id;
   }

   /** Shows one sweep frame: odd counts show the step 3 image, even counts the highlighted frame */
   private void showSweepFrame(int frameCountP, int frameCountS) {
      int imgRes;
      // The stepping run passes sweepCount, so ticks 0 to 5 show highlight, plain, highlight,
      // plain, highlight, plain; idle mode passes idleCount % 2 to alternate the same way.
      if (frameCountP % 2 == 1) {
         imgRes = getStepImageRes(3);
      } else {
         imgRes = getSweepImageRes(frameCountS, true);
      }
      stepImage.setImageResource(imgRes);
   }

   /** Goes back one step */
   private void goBack() {
      // resetState runs first so no pending hold or sweep callback acts on the old step. On
      // returning to step 3, restartSweep moves frameIndex from -1 to 0, so the idle sweep starts
      // at frame 0.
      resetState();
      step--;
      refreshStep();
      if (step == STEP_TOUCH) {
         restartSweep();
      }
   }

   /** 重置所有狀態，恢復箭頭閃爍 */
   private void resetState() {
      // 不重置 step，保留目前步驟
      handler.removeCallbacks(holdRunnable);
      // Removing all three before reposting the blink keeps exactly one blink loop; posting
      // without removing would stack a second loop.
      handler.removeCallbacks(sweepRunnable);
      handler.removeCallbacks(blinkRunnable);

      // Re-enables arrows disabled by the end of the sweep or by the finish panel; with a single
      // arrow its alpha is left to the blink.
      leftArrow.setEnabled(true);
      if (hasSecondImage) {
         leftArrow.setAlpha(1.0f);
         rightArrow.setAlpha(1.0f);
         rightArrow.setEnabled(true);
      }

      handler.postDelayed(blinkRunnable, 400);
      // -1 means no frame; restartSweep or a later step sets it.
      frameIndex = -1;
      stepping = false;
      sweepCount = 0;
      idleCount = 0;
   }

   /**
    * 處理箭頭的 ACTION_DOWN / ACTION_UP
    * step2: 長按 3 秒前進，放開取消
    * other steps: a double tap advances; in step3 with a frame shown it moves the sweep frame
    */
   private void handleTouch(boolean isRightUp, MotionEvent event) {
      // ACTION_UP matters only in step 2, where releasing cancels the pending hold check.
      if (event.getAction() == MotionEvent.ACTION_UP) {
         if (step == STEP_LONG_PRESS) {
            handler.removeCallbacks(holdRunnable);
         }
         return;
      }
      // Move, cancel and other actions are ignored.
      if (event.getAction() != MotionEvent.ACTION_DOWN) {
         return;
      }

      // Each press restarts the hold timer. The check runs 1 s later and repeats every second, so
      // the step advances at the first check at or past 3000 ms, about 3 s after the press.
      if (step == STEP_LONG_PRESS) {
         holdStartTime = System.currentTimeMillis();
         handler.removeCallbacks(holdRunnable);
         handler.postDelayed(holdRunnable, 1000);
         return;
      }

      // the other steps need a double tap
      if (step != STEP_LONG_PRESS) {
         // The first tap only arms; a second tap within 500 ms counts.
         if (!isDoubleTap()) return;
         // In step 3 with a frame shown, the left arrow moves forward and the right arrow moves
         // back, wrapping -1 to cycleLength - 1 (from 0 with cycle 4 to 3). Forward overflow is
         // reduced in sweepRunnable.
         if (step == STEP_TOUCH && frameIndex != -1) {
            stepping = true;
            if (!isRightUp) {
               frameIndex++;
            } else {
               frameIndex--;
               if (frameIndex == -1) frameIndex = cycleLength - 1;
            }
            // The count and the runnable restart, so each move starts a fresh six-tick run 500 ms
            // later.
            sweepCount = 0;
            handler.removeCallbacks(sweepRunnable);
            handler.postDelayed(sweepRunnable, 500);
         } else if (step != STEP_LONG_PRESS) {
            frameIndex = -1;
            step++;
            refreshStep();
         }
      }
   }

   /** Starts the idle sweep animation on the next frame */
   private void restartSweep() {
      // Idle mode alternates the frame image without counting toward advancing.
      stepping = false;
      idleCount = 0;
      frameIndex++;
      handler.removeCallbacks(sweepRunnable);
      handler.postDelayed(sweepRunnable, 500);
   }

   /** step2: advances once the arrow has been held for 3 seconds */
   private Runnable holdRunnable = new Runnable() {
      @Override
      public void run() {
         // Polled every second rather than waiting once for 3 s; ACTION_UP removes it before it
         // can advance.
         long elapsed = System.currentTimeMillis() - holdStartTime;
         if (elapsed >= 3000) {
            handler.removeCallbacks(this);
            step++;
            refreshStep();
            // frameIndex is -1 in step 2, so restartSweep starts step 3's idle sweep at frame 0.
            restartSweep();
         } else {
            handler.postDelayed(this, 1000);
         }
      }
   };

   /** Sweep animation for step 3 */
   private Runnable sweepRunnable = new Runnable() {
      @Override
      public void run() {
         if (stepping) {
            // Wraps forward overflow, e.g. frame 4 with cycle 4 becomes 0.
            frameIndex %= cycleLength;
            // After six shown ticks, about 3 s at 500 ms each, step 3 ends without reposting.
            // frameIndex is kept, so step 4 names and shows that frame.
            if (sweepCount == 6) {
               sweepCount = 0;
               leftArrow.setEnabled(false);
               if (hasSecondImage) rightArrow.setEnabled(false);
               handler.removeCallbacks(this);
               step++;
               refreshStep();
               return;
            }
            showSweepFrame(sweepCount, frameIndex);
            sweepCount++;
         } else {
            // Idle ticks never end the step; they only alternate.
            int frameCount = idleCount % 2;
            showSweepFrame(frameCount, frameIndex);
            idleCount++;
         }
         // Reposts itself every 500 ms until resetState, a new double tap, or onDestroyView
         // removes it.
         handler.postDelayed(this, 500);
      }
   };

   /** Blink both arrows: toggle between visible and invisible */
   private Runnable blinkRunnable = new Runnable() {
      @Override
      public void run() {
         // Toggles every 400 ms, so each arrow is shown for 400 ms, then hidden for 400 ms.
         leftArrow.setAlpha(blinkPhase == 0 ? 1.0f : 0.0f);
         if (hasSecondImage) {
            rightArrow.setAlpha(blinkPhase == 0 ? 1.0f : 0.0f);
         }
         blinkPhase = (blinkPhase + 1) % 2;
         handler.postDelayed(this, 400);
      }
   };

   /**
    * Stores the flag under "CANCEL", which onCreate reads into cancelable.
    */
   public static DeviceTouchStepFragment newInstance(boolean param1) {
      DeviceTouchStepFragment fragment = new DeviceTouchStepFragment();
      Bundle args = new Bundle();
      args.putBoolean("CANCEL", param1);
      fragment.setArguments(args);
      return fragment;
   }

   /**
    * The cast truncates, e.g. 38 dp at density 2.625 gives 99.75, stored as 99 px.
    */
   private int dpToPx(int dp) {
      return (int) TypedValue.applyDimension(
         TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
   }

   /**
    * Sizes are in dp: container width and height, leftFrame width, bottomFrame height. The frame
    * fields must already be bound.
    */
   private void resizeImages(int totalW, int totalH, int extraW, int bottomH) {
      ViewGroup.LayoutParams rlp = imageContainer.getLayoutParams();
      rlp.width = dpToPx(totalW);
      rlp.height = dpToPx(totalH);
      imageContainer.setLayoutParams(rlp);

      ViewGroup.LayoutParams lp1 = leftFrame.getLayoutParams();
      lp1.width = dpToPx(extraW);
      leftFrame.setLayoutParams(lp1);

      ViewGroup.LayoutParams lp3 = bottomFrame.getLayoutParams();
      lp3.height = dpToPx(bottomH);
      bottomFrame.setLayoutParams(lp3);
   }

   /**
    * Called only for types 15 to 18, with the same width given to leftFrame.
    */
   private void resizeFrame(int frameW) {
      imageContainer.getLayoutParams();
      ViewGroup.LayoutParams lp2 = extraFrame.getLayoutParams();
      lp2.width = dpToPx(frameW);
      extraFrame.setLayoutParams(lp2);
   }

   /** Auto-scroll to bottom */
   private void scrollToBottom() {
      // Posting defers the scroll until after pending layout, so it reaches the bottom of content
      // just made visible, such as finishPanel.
      scrollView.post(new Runnable() {
         @Override
         public void run() {
            scrollView.fullScroll(View.FOCUS_DOWN);
         }
      });
   }

   private void applyLayoutSizes() {
      // Type 4 and any other unlisted type keep the sizes from the layout XML.
      switch (deviceType) {
         case 11: case 13:
            resizeImages(132, 240, 38, 25);
            break;
         case 14:
            resizeImages(132, 240, 39, 30);
            break;

         case 15: case 16:
            resizeImages(180, 250, 19, 35);
            resizeFrame(19);
            break;

         case 17: case 18:
            resizeImages(190, 250, 32, 53);
            resizeFrame(32);
            break;

         default:
            break;
      }
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // When created without arguments, cancelable stays false.
      Bundle args = getArguments();
      if (args != null) {
         cancelable = args.getBoolean("CANCEL");
      }
   }

   /** Shows the current step */
   private void refreshStep() {
      // Wraps step 5 back to 1.
      if (step > STEP_COMPLETE) {
         step = 1;
      }
      if (step == STEP_COMPLETE) {
         // Reaching step 4 calls DeviceUtils.vibrate2 and replaces the status text with the finish
         // panel.
         DeviceUtils.vibrate2(getActivity(), 200L);
         showFinishPanel();
      } else {
         statusText.setVisibility(View.VISIBLE);
         finishPanel.setVisibility(View.GONE);
      }

      // Step 2 stops the blink and sets alpha to 1, so the arrows stay fully visible while held.
      if (step == STEP_LONG_PRESS) {
         handler.removeCallbacks(blinkRunnable);
         if (hasSecondImage) {
            leftArrow.setAlpha(1.0f);
            rightArrow.setAlpha(1.0f);
         } else {
            leftArrow.setAlpha(1.0f);
         }
      }
      // Java's % keeps the sign, so -1 stays -1 (no frame), while 4 with cycle 4 becomes 0.
      frameIndex %= cycleLength;
      // getSubtitle also sets the subtitle color, so it runs on every refresh.
      titleView.setText(getTitle(step));
      subtitleView.setText(getSubtitle(step));
      stepImage.setImageResource(getStepImageRes(step));
   }

   /** Shows the finish panel and sets up its buttons */
   private void showFinishPanel() {
      // Listeners are set again each time step 4 is reached, replacing the previous ones.
      scrollToBottom();
      statusText.setVisibility(View.GONE);
      finishPanel.setVisibility(View.VISIBLE);
      leftArrow.setEnabled(false);
      if (hasSecondImage) rightArrow.setEnabled(false);
      Button completeBtn = (Button) rootView.findViewById(R.id.button2);
      final Button setupBtn = (Button) rootView.findViewById(R.id.ts2_setup_device_btn);
      // Restarts the tutorial at step 1, with the arrows re-enabled and blinking.
      completeBtn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            resetState();
            step = 1;
            refreshStep();
         }
      });
      // Hands control to the host through sendSetupDone; the cast requires the host to be a
      // DeviceTouchStepActivity.
      setupBtn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            ((DeviceTouchStepActivity)getActivity()).sendSetupDone();
         }
      });
   }

   /** Double-tap */
   private boolean isDoubleTap() {
      // E.g. taps at 1000 ms and 1400 ms: the first arms, the second is 400 ms later and returns
      // true, clearing to 0. Taps at 1000 ms and 1700 ms: the second re-arms at 1700 and returns
      // false.
      long currentTime = System.currentTimeMillis();
      if (lastTapTime == 0) {
         lastTapTime = currentTime;
         return false;
      }
      if (currentTime - lastTapTime <= 500) {
         lastTapTime = 0;
         return true;
      }
      lastTapTime = currentTime;
      return false;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
      // Device type and cycle length must be set before applyLayoutSizes and refreshStep, which
      // read them.
      manager = WatchSettings.getInstance(getContext());
      device = manager.getDeviceInfo();
      deviceType = detectDeviceType();
      if (deviceType == 15 || deviceType == 16 ||
          deviceType == 17 || deviceType == 18) {
         hasSecondImage = true;
      }
      cycleLength = getCycleLength();
      rootView = inflater.inflate(R.layout.fragment_device_touch_step, container, false);
      // Focus lets the root view receive key events, so Back is handled here.
      rootView.setFocusableInTouchMode(true);
      rootView.requestFocus();
      rootView.setOnKeyListener(new View.OnKeyListener() {
         @Override
         public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Returns true for every key event, including ACTION_UP and keys other than Back.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
               // Back goes one step back; at step 1 it ends setup only when cancelable, otherwise
               // it is swallowed.
               if (step > 1) {
                  goBack();
               } else if (step == 1 && cancelable)
               {
                  DeviceTouchStepActivity activity =
                     (DeviceTouchStepActivity) getActivity();
                  activity.sendSetupDone();
               }
            }
            return true;
         }
      });
      imageContainer = rootView.findViewById(R.id.imageContainer);
      leftFrame = rootView.findViewById(R.id.imgFrame1);
      extraFrame = rootView.findViewById(R.id.imgFrame0);
      bottomFrame = rootView.findViewById(R.id.imgFrame3);
      applyLayoutSizes();
      scrollView = rootView.findViewById(R.id.scrollView);
      // The first ACTION_DOWN scrolls to the bottom once; returning false leaves normal scrolling
      // working.
      scrollView.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
               if (!scrollStarted) {
                  scrollStarted = true;
                  scrollToBottom();
               }
            }
            return false;
         }
      });
      finishPanel = rootView.findViewById(R.id.finishPanel);
      statusText = rootView.findViewById(R.id.titleText);
      titleView = rootView.findViewById(R.id.ts2_title_text);
      subtitleView = rootView.findViewById(R.id.ts2_sub_text);
      stepImage = rootView.findViewById(R.id.ts2_step2_img);
      // Renders the current step's title, subtitle and image; the arrows are bound after this
      // call.
      refreshStep();
      leftArrow = rootView.findViewById(R.id.ts2_arrow_image_left);
      leftArrow.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            handleTouch(false, event);
            // Consuming ACTION_DOWN is what lets the matching ACTION_UP reach handleTouch; false
            // marks the left arrow.
            return true;
         }
      });
      rightArrow = rootView.findViewById(R.id.ts2_arrow_image_right);
      // The right arrow shows only for types 15 to 18 and passes true, which handleTouch reads as
      // backward.
      rightArrow.setVisibility(hasSecondImage ? View.VISIBLE : View.GONE);
      rightArrow.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            handleTouch(true, event);
            return true;
         }
      });
      // Removing before posting keeps one blink loop even if a loop was already pending.
      handler.removeCallbacks(blinkRunnable);
      handler.postDelayed(blinkRunnable, 400);
      return rootView;
   }

   @Override
   public void onResume()
   {
      super.onResume();

   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
   }

   @Override
   public void onDestroyView() {
      // A null token removes every pending callback, so no Runnable touches views after they are
      // gone.
      handler.removeCallbacksAndMessages(null);
      super.onDestroyView();
   }
}
