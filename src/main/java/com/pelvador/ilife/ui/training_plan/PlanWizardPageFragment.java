/*
 * Drives one page of a training-plan wizard. It shows a plan's session and duration summary, lets
 * the user rename the plan and pick a start date, and edits a seven-day grid. In that grid each
 * day can be included and given a workout type, and one included day is marked as picked in a
 * separate check row. Results reach the enclosing PlanWizardFragment through its fields: the title
 * goes to planTitle, the start date to its values array, and Next is switched on or off after each
 * day toggle. onCreateView must run before showPlan, which loads the day states that getDayStates
 * later writes back into the same array. The name and sport-type dialogs are child fragments that
 * report back through the listener callbacks, and pendingWeekIndex records which day the type
 * dialog is for.
 */
package com.pelvador.ilife.ui.training_plan;

import com.pelvador.ilife.R;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelvador.ilib.storage.TrainingPlan;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.InputDialog;
import com.pelvador.ilife.ui.workout.SportTypeDialog;
import com.pelvador.ilife.util.DisplayUtils;
import app.log.Logger;

import java.util.Calendar;

public class PlanWizardPageFragment extends Fragment implements View.OnClickListener, InputDialog.InputDialogHost, SportTypeDialog.OnSportTypeSelectedListener {
   private static final String TAG;
   // On touch down, resets the touch state of the other header buttons.
   private View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
      @Override
      @SuppressLint({"NewApi"})
      public boolean onTouch(View view, MotionEvent event) {
         int[] ids = {R.id.plan_rename_button, R.id.plan_start_date_button};
         // Masking with 0xff drops the pointer-index bits, so only the action itself is compared.
         if ((event.getAction() & 0xff) == 0) {
            for(int i = 0; i < 2; ++i) {
               View other = PlanWizardPageFragment.this.rootView.findViewById(ids[i]);
               if (other != view && other != null) {
                  DisplayUtils.resetTouchState(other);
               }
            }
         }

         // Returning false leaves the event to the view's normal handling, so the touched button
         // still gets its click.
         return false;
      }
   };
   /**
    * Check-row views indexed 0 for Sunday through 6 for Saturday, where the picked day is shown
    * checked.
    */
   private CheckedTextView[] dayCheckBoxes;
   /**
    * Whether each day is included in the plan; flipped by toggleDay and counted live by
    * countCheckedDays.
    */
   private boolean[] dayChecked;
   private View dayCheckView;
   // On touch down, resets the touch state of the other day views and type buttons.
   private View.OnTouchListener dayTouchListener = new View.OnTouchListener() {
      @Override
      @SuppressLint({"NewApi"})
      public boolean onTouch(View view, MotionEvent event) {
         // The first seven ids are the day toggles and the last seven the type buttons, matching
         // the fourteen iterations below. Lookups are scoped to dayTypeView because the day ids
         // also exist in the check row.
         int[] ids = {R.id.day_sunday, R.id.day_monday, R.id.day_tuesday, R.id.day_wednesday, R.id.day_thursday, R.id.day_friday, R.id.day_saturday, R.id.day_type_button_sunday,
               R.id.day_type_button_monday, R.id.day_type_button_tuesday, R.id.day_type_button_wednesday, R.id.day_type_button_thursday, R.id.day_type_button_friday, R.id.day_type_button_saturday};
         if ((event.getAction() & 0xff) == 0) {
            for(int i = 0; i < 14; ++i) {
               View other = PlanWizardPageFragment.this.dayTypeView.findViewById(ids[i]);
               if (other != view && other != null) {
                  DisplayUtils.resetTouchState(other);
               }
            }
         }

         return false;
      }
   };
   /**
    * Array handed in through showPlan and reused by getDayStates, which overwrites its entries
    * with the current edits; unset until showPlan runs.
    */
   private TrainingPlan.PlanItem[] dayStates;
   private CheckedTextView[] dayTypeChecks;
   private View dayTypeView;
   /**
    * Which day is marked in the check row; kept in step with selectedDay by selectDay and
    * setSelectedDay.
    */
   private boolean[] dayPicked;
   private Button dateButton;
   private Button editNameButton;
   private TextView firstSummaryView;
   private TextView hintView;
   /**
    * Number of included days in the plan last applied; it is the minimum the user must keep for
    * Next to be enabled.
    */
   private int checkedCount = 0;
   private PlanWizardFragment planWizard;
   public TextView planNameView;
   private TextView secondSummaryView;
   private TextView startDateView;
   /**
    * Start date as picker fields. The month is zero-based, as DatePickerDialog uses it, and is
    * shifted by one only when copied to the wizard.
    */
   private int startDay;
   private int startMonth;
   private int startYear;
   public String statusText;
   private Button[] typeButtons;
   private ImageView[] typeImages;
   private View rootView;
   /**
    * Index of the picked day, or -1 when none; starts at 0 before any plan is applied.
    */
   private int selectedDay = 0;
   private TextView thirdSummaryView;
   /**
    * Day whose type dialog is open; set before the dialog shows and read when the choice comes
    * back.
    */
   private int pendingWeekIndex = -1;
   /**
    * Workout type per day, indexed like the day arrays.
    */
   private WeekType[] weekTypes;

   static {
      TAG = PlanWizardPageFragment.class.getSimpleName();
   }

   /**
    * Looks up the seven check-row views under dayCheckView; the same ids appear in the type grid,
    * so the lookup must stay scoped to this container. Only click listeners are attached here,
    * without the touch reset.
    */
   private void bindDayCheckViews() {
      this.dayCheckBoxes = new CheckedTextView[7];
      this.dayCheckBoxes[0] = (CheckedTextView)this.dayCheckView.findViewById(R.id.day_sunday);
      this.dayCheckBoxes[1] = (CheckedTextView)this.dayCheckView.findViewById(R.id.day_monday);
      this.dayCheckBoxes[2] = (CheckedTextView)this.dayCheckView.findViewById(R.id.day_tuesday);
      this.dayCheckBoxes[3] = (CheckedTextView)this.dayCheckView.findViewById(R.id.day_wednesday);
      this.dayCheckBoxes[4] = (CheckedTextView)this.dayCheckView.findViewById(R.id.day_thursday);
      this.dayCheckBoxes[5] = (CheckedTextView)this.dayCheckView.findViewById(R.id.day_friday);
      this.dayCheckBoxes[6] = (CheckedTextView)this.dayCheckView.findViewById(R.id.day_saturday);

      for(int i = 0; i < 7; ++i) {
         this.dayCheckBoxes[i].setOnClickListener(this);
      }

   }

   /**
    * Fills three parallel arrays indexed by day (toggle, type button, icon) from the type grid,
    * and routes their clicks to onClick and their touches to dayTouchListener.
    */
   private void bindDayTypeViews() {
      this.dayTypeChecks = new CheckedTextView[7];
      this.dayTypeChecks[0] = (CheckedTextView)this.dayTypeView.findViewById(R.id.day_sunday);
      this.dayTypeChecks[1] = (CheckedTextView)this.dayTypeView.findViewById(R.id.day_monday);
      this.dayTypeChecks[2] = (CheckedTextView)this.dayTypeView.findViewById(R.id.day_tuesday);
      this.dayTypeChecks[3] = (CheckedTextView)this.dayTypeView.findViewById(R.id.day_wednesday);
      this.dayTypeChecks[4] = (CheckedTextView)this.dayTypeView.findViewById(R.id.day_thursday);
      this.dayTypeChecks[5] = (CheckedTextView)this.dayTypeView.findViewById(R.id.day_friday);
      this.dayTypeChecks[6] = (CheckedTextView)this.dayTypeView.findViewById(R.id.day_saturday);
      this.typeButtons = new Button[7];
      this.typeButtons[0] = (Button)this.dayTypeView.findViewById(R.id.day_type_button_sunday);
      this.typeButtons[1] = (Button)this.dayTypeView.findViewById(R.id.day_type_button_monday);
      this.typeButtons[2] = (Button)this.dayTypeView.findViewById(R.id.day_type_button_tuesday);
      this.typeButtons[3] = (Button)this.dayTypeView.findViewById(R.id.day_type_button_wednesday);
      this.typeButtons[4] = (Button)this.dayTypeView.findViewById(R.id.day_type_button_thursday);
      this.typeButtons[5] = (Button)this.dayTypeView.findViewById(R.id.day_type_button_friday);
      this.typeButtons[6] = (Button)this.dayTypeView.findViewById(R.id.day_type_button_saturday);
      this.typeImages = new ImageView[7];
      this.typeImages[0] = (ImageView)this.dayTypeView.findViewById(R.id.day_type_icon_sunday);
      this.typeImages[1] = (ImageView)this.dayTypeView.findViewById(R.id.day_type_icon_monday);
      this.typeImages[2] = (ImageView)this.dayTypeView.findViewById(R.id.day_type_icon_tuesday);
      this.typeImages[3] = (ImageView)this.dayTypeView.findViewById(R.id.day_type_icon_wednesday);
      this.typeImages[4] = (ImageView)this.dayTypeView.findViewById(R.id.day_type_icon_thursday);
      this.typeImages[5] = (ImageView)this.dayTypeView.findViewById(R.id.day_type_icon_friday);
      this.typeImages[6] = (ImageView)this.dayTypeView.findViewById(R.id.day_type_icon_saturday);

      for(int i = 0; i < 7; ++i) {
         this.dayTypeChecks[i].setOnClickListener(this);
         this.dayTypeChecks[i].setOnTouchListener(this.dayTouchListener);
         this.typeButtons[i].setOnClickListener(this);
         this.typeButtons[i].setOnTouchListener(this.dayTouchListener);
      }

   }

   /**
    * Counts included days from dayChecked as they stand now, unlike checkedCount, which is fixed
    * when a plan is applied.
    */
   private int countCheckedDays() {
      int count = 0;

      for(int i = 0; i < 7; ++i) {
         if (this.dayChecked[i]) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Maps a workout type id to a drawable, using the plain variant for included days and the
    * _unchecked variant otherwise; ids outside 0..9 fall back to the same pair as id 0.
    */
   public static int getDayIconRes(int weekType, boolean checked) {
      int iconRes;
      switch(weekType) {
      case 0:
         if (checked) {
            iconRes = R.drawable.ic_workout_outdoor_running_walking;
         } else {
            iconRes = R.drawable.ic_workout_outdoor_running_walking_unchecked;
         }

         return iconRes;
      case 1:
         if (checked) {
            iconRes = R.drawable.ic_workout_indoor_running_walking;
         } else {
            iconRes = R.drawable.ic_workout_indoor_running_walking_unchecked;
         }

         return iconRes;
      case 2:
         if (checked) {
            iconRes = R.drawable.ic_workout_outdoor_others;
         } else {
            iconRes = R.drawable.ic_workout_outdoor_others_unchecked;
         }

         return iconRes;
      case 3:
         if (checked) {
            iconRes = R.drawable.ic_workout_indoor_others;
         } else {
            iconRes = R.drawable.ic_workout_indoor_others_unchecked;
         }

         return iconRes;
      case 4:
         if (checked) {
            iconRes = R.drawable.ic_workout_outdoor_cycling;
         } else {
            iconRes = R.drawable.ic_workout_outdoor_cycling_unchecked;
         }

         return iconRes;
      case 5:
         if (checked) {
            iconRes = R.drawable.ic_workout_outdoor_hiking;
         } else {
            iconRes = R.drawable.ic_workout_outdoor_hiking_unchecked;
         }

         return iconRes;
      case 6:
         if (checked) {
            iconRes = R.drawable.ic_workout_outdoor_mountain_biking;
         } else {
            iconRes = R.drawable.ic_workout_outdoor_mountain_biking_unchecked;
         }

         return iconRes;
      case 7:
         if (checked) {
            iconRes = R.drawable.ic_workout_outdoor_skating;
         } else {
            iconRes = R.drawable.ic_workout_outdoor_skating_unchecked;
         }

         return iconRes;
      case 8:
         if (checked) {
            iconRes = R.drawable.ic_workout_indoor_gym;
         } else {
            iconRes = R.drawable.ic_workout_indoor_gym_unchecked;
         }

         return iconRes;
      case 9:
         if (checked) {
            iconRes = R.drawable.ic_workout_indoor_yoga;
         } else {
            iconRes = R.drawable.ic_workout_indoor_yoga_unchecked;
         }

         return iconRes;
      default:
         if (checked) {
            return R.drawable.ic_workout_outdoor_running_walking;
         } else {
            return R.drawable.ic_workout_outdoor_running_walking_unchecked;
         }
      }
   }

   /**
    * Builds the latest allowed start date, six months after today.
    */
   private Calendar getMaxDate() {
      Calendar calendar = Calendar.getInstance();
      int year = calendar.get(1);
      // Calendar months are zero-based, so month here runs 6..17; e.g. September (8) gives 14,
      // which is wrapped below to March (2) of the next year.
      int month = 6 + calendar.get(2);
      int date = calendar.get(5);
      int maxYear = year;
      int maxMonth = month;
      // A month of exactly 12 is not wrapped; the lenient default Calendar rolls it into January
      // of the next year, and a day past the end of the target month likewise rolls into the
      // following month.
      if (month > 12) {
         maxYear = year + 1;
         maxMonth = month - 12;
      }

      calendar.set(maxYear, maxMonth, date);
      return calendar;
   }

   /**
    * Gives every day its own WeekType holding the defaults, so weekTypes never holds null entries
    * after onCreateView.
    */
   private void initWeekTypes() {
      this.weekTypes = new WeekType[7];

      for(int i = 0; i < 7; ++i) {
         this.weekTypes[i] = new WeekType();
      }

   }

   /**
    * Attaches an empty arguments bundle; all state is filled in later through showPlan.
    */
   public static PlanWizardPageFragment newInstance() {
      PlanWizardPageFragment fragment = new PlanWizardPageFragment();
      fragment.setArguments(new Bundle());
      return fragment;
   }

   /**
    * Redraws all seven days from dayChecked, dayPicked and weekTypes. Check-row entries of
    * excluded days are made unclickable and greyed, so a tap in that row can only move the pick
    * onto an included day.
    */
   private void refreshDayViews() {
      for(int i = 0; i < 7; ++i) {
         this.dayTypeChecks[i].setChecked(this.dayChecked[i]);
         this.dayCheckBoxes[i].setChecked(this.dayPicked[i]);
         int typeid = this.weekTypes[i].typeId;
         if (this.dayChecked[i]) {
            this.typeImages[i].setImageResource(getDayIconRes(typeid, true));
            this.dayCheckBoxes[i].setClickable(true);
            this.dayCheckBoxes[i].setTextColor(-16777216);
         } else {
            this.typeImages[i].setImageResource(getDayIconRes(typeid, false));
            this.dayCheckBoxes[i].setClickable(false);
            this.dayCheckBoxes[i].setTextColor(this.getResources().getColor(R.color.plan_day_unavailable_text));
         }

         this.dayCheckBoxes[i].setHighlightColor(-1);
      }

   }

   /**
    * Repairs the pick after day has just been toggled by toggleDay.
    */
   private void selectDay(int day) {
      // No pick yet: the toggled day becomes the picked one.
      if (this.selectedDay == -1) {
         this.dayCheckBoxes[day].setChecked(true);
         this.dayPicked[day] = true;
         this.selectedDay = day;
      } else if (this.countCheckedDays() == 0) {
         this.dayPicked[this.selectedDay] = false;
         this.dayCheckBoxes[this.selectedDay].setChecked(false);
         this.selectedDay = -1;
      } else if (!this.dayChecked[this.selectedDay]) {
         if (!this.dayChecked[day]) {
            // j walks down from day+7, so j % 7 visits day, day-1 and so on, wrapping past Sunday.
            // E.g. day 3 unchecked with Tuesday included: j=10 gives 3, which is not included,
            // then j=9 gives 2, so the pick moves to Tuesday. Since at least one day is included,
            // a match turns up within seven steps, before j reaches 0.
            int j = day + 7;

            while(j > 0) {
               day = j;
               if (this.dayChecked[j % 7]) {
                  break;
               }

               --j;
            }
         }

         this.setSelectedDay(day % 7);
      }

   }

   /**
    * The argument is the day index 0..6 passed from onClick. It is stored so onSportTypeSelected
    * knows which day to update.
    */
   private void selectWeekType(int typeId) {
      this.pendingWeekIndex = typeId;
      this.showWeekTypeDialog();
   }

   /**
    * Moves the pick to day only if that day is included and not already picked; otherwise nothing
    * changes. The old pick is cleared through selectedDay, so selectedDay must hold a valid index
    * when this runs.
    */
   private void setSelectedDay(int day) {
      if (this.dayChecked[day] && !this.dayPicked[day]) {
         this.dayPicked[day] = true;
         this.dayPicked[this.selectedDay] = false;
         this.dayCheckBoxes[day].setChecked(true);
         this.dayCheckBoxes[this.selectedDay].setChecked(false);
         this.selectedDay = day;
      }

   }

   /**
    * Sets the start fields and label to the current date but does not push them to the wizard;
    * callers follow it with updateWizardDate.
    */
   private void setStartDateToToday() {
      Calendar calendar = Calendar.getInstance();
      this.startYear = calendar.get(1);
      this.startMonth = calendar.get(2);
      this.startDay = calendar.get(5);
      String dateString = DeviceUtils.formatDateLong(this.getActivity(), calendar.getTime());
      this.startDateView.setText(dateString);
   }

   /**
    * Opens the picker on the current start date; a chosen date updates the label, the fields and
    * the wizard's copy together.
    */
   private void showDatePicker() {
      DatePickerDialog datePickerDialog = new DatePickerDialog(this.getActivity(), new DatePickerDialog.OnDateSetListener() {
         @Override
         public void onDateSet(DatePicker view, int year, int month, int day) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day);
            String dateString = DeviceUtils.formatDateLong(PlanWizardPageFragment.this.getActivity(), calendar.getTime());
            PlanWizardPageFragment.this.startDateView.setText(dateString);
            PlanWizardPageFragment.this.startYear = year;
            PlanWizardPageFragment.this.startMonth = month;
            PlanWizardPageFragment.this.startDay = day;
            PlanWizardPageFragment.this.updateWizardDate();
         }
      }, this.startYear, this.startMonth, this.startDay);
      datePickerDialog.getDatePicker().setDescendantFocusability(393216);
      Calendar maxDate = this.getMaxDate();
      // The minimum sits one second before now, so today stays selectable.
      datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000L);
      datePickerDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
      datePickerDialog.show();
   }

   /**
    * The tag lookup keeps a second dialog from stacking if the button is tapped while one is
    * already shown. The current title is passed in, and a confirmed text comes back through
    * onInputConfirmed.
    */
   private void showEditPlanNameDialog() {
      FragmentManager fm = this.getChildFragmentManager();
      Fragment fragment = fm.findFragmentByTag("EDIT_PLAN_NAME");
      if (fragment == null) {
         Logger.debug(TAG, "editPlanName()");
         DialogFragment dialog = InputDialog.newInstance(0, 1, this.getActivity().getResources().getString(R.string.plan_name_title), this.planWizard.planTitle, 64, 1, this.getActivity().getResources().getString(17039370), true);
         dialog.show(fm, "EDIT_PLAN_NAME");
         dialog.setCancelable(true);
      }

   }

   /**
    * Offers the stored type of the pending day as the current selection. The dialog is made
    * non-cancelable, so back presses and outside taps do not dismiss it.
    */
   private void showWeekTypeDialog() {
      String title = this.getActivity().getResources().getString(R.string.plan_choose_day_workout_type);
      WeekType wt = this.weekTypes[this.pendingWeekIndex];
      int typeId = wt.typeId;
      String selection = wt.typeName;
      FragmentManager fm = this.getChildFragmentManager();
      DialogFragment dialog = SportTypeDialog.newTypeInstance(typeId, title, selection);
      if (dialog != null && fm != null) {
         dialog.setCancelable(false);
         dialog.show(fm, "DIALOG_TRAINING_WEEK_TYPE");
      }

   }

   /**
    * Flips inclusion of one day, redraws, then fixes the pick and the Next state. refreshDayViews
    * runs first so that it does not overwrite the checkbox updates selectDay makes.
    */
   private void toggleDay(int day) {
      this.dayChecked[day] = this.dayChecked[day] ^ true;
      this.refreshDayViews();
      this.selectDay(day);
      this.updateHintVisibility();
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
   }

   /**
    * Tells sources apart by identity against lookups in each container. The day ids are shared by
    * the check row and the type grid, so the container decides the action: the check row moves the
    * pick, the grid toggles inclusion, and the type buttons open the type dialog.
    */
   @Override
   public void onClick(View view) {
      if (view == this.rootView.findViewById(R.id.plan_rename_button)) {
         this.showEditPlanNameDialog();
      } else if (view == this.rootView.findViewById(R.id.plan_start_date_button)) {
         this.showDatePicker();
      } else if (view == this.dayCheckView.findViewById(R.id.day_sunday)) {
         this.setSelectedDay(0);
      } else if (view == this.dayCheckView.findViewById(R.id.day_monday)) {
         this.setSelectedDay(1);
      } else if (view == this.dayCheckView.findViewById(R.id.day_tuesday)) {
         this.setSelectedDay(2);
      } else if (view == this.dayCheckView.findViewById(R.id.day_wednesday)) {
         this.setSelectedDay(3);
      } else if (view == this.dayCheckView.findViewById(R.id.day_thursday)) {
         this.setSelectedDay(4);
      } else if (view == this.dayCheckView.findViewById(R.id.day_friday)) {
         this.setSelectedDay(5);
      } else if (view == this.dayCheckView.findViewById(R.id.day_saturday)) {
         this.setSelectedDay(6);
      } else if (view == this.dayTypeView.findViewById(R.id.day_sunday)) {
         this.toggleDay(0);
      } else if (view == this.dayTypeView.findViewById(R.id.day_monday)) {
         this.toggleDay(1);
      } else if (view == this.dayTypeView.findViewById(R.id.day_tuesday)) {
         this.toggleDay(2);
      } else if (view == this.dayTypeView.findViewById(R.id.day_wednesday)) {
         this.toggleDay(3);
      } else if (view == this.dayTypeView.findViewById(R.id.day_thursday)) {
         this.toggleDay(4);
      } else if (view == this.dayTypeView.findViewById(R.id.day_friday)) {
         this.toggleDay(5);
      } else if (view == this.dayTypeView.findViewById(R.id.day_saturday)) {
         this.toggleDay(6);
      } else if (view == this.dayTypeView.findViewById(R.id.day_type_button_sunday)) {
         this.selectWeekType(0);
      } else if (view == this.dayTypeView.findViewById(R.id.day_type_button_monday)) {
         this.selectWeekType(1);
      } else if (view == this.dayTypeView.findViewById(R.id.day_type_button_tuesday)) {
         this.selectWeekType(2);
      } else if (view == this.dayTypeView.findViewById(R.id.day_type_button_wednesday)) {
         this.selectWeekType(3);
      } else if (view == this.dayTypeView.findViewById(R.id.day_type_button_thursday)) {
         this.selectWeekType(4);
      } else if (view == this.dayTypeView.findViewById(R.id.day_type_button_friday)) {
         this.selectWeekType(5);
      } else if (view == this.dayTypeView.findViewById(R.id.day_type_button_saturday)) {
         this.selectWeekType(6);
      }

   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Logger.trace(TAG, "onCreate");
   }

   /**
    * The wizard is located first because updateWizardDate writes into it below. The summary views
    * are bound last and showPlan uses them, so showPlan must be called only after this returns.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      this.planWizard = PlanWizardFragment.find(this.getFragmentManager());
      this.rootView = inflater.inflate(R.layout.fragment_plan_wizard_page, container, false);
      this.dayTypeView = this.rootView.findViewById(R.id.day_type_grid);
      this.dayCheckView = this.rootView.findViewById(R.id.day_check_row);
      this.dayChecked = new boolean[7];
      this.dayPicked = new boolean[7];
      this.initWeekTypes();
      this.bindDayTypeViews();
      this.bindDayCheckViews();
      this.planNameView = (TextView)this.rootView.findViewById(R.id.plan_name_text);
      this.startDateView = (TextView)this.rootView.findViewById(R.id.plan_start_date_text);
      this.hintView = (TextView)this.rootView.findViewById(R.id.plan_hint_text);
      this.editNameButton = (Button)this.rootView.findViewById(R.id.plan_rename_button);
      this.editNameButton.setOnClickListener(this);
      this.editNameButton.setOnTouchListener(this.buttonTouchListener);
      this.dateButton = (Button)this.rootView.findViewById(R.id.plan_start_date_button);
      this.dateButton.setOnClickListener(this);
      this.dateButton.setOnTouchListener(this.buttonTouchListener);
      this.setStartDateToToday();
      this.updateWizardDate();
      this.firstSummaryView = (TextView)this.rootView.findViewById(R.id.plan_sessions_text);
      this.secondSummaryView = (TextView)this.rootView.findViewById(R.id.plan_session_duration_text);
      this.thirdSummaryView = (TextView)this.rootView.findViewById(R.id.plan_weekly_duration_text);
      return this.rootView;
   }

   @Override
   public void onCustomDialogClosed() {
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      Logger.trace(TAG, "onDestroy");
   }

   @Override
   public void onInputCancelled(int requestID) {
   }

   /**
    * Shows the new name and stores it on the wizard, which is also where the next edit dialog
    * takes its initial text.
    */
   @Override
   public void onInputConfirmed(int requestID, String text) {
      this.planNameView.setText(text);
      this.planWizard.planTitle = text;
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * Stores the choice for the pending day. If the day is already included, only its icon changes.
    * Otherwise toggleDay includes it, so choosing a type for an excluded day also adds that day,
    * and the redraw shows the new icon.
    */
   @Override
   public void onSportTypeSelected(int typeId, String typeName) {
      this.weekTypes[this.pendingWeekIndex].typeName = typeName;
      this.weekTypes[this.pendingWeekIndex].typeId = typeId;
      if (this.dayChecked[this.pendingWeekIndex]) {
         this.typeImages[this.pendingWeekIndex].setImageResource(getDayIconRes(typeId, true));
      } else {
         this.toggleDay(this.pendingWeekIndex);
      }

   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
   }

   /**
    * Loads a plan into the page: summary text, a start date reset to today, the day states, and a
    * hint text holding the plan's included-day count. The hint starts hidden and is reconsidered
    * only after the next toggle.
    */
   public void showPlan(TrainingPlan.PlanSummary plan) {
      this.showPlanSummary(plan);
      this.setStartDateToToday();
      this.updateWizardDate();
      this.applyDayStates(plan.items);
      this.statusText = String.format(this.getString(R.string.plan_choose_training_days), new Object[]{this.checkedCount});
      this.hintView.setText(this.statusText);
      this.hintView.setVisibility(8);
   }

   /**
    * Copies the inclusion and pick flags and counts included days into checkedCount. It indexes
    * dayChecked directly, so days may hold at most seven entries. If several days are picked the
    * last one wins; if none is, selectedDay keeps its old value.
    */
   private void applyDayStates(TrainingPlan.PlanItem[] days) {
      this.checkedCount = 0;

      for(int i = 0; i < days.length; ++i) {
         this.dayChecked[i] = days[i].checked;
         this.dayPicked[i] = days[i].picked;
         if (days[i].picked) {
            this.selectedDay = i;
         }

         if (days[i].checked) {
            ++this.checkedCount;
         }
      }

      this.dayStates = days;
      this.refreshDayViews();
   }

   /**
    * Durations are divided by 60 with integer truncation before being formatted as minutes, e.g.
    * 1830 gives 30. Each line is a label, a colon and its value, with ranges written as min - max.
    */
   private void showPlanSummary(TrainingPlan.PlanSummary plan) {
      int sessionCount = plan.sessionCount;
      int durationMin = (int)(plan.durationMin / 60L);
      int durationMax = (int)(plan.durationMax / 60L);
      int weeklyDurationMin = (int)(plan.weeklyDurationMin / 60L);
      int weeklyDurationMax = (int)(plan.weeklyDurationMax / 60L);
      String sessionString = String.format(this.getString(R.string.plan_summary_session_count), new Object[]{sessionCount});
      String weeklyDurationString = String.format(this.getString(R.string.plan_summary_minutes), new Object[]{String.format("%d - %d", new Object[]{weeklyDurationMin, weeklyDurationMax})});
      String durationString = String.format(this.getString(R.string.plan_summary_minutes), new Object[]{String.format("%d - %d", new Object[]{durationMin, durationMax})});
      this.firstSummaryView.setText(String.format("%s : %s", new Object[]{this.getString(R.string.plan_summary_sessions), sessionString}));
      this.secondSummaryView.setText(String.format("%s : %s", new Object[]{this.getString(R.string.plan_summary_session_duration), durationString}));
      this.thirdSummaryView.setText(String.format("%s : %s", new Object[]{this.getString(R.string.plan_summary_weekly_duration), weeklyDurationString}));
   }

   /**
    * Writes the current flags and types into the array from showPlan and returns that same array,
    * so showPlan must have run and the array must have seven entries.
    */
   public TrainingPlan.PlanItem[] getDayStates() {
      for(int i = 0; i < 7; ++i) {
         this.dayStates[i].checked = this.dayChecked[i];
         this.dayStates[i].picked = this.dayPicked[i];
         this.dayStates[i].typeId = this.weekTypes[i].typeId;
         this.dayStates[i].typeName = this.weekTypes[i].typeName;
      }

      return this.dayStates;
   }

   /**
    * Example: a plan with three included days gives checkedCount 3; unchecking one leaves 2, so
    * Next is disabled and the hint shown, while keeping three or more leaves Next enabled.
    */
   public void updateHintVisibility() {
      if (this.countCheckedDays() >= this.checkedCount) {
         this.planWizard.setNextEnabled(true);
         this.hintView.setVisibility(8);
      } else {
         this.planWizard.setNextEnabled(false);
         this.hintView.setVisibility(0);
      }

   }

   /**
    * Writes into the wizard's shared values array in the order year, month, day, with the month
    * converted to 1-based; e.g. a picker month of 0 is stored as 1.
    */
   private void updateWizardDate() {
      int[] wizardDate = this.planWizard.values;
      wizardDate[0] = this.startYear;
      wizardDate[1] = this.startMonth + 1;
      wizardDate[2] = this.startDay;
   }

   /**
    * Workout type chosen for one day; the default id 0 applies until a type is chosen.
    */
   public class WeekType {
      public int typeId = 0;
      public String typeName = "";

      WeekType() {
      }
   }
}
