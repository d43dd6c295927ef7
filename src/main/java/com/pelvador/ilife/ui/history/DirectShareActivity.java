package com.pelvador.ilife.ui.history;

import com.pelvador.ilife.R;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.pelvador.ilife.ui.pals.SnsShareFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares the workout of the "workout_id" extra to the network of the "share_type" extra without a
 * screen of its own: it shows the share dialog for the workout and closes with its result.
 */
public class DirectShareActivity extends FragmentActivity implements SnsShareFragment.ShareResultListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        JSONObject request = new JSONObject();
        try {
            request.put("workout_id", getIntent().getLongExtra("workout_id", -1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SnsShareFragment fragment = SnsShareFragment.newInstance(SnsShareFragment.TYPE_WORKOUT_LOAD, request.toString());
        fragment.getArguments().putSerializable("share_type", getIntent().getSerializableExtra("share_type"));
        fragment.show(getSupportFragmentManager(), "DIALOG_FB_REQUEST");
    }

    @Override
    public void onShareResult(int requestCode, int result, Object extra) {
        if (result != SnsShareFragment.RESULT_CANCELLED) {
            Toast.makeText(getApplicationContext(), getString(result == SnsShareFragment.RESULT_OK ? R.string.share_done : R.string.share_failed),
                    Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
