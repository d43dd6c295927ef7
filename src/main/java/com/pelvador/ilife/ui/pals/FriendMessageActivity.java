package com.pelvador.ilife.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelvador.ilib.FitnessPalsSettings;

/**
 * Hosts ChatFragment with one pal: the "uid" extra, or the sender of the pushed "message" extra
 * (a GcmMessage's full JSON), named in the title.
 */
public class FriendMessageActivity extends PalsHostActivity {

    /** The pal's uid and name: the "uid" and "name" extras, or the sender of the pushed "message". */
    private String[] pal(Bundle extras) {
        String[] pal = {extras.getString("uid"), extras.getString("name")};
        if (pal[0] == null && extras.getString("message") != null) {
            FitnessPalsSettings.GcmMessage msg = FitnessPalsSettings.GcmMessage.parseFull(this, extras.getString("message"));
            if (msg != null) pal = new String[]{msg.fromUid, msg.userName};
        }
        return pal;
    }

    @Override
    protected Fragment createFragment(Bundle extras) {
        return ChatFragment.newInstance(FitnessPalsSettings.load(this).userId, pal(extras)[0]);
    }

    /** The title names the pal (also after a recreation, which creates no fragment). */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String name = getIntent().getExtras() == null ? null : pal(getIntent().getExtras())[1];
        if (name != null) setTitle(name);
    }
}
