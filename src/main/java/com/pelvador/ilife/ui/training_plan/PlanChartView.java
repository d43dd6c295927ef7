/*
 * Shows a training plan as a vertical list of day rows and month folder headers by moving item
 * views owned by TrainingPlanFragment rather than drawing on the canvas. setScrollY turns the
 * scroll offset into a base row and a folder to pin at the top. onDraw then rebinds up to eleven
 * rows starting there. A tap opens the day, the workout or a dialog, and a long press on a plan
 * with goal 1 enters swap mode, where dragging past half a row exchanges neighbouring days and
 * release saves the order. List mode, base index and item state live in the fragment, so fragment
 * and planItems must be set before layout and reload.
 */
package com.pelvador.ilife.ui.training_plan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.pelvador.ilib.storage.TrainingPlan;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.InputDialog;
import com.pelvador.ilife.ui.inspect.InspectUtils;
import com.pelvador.ilife.ui.inspect.TimeChartView;
import com.pelvador.ilife.ui.workout.SportTypeDialog;
import app.util.CommonUtils;

import java.util.Collections;
import java.util.List;

//批注：訓練計劃項目圖。
public class PlanChartView extends TimeChartView {
	private static final String LOG_TAG = PlanChartView.class.getName();

	/**
	 * Page Y (touch Y plus scroll) where the current drag started, or -1 when no drag; moved by
	 * one row after each swap.
	 */
	private float dragStartY = -1;
	private double unitHeight;
	/**
	 * Row under the current press, or -1 when the press was cancelled by moving, releasing or
	 * scrolling.
	 */
	private int selectedIndex = -1;
	private int longPressTimeout;
	private boolean cellPressed;
	/**
	 * Horizontal band from 80 dp to 60 dp left of the right edge that acts as a row's menu
	 * hotspot.
	 */
	private int menuZoneStart, menuZoneEnd;
	private boolean iconPressed;
	PlanAttr.DayTable planItems;

	TrainingPlanFragment fragment;
	private int touchAction = MotionEvent.ACTION_UP;
	private int leftEdge, rightEdge;
	/**
	 * Index of the folder row shown pinned in the base slot.
	 */
	private int folderIndex;
	/**
	 * Pixels the dragged row is drawn away from its slot, signed by direction; 0 means no visible
	 * drag.
	 */
	private float dragOffset;
	private int scrollPos;

	public PlanChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Pixel height of one row, measured as the distance between data rows 0 and 1.
	 */
	private double unitHeightRange() {
		return valueToY(1) - valueToY(0);
	}

	@Override
	protected void updateLayout() {
		if (fragment == null) {
			return;
		}
		width = getWidth();
		height = getHeight();
		padding.left = 0;
		padding.right = 0;
		padding.top = 0;
		// Makes height - 1 - padding.bottom a multiple of ten so the ten data rows share whole
		// pixels, e.g. height 995 gives padding 4 and 990 px.
		padding.bottom = (height - 1) % 10;

		Context context = getContext();
		// Spans ten data rows vertically, so one page shows ten rows.
		dataRange = new  InspectUtils.ChartRange(0, 0, width, 10);
		unitHeight = unitHeightRange();
		textHeight = getFontHeight(context);
		margin = measureTextHeight(context);

		Rect rect = new Rect();
		// The icon hit zone is taken from the first item view's picture and applied to every row.
		fragment.itemViews[0].findViewById(R.id.panel_img).getGlobalVisibleRect(rect);
		this.leftEdge = rect.left;
		this.rightEdge = rect.right;
		
		ViewConfiguration.get(context);
		// Doubled so that ordinary presses are not mistaken for the start of a reorder.
		longPressTimeout = ViewConfiguration.getLongPressTimeout() * 2;
		menuZoneStart = width - (int)InspectUtils.dpToPx(80);
		menuZoneEnd = width - (int)InspectUtils.dpToPx(60);
	}

	public int getScrollOffset() {
		return scrollPos;
	}
	
