package com.pelvador.ilife.ui.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelvador.ilife.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The workout type list: the user's own types, picking one, removing one. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutTypeDialogTest {

    private WorkoutTypeDialog show(FragmentActivity activity) {
        WorkoutTypeDialog dialog = WorkoutTypeDialog.newInstance(true, true);
        dialog.show(activity.getSupportFragmentManager(), "type");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void pickingACustomTypeKeepsTheSelection() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        CustomItemStore.addOutdoorItem(activity, "Kayak");
        CustomItemStore.addOutdoorItem(activity, "Rowing");
        WorkoutTypeDialog dialog = show(activity);

        ListView list = dialog.getDialog().findViewById(R.id.lstItems);
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, CustomItemStore.getSelectedOutdoorIndex(activity, true));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void removingATypeKeepsTheSelectedOne() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        CustomItemStore.addOutdoorItem(activity, "Kayak");
        CustomItemStore.addOutdoorItem(activity, "Rowing");
        CustomItemStore.addOutdoorItem(activity, "Sailing");
        CustomItemStore.selectOutdoorItem(activity, 2);
        CustomItemStore.addOutdoorItem(activity, "Kayak");
        WorkoutTypeDialog dialog = show(activity);

        ListView list = dialog.getDialog().findViewById(R.id.lstItems);
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.grpRemove).performClick();

        CustomItemStore store = CustomItemStore.getInstance(activity);
        assertEquals(2, store.getOutdoorCount());
        assertEquals("Rowing", store.getOutdoorItem(0));
        assertEquals(1, CustomItemStore.getSelectedOutdoorIndex(activity, true));
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void scrolledToTheSelectedTypeItsRowShowsNoRemoveControl() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        for (int i = 0; i < 15; i++)
            CustomItemStore.addOutdoorItem(activity, "Sport " + i);
        CustomItemStore.selectOutdoorItem(activity, 14);
        WorkoutTypeDialog dialog = show(activity);

        // the list is longer than the dialog: scrolled to its end, the rows that left the top are reused
        ListView list = dialog.getDialog().findViewById(R.id.lstItems);
        assertTrue(list.getLastVisiblePosition() < 15);
        list.setSelection(15);
        shadowOf(Looper.getMainLooper()).idle();
        View selected = list.getChildAt(15 - list.getFirstVisiblePosition());
        assertEquals("Sport 14", ((TextView) selected.findViewById(R.id.textView)).getText().toString());
        assertFalse(selected.findViewById(R.id.grpRemove).isShown());
    }
}
