/*
 * Holds a list of ExerciseSummary objects and a list of ActivityTotals, copying each given list's
 * elements into its own list; a null argument leaves that list empty.
 */
package com.pelvador.ilife.ui.pals;

import com.pelvador.ilib.storage.ExerciseSummary;

import java.util.ArrayList;

public class FriendListHolder {
    public ArrayList<ExerciseSummary> friends = new ArrayList<>();
    public ArrayList<ActivityTotals> entries = new ArrayList<>();

    public FriendListHolder(ArrayList<ExerciseSummary> friends, ArrayList<ActivityTotals> entries) {
        if (friends != null) {
            for (int i = 0; i < friends.size(); i++) {
                this.friends.add(friends.get(i));
            }
        }

        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                this.entries.add(entries.get(i));
            }
        }
    }

}