	/**
	 * Clears selection and resets every day, and drops the view tags so bindItem and bindFolder
	 * rebind instead of returning early on a matching tag.
	 */
	public void reload() {
		planItems.selectFrom(-1);
		int count = planItems.size();
		for (int i = 0; i < count; i++) {
			PlanAttr.Day day = planItems.getDay(i);
			day.reset();
		}
		for (View item : fragment.itemViews) {
			item.setTag(null);
		}
		
		// Only the first reload after enabling positions the list: at the folder of today's month
		// for goal 1, else at the top; later reloads keep the scroll.
		if (fragment.enabled) {
			double position = 0;
			if (fragment.trainingPlan.getGoal() == 1) {
				position = computeInitialScroll();
			}
			setScrollY((int)Math.round(position * unitHeight));
			fragment.enabled = false;
		}
		post(new Runnable() {
			@Override
			public void run() {
				// Each day takes one row of unitHeight, the item views' height, e.g. rows of 99 px
				// and 45 items give 4455.
				double maxScroll = unitHeight * planItems.size();
				fragment.setContainerHeight((int) Math.ceil(maxScroll));
				invalidate();
				// Posted again so the saved offset is applied after the container has been laid
				// out at its new height.
				post(new Runnable() { public void run() {
					fragment.scrollView.setScrollY(scrollPos);
				} });
			}
		});
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is painted here; each frame repositions and rebinds the row views instead.
		refreshItems();
	}

	//批注：捲軸改變時。
	@Override
	public void setScrollY(int pos) {
		scrollPos = pos;
		offsetY = pos; // rows are placed and touches read in the page's coordinates, as the scroll view sits over them
		if (planItems == null) {
			return;
		}
		// First visible row, e.g. offset 500 with rows of 99 px gives row 5.
		int base = (int) ((double)pos / unitHeight);
		// Find the folder (month header) at or above the first visible row.
		for (int i = base; i >= 0; i--) {
			PlanAttr.Day day = planItems.getDay(i);
			// A missing day (offset past the end) stops here, leaving base index and list mode
			// unchanged.
			if (day == null) {
				return;
			}
			if (day.type == PlanAttr.DayType.FOLDER) {
				folderIndex = i;
				break;
			}
		}
		setBaseIndex(base);
		resetListMode();//批注：把按下與拖曳狀態恢復原狀。
		redraw();
	}

	private void resetListMode() {
		selectedIndex = -1;
		// Scrolling with the finger down counts as scrolling, otherwise the list goes idle.
		setListMode(
				touchAction == MotionEvent.ACTION_UP
						? PlanAttr.ScrollState.LM_IDLE
						: PlanAttr.ScrollState.LM_SCROLLING
		);
	}

	//批注：touch到訓練計劃圖指定的元件。
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		event.getY();

		// A second finger turns the event into a release so the gesture ends, and list mode is
		// reset afterwards.
		if (event.getPointerCount() > 1) {
			event.setAction(MotionEvent.ACTION_UP);
		}
		int action = event.getAction();
		touchAction = action;
		boolean custom = getListMode() == PlanAttr.ScrollState.LM_SWAPING;
		boolean handled;
		// Swap mode routes every event to the drag handler, which always consumes it.
		if (custom) {
			handled = handleSwapDrag(event);
		} else {
			handled = handleTouch(event);
		}

