/*
 * Abstract list fragment that serves as a Cursor loader callback. It shares a loader id and a
 * two-column projection of _id and title.
 */
package com.pelvador.ilife.ui.settings;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.database.Cursor;

public abstract class SettingListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static int loaderId = 1113;
    // These are the columns that we will retrieve.
    static final String[] PROJECTION = new String[] {
            "_id",
            "title"
    };
}
