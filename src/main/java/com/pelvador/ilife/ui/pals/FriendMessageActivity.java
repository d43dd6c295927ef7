package com.pelvador.ilife.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelvador.ilib.FitnessPalsSettings;

/**
 * Hosts ChatFragment with one pal: the "uid" extra, or the sender of the pushed "message" extra
 * (a GcmMessage's full JSON).
 */
public class FriendMessageActivity extends PalsHostActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        String friendUid = extras.getString("uid");
        if (friendUid == null && extras.getString("message") != null) {
            FitnessPalsSettings.GcmMessage msg = FitnessPalsSettings.GcmMessage.parseFull(this, extras.getString("message"));
            if (msg != null) friendUid = msg.fromUid;
        }
        return ChatFragment.newInstance(FitnessPalsSettings.load(this).userId, friendUid);
    }
}