		if (event.getPointerCount() > 1) {
			resetListMode();
		}
		return handled;
	}

	private boolean handleTouch(MotionEvent event) {
		float x = event.getX();
		final float y = event.getY();
		// Floors the data Y to a row index, e.g. 3.7 gives round(3.2) = 3 and -0.3 gives -1.
		final int pos = (int) Math.round(pixelToData(x, y).pixelY - 0.5);

		final Handler handler = getHandler();
		switch (event.getAction()) {
			// A press sets one of three outcomes: the icon of today's unrecorded normal day, the
			// menu zone of an unrecorded day from today on, or a plain selection that may grow
			// into a long press.
			case MotionEvent.ACTION_DOWN:
				planItems.selectFrom(-1);
				setListMode(PlanAttr.ScrollState.LM_IDLE);
				final PlanAttr.Day day = planItems.getDay(pos);
				if (day != null) {
					selectedIndex = pos;
					boolean inIcon = leftEdge <= x && x <= rightEdge
							&& day.type == PlanAttr.DayType.NORMAL
							&& day.isActiveToday();
					if (inIcon && !day.hasRecord()) {
						iconPressed = true;
					} else {
						boolean inMenu = menuZoneStart <= x && x <= menuZoneEnd
								&& !day.hasRecord();
						if (inMenu && day.dayId >= CommonUtils.getTodayDayNumber()) {
							cellPressed = true;
						} else {
							//批注：設定按下。
							setItemState(selectedIndex, PlanAttr.SelectState.SELECT);
							if (day.hasRecord()) {
								day.selected = false;
							}
							// Plans whose goal is not 1 cannot be reordered, so no long press is
							// scheduled.
							if (fragment.trainingPlan.getGoal() != 1) {
								return false;
							}
							// A long press starts drag-to-swap mode.
							CommonUtils.postAtTimeOrReplace(handler, new Runnable() {
								@Override
								public void run() {
									// The finger must still be on the same row, since moving off
									// it clears selectedIndex, and the day must still be selected.
									if (selectedIndex == -1 || selectedIndex != pos) {
										selectedIndex = -1;
										return;
									}
									if (!day.selected) {
										setItemState(selectedIndex, PlanAttr.SelectState.UNSELECT);
										selectedIndex = -1;
										return;
									}
									cellPressed = iconPressed = false;
									if (getListMode() == PlanAttr.ScrollState.LM_IDLE) {
										setListMode(PlanAttr.ScrollState.LM_SWAPING);
									}
									// Stored in page coordinates so scrolling during the drag is
									// counted in dragOffset.
									dragStartY = y + scrollPos;
									planItems.selectFrom(selectedIndex);
									redraw();
									getItemView(selectedIndex).setAlpha(.5f);
								}
							}, "long press", longPressTimeout, true);
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				try {
					fragment.waitForScrollStop();
					// Cancels the long-press runnable posted under the same token, so a release
					// before the timeout never enters swap mode.
					handler.removeCallbacksAndMessages("long press");
					setListMode(PlanAttr.ScrollState.LM_IDLE);
					PlanAttr.Day clicked = planItems.getDay(pos);
					// A release on another row, or after the press was cancelled, triggers no
					// click.
					if (selectedIndex == -1 || selectedIndex != pos) {
						selectedIndex = -1;
						return false;
					}
					if (iconPressed) {
						fragment.openWorkout();
					} else if (cellPressed) {
						showWorkoutDialog(clicked);
					} else {
						fragment.onDayClicked(clicked);
					}
					invalidate();
				} finally {
					// Cleared in finally so the early return above also resets both flags.
					iconPressed = cellPressed = false;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (selectedIndex != pos) {
					selectedIndex = -1;
				}
				break;
			default:
				break;
		}
		invalidate();
		return false;
	}

	private boolean handleSwapDrag(MotionEvent event) {
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_UP:
				// Release ends swap mode: the new order is saved and all drag state is cleared.
				fragment.saveDayOrder();
				setListMode(PlanAttr.ScrollState.LM_IDLE);
				dragStartY = -1;
				dragOffset = 0;
				selectedIndex = -1;
				planItems.selectFrom(-1);
				break;
			case MotionEvent.ACTION_MOVE:
				if (dragStartY >= 0) {
					dragOffset = y + scrollPos - dragStartY;
				}
				trySwapWithNeighbor();
				break;
			default:
				break;
		}
		redraw();
		return true;
	}

	private void trySwapWithNeighbor() {
		PlanAttr.Day src = planItems.getDay(selectedIndex);
		// findSwapTarget may zero dragOffset, so the check comes after it; when dragOffset is
		// still nonzero, dst is never null.
		PlanAttr.Day dst = findSwapTarget();
		if (dragOffset == 0) {
			return;
		}
		float startY = (float)valueToY(selectedIndex);
		float dy = (float)valueToY(dst.key) - startY;
		// Swaps only once the drag passes half the distance to the neighbour, e.g. 49.5 px for
		// rows 99 px apart.
		if (Math.abs(dy) / 2 > Math.abs(dragOffset)) {
			return;
		}

		swapItems(src, dst);
		selectedIndex = src.key;
		setItemState(selectedIndex, PlanAttr.SelectState.SELECT);
		setItemState(dst.key, PlanAttr.SelectState.UNSELECT);

		// Moving the start by one row keeps the finger's offset relative to the new slot, e.g. a
		// 60 px drag over a 99 px row leaves -39.
		dragStartY += dy;
		dragOffset -= dy;
	}

	private void showWorkoutDialog(final PlanAttr.Day day) {
		if (fragment.dialogShowing) {
			return;
		}
		final TrainingPlan.TrainingItem entry = day.getEntry();//取得每天訓練的紀錄。
		if (entry == null) {
			return;
		}

		// Only recorded days, or days of the active plan from today on, open a dialog.
		boolean disable = !(day.isActivePlan()
				&& day.dayId >= CommonUtils.getTodayDayNumber())
				&& !day.hasRecord();
		if (disable) {
			return;
		}
		FragmentManager fm = fragment.getChildFragmentManager();
		if (day.hasRecord()) {
			// The tag check keeps repeated taps from stacking description dialogs.
			if (fm.findFragmentByTag("workout_desc") == null) {
				DialogFragment dialog = InputDialog.newInstanceEmptyOkTitle(
						1,
						InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
						getStringRes(R.string.dialog_description_title),
						day.getStatusText(),
						64,
						0,
						true
				);
				dialog.setCancelable(false);
				dialog.show(fm, "workout_desc");
			}
		} else {//批注：顯示"什麼運動?"訊息窗。
			// Set before showing, with the day kept in pendingDay, so the choice made in the sport
			// type dialog can be applied to this day and further taps are ignored meanwhile.
			fragment.dialogShowing = true;
			DialogFragment dialog = SportTypeDialog.newTypeInstance(entry.workoutType, getStringRes(R.string.chooose), entry.workoutTypeName);
			fragment.pendingDay = day;
			dialog.show(fm, "DIALOG_WORK_TYPE");
		}
	}

	private void refreshItems() {
		if (dataRange == null) {
			return;
		}
		if (planItems == null) {
			return;
		}
		PlanAttr.DayType lastType = PlanAttr.DayType.NORMAL;
		PlanAttr.Day dragged = findSwapTarget();
		int draggedIndex = dragged != null ? dragged.key : -1;
		int baseIndex = getBaseIndex();
		// Walks from the bottom row up so rows nearer the top are brought to front later and the
		// pinned folder ends above the rest.
		for (int i = baseIndex + 10; i >= baseIndex; i--) {
			int index = i == baseIndex ? folderIndex : i;
			PlanAttr.Day day = planItems.getDay(index);
			// The base slot holds the pinned folder at topY(), except when the row below it is
			// itself a folder, which leaves it at its own row position.
			float y = (float) ((i == baseIndex && lastType != PlanAttr.DayType.FOLDER) ? topY() : valueToY(i));
			if (day == null) {
				continue;
			}

			View view = getItemView(i);
			view.setAlpha(1);
			if (day.type == PlanAttr.DayType.FOLDER) {
				bindFolder(view, day, y);
			} else if (dragOffset == 0 || (i != selectedIndex && i != draggedIndex)) {
				bindItem(view, day, y);
			}
			view.bringToFront();
			lastType = day.type;
		}

		// The dragged row follows the finger by +dragOffset while its neighbour moves the opposite
		// way, both half transparent.
		if (dragOffset != 0) {
			View view = getItemView(selectedIndex);
			bindItem(view, planItems.getDay(selectedIndex), (float) valueToY(selectedIndex) + dragOffset);
			view.findViewById(R.id.background_select).setVisibility(View.VISIBLE);
			view.setAlpha(.5f);
			view.bringToFront();
			float draggedY = (float) valueToY(draggedIndex);
			view = getItemView(draggedIndex);
			bindItem(view, dragged, draggedY - dragOffset);
			view.findViewById(R.id.background_select).setVisibility(View.VISIBLE);
			view.setAlpha(.5f);
			view.bringToFront();
		}
		// Brought to front last so it stays above every row bound above.
		getItemView(0).bringToFront();
		fragment.setProgressVisible(false);
	}

	private void bindFolder(View view, PlanAttr.Day dat, float y) {
		view.findViewById(R.id.custmize_linear).setVisibility(View.GONE);
		view.findViewById(R.id.rest_linear).setVisibility(View.GONE);
		view.findViewById(R.id.title_linear).setVisibility(View.VISIBLE);
		view.findViewById(R.id.background_select).setVisibility(View.GONE);
		view.setY(y);
		// Position and panel visibility are still set each time; only the text binding is skipped
		// for the same day.
		if (view.getTag() == dat) {
			return;//批注：加速，不用一直set()重繪。
		}
		view.setTag(dat);
		view.setVisibility(View.VISIBLE);
		((TextView) view.findViewById(R.id.txt_year_month)).setText(
				InspectUtils.MONTH_NAMES[CommonUtils.getMonthOfOffset(dat.dayId)-1] 
				);
		((TextView) view.findViewById(R.id.folder_title_text)).setText(dat.getTitle());
		((TextView) view.findViewById(R.id.folder_detail_text)).setText(dat.getDetail());
	}

	private int getBaseIndex() {
		return fragment.firstDayNumber;
	}

	private PlanAttr.ScrollState getListMode() {
		return fragment.getScrollState();
	}

	private void bindItem(final View view, PlanAttr.Day dat, float y) {
		// Rows before the base index are hidden rather than placed.
		if (dat.key - getBaseIndex() < 0) {
			view.setVisibility(View.INVISIBLE);
			return;
		}

		view.setY(y);
		view.findViewById(R.id.background_select).setVisibility(View.GONE);
		if (dat.isActiveToday()) {
			// The today state is reapplied on every bind, even when the tag matches.
			setItemState(dat.key, PlanAttr.SelectState.TODAY);
		}
		if (view.getTag() == dat) {
			return;//批注：加速，不用一直set()重繪。
		}
		// The tag must be set before getContentView, which picks the rest or normal panel from it.
		view.setTag(dat);

		View icons = getContentView(view);
		view.findViewById(R.id.custmize_linear).setVisibility(View.GONE);
		view.findViewById(R.id.rest_linear).setVisibility(View.GONE);
		view.findViewById(R.id.title_linear).setVisibility(View.GONE);
		icons.setVisibility(View.VISIBLE);
		view.setVisibility(View.VISIBLE);
		((TextView) icons.findViewById(R.id.plan_normal_title)).setText(dat.getTitle());
		((TextView) icons.findViewById(R.id.plan_normal_detail)).setText(dat.getDetail());
		if (dat.type == PlanAttr.DayType.NORMAL) {
			View thumb = icons.findViewById(R.id.img_thumbnail);
			thumb.setBackground(dat.renderThumbnail(thumb));
			((TextView) icons.findViewById(R.id.plan_detail_text_view)).setText(dat.getSubtitle());
		}

		TextView label = (TextView) icons.findViewById(R.id.plan_normal_status);
		label.setText(dat.getLabel());

		long workoutId = dat.getWorkoutId();
		final int SPEC_SIZE_LARGE = 35;
		final int SPEC_SIZE_SMALL = 25;
		View itemTrain = icons.findViewById(R.id.plan_text_relative);
		TextView itemTime = (TextView) icons.findViewById(R.id.plan_time_view);
		TextView itemDistance = (TextView) icons.findViewById(R.id.plan_distance_view);
		ImageView operateIcon =  (ImageView)icons.findViewById(R.id.workout_ic);
		TrainingPlan.TrainingItem entry =dat.getEntry();
		if(entry != null){
			operateIcon.setBackgroundResource(PlanWizardPageFragment.getDayIconRes(entry.workoutType,true));
		}
		// A workout id of -1 means no workout, so the label replaces the time and distance panel.
		if (workoutId != -1) {
			itemTime.setText(PlanAttr.formatHms(dat.week));
			itemDistance.setText(PlanAttr.formatDistance(dat.totalDistance));
			label.setVisibility(View.GONE);
			itemTrain.setVisibility(View.VISIBLE);
		} else {
			label.setVisibility(View.VISIBLE);
			if (itemTrain != null) {
				itemTrain.setVisibility(View.GONE);
			}
		}

		ImageButton button = (ImageButton) icons.findViewById(R.id.map_icon_button);
		int backId = 0;
		int sizeId = (int) InspectUtils.dpToPx(SPEC_SIZE_LARGE);
		int smallId = (int) InspectUtils.dpToPx(SPEC_SIZE_SMALL);
		ViewGroup.LayoutParams params = button.getLayoutParams();
		// Rest days keep a zero background id; recorded days get a 25 dp menu icon, today's day a
		// 35 dp play or path icon, and others a wrap-content menu background.
		if (dat.type == PlanAttr.DayType.REST) {
		} else if (dat.hasRecord()) {
			backId = R.drawable.workout_plan_menu_ic;
			params.width = params.height = smallId;
		} else {
			if (dat.isActiveToday()) {
				backId = iconPressed ? R.drawable.play : R.drawable.path_icon;
				params.width = params.height = sizeId;//批注：大一點。
			} else {
				backId = R.drawable.plan_item_menu_bg;
				params.width = params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
		}
		button.setBackgroundResource(backId);
		button.setLayoutParams(params);
	}

	/**
	 * Finds the first day from today on, clamps it to the last row, then walks back to its folder;
	 * e.g. 45 days with today at 30 and its folder at 28 gives min(35, 28) = 28.
	 */
	private int computeInitialScroll() {
		int today = CommonUtils.getTodayDayNumber();
		int first = 0;
		int count = planItems.size();
		while (first < count) {
			if (planItems.getDay(first).dayId >= today) {
				break;
			}
			++first;
		}
		first = Math.min(count - 1, first);
		while (first >= 0) {
			PlanAttr.Day day = planItems.getDay(first);
			if (day.type == PlanAttr.DayType.FOLDER) {
				break;
			}
			--first;
		}

		// Limits the result so a full page of ten rows stays visible below it; a plan shorter than
		// a page starts at the top.
		return Math.max(0, Math.min(count - 10, first));
	}

	private View getItemView(int pos) {
		return fragment.getItemView(pos);
	}

	// Returns the neighbour to swap with while dragging, or null when the drag stops near the edges.
	private PlanAttr.Day findSwapTarget() {
		double centerY = valueToY(selectedIndex);
		// One tenth of the usable height, the height of one row.
		int middle = (height - padding.bottom) / 10;
		// Also zeroes dragOffset when the selected row sits in the top or bottom row band, so no
		// swap happens at the edges.
		if (centerY < middle) {
			dragOffset = 0;
		} else if (centerY > height - middle) {
			dragOffset = 0;
		}
		PlanAttr.Day day = null;
		if (dragOffset != 0) {
			if (dragOffset < 0) {
				day = planItems.getPrevDay(selectedIndex);
			} else {
				day = planItems.getNextDay(selectedIndex);
			}
			// The neighbour must be in the selection marked by selectFrom and have no record.
			if (day == null || !day.selected || day.hasRecord()) {
				dragOffset = 0;
				day = null;
			}
		}
		if (day == null || dragOffset == 0) {
			return null;
		}

		// The neighbour is checked against the same edge bands as the selected row.
		centerY = valueToY(day.key);
		if (centerY < middle) {
			dragOffset = 0;
		} else if (centerY > height - middle) {
			dragOffset = 0;
		}
		return dragOffset == 0 ? null : day;
	}

	private View getContentView(View body) {
		Object tag = body.getTag();
		if (tag instanceof PlanAttr.Day) {
			PlanAttr.DayType type = ((PlanAttr.Day)tag).type;
			return body.findViewById(type == PlanAttr.DayType.REST
					? R.id.rest_linear
					: R.id.custmize_linear
			);
		}
		return null;
	}

	private void redraw() {
		refreshItems();
	}

	//批注：設定被選到的項目。
	private void setItemState(int pos, PlanAttr.SelectState selected) {
		fragment.setItemState(pos, selected);
	}

	//批注：交換對調。
	private void swapItems(PlanAttr.Day src, PlanAttr.Day dst) {
		int srcKey = src.key;
		int dstKey = dst.key;

		TrainingPlan.DayData srcDay = src.planDay;
		TrainingPlan.DayData dstDay = dst.planDay;
		// The plan's own day list is swapped only when both days carry plan data; the chart map is
		// swapped in any case.
		if (srcDay != null && dstDay != null) {
			List days = fragment.trainingPlan.getDayItems();
			Collections.swap(days, days.indexOf(srcDay), days.indexOf(dstDay));
		}

		planItems.put(dstKey, src);
		planItems.put(srcKey, dst);
	}

	private void setBaseIndex(int pos) {
		fragment.firstDayNumber = pos;
	}

	private void setListMode(PlanAttr.ScrollState mode) {
		fragment.setScrollState(mode);
	}
	
	void refresh() {
		invalidate();
	}
}
