/*
 * Maps an activity ordinal to a drawable resource id by reading the activity_images typed array
 * from the app's resources.
 */
package com.pelvador.ilife.ui.history;

import android.content.Context;
import android.content.res.TypedArray;

import com.pelvador.ilife.R;

public class IconIdLookup {

    private Context context;

    public IconIdLookup(Context context){
        this.context = context;
    }

    /**
     * Reads the array afresh on each call and returns the resource id at that position, or 0 when
     * that entry holds no resource.
     */
    public int resolveResourceId(int ordinal){

        TypedArray obtainTypedArray = context.getResources().obtainTypedArray(R.array.activity_images);
        return obtainTypedArray.getResourceId(ordinal, 0);
    }
}
