/*
 * Owns the device's Q60Config and its cached byte arrays and supplies the session's four features.
 * The config starts with an empty id, so saves are skipped until the profile reaches state 2 and
 * the device address is assigned.
 */
package com.pelvador.bluetooth.le.profile.sensor;

import android.content.Context;

import com.pelvador.bluetooth.le.profile.cycling.CyclingFeature;
import com.pelvador.bluetooth.le.profile.jpod.RecordService;
import com.pelvador.bluetooth.le.profile.jpod.JPodServiceManager;
import com.pelvador.bluetooth.le.profile.jpod.StepActionProfile;
import com.pelvador.bluetooth.le.profile.jpod.firmware.TransferController;

public class Q60Session extends JPodServiceManager {
    
    Q60Config config;
    
    /**
     * Set to null whenever the state returns to 0 or a reset happens while connecting.
     */
    byte[][] cachedBytes;
    
    public Q60Session(Context context) {
        super(context);
        config = new Q60Config("");
    }
    
    @Override
    protected CyclingFeature[] createFeatures() {
        // Order sets the indexes used by getFeature: 0 Q60Profile, 1 RecordService.
        return new CyclingFeature[]{
            new Q60Profile(this), 
            new RecordService(this), 
            new StepActionProfile(this), 
            new TransferController(this)
        };
    }
    
    @Override
    protected void onProfileStateChanged(int state) {
        super.onProfileStateChanged(state);
        if (state == 2) {
            String address = getDevice().getAddress();
            // The same address keeps the existing parts; a new address starts a fresh config with
            // no parts.
            if (!address.equals(config.deviceId)) {
                config = new Q60Config(address);
            }
        } else if (state == 0) {
            cachedBytes = null;
        }
    }
    
    @Override
    public boolean onReset(boolean isConnecting, boolean forceDisconnect, boolean resetting, boolean unbinding) {
        boolean result = super.onReset(isConnecting, forceDisconnect, resetting, unbinding);
        if (isConnecting) {
            // Clears the parts and persists the empty list under the current device id.
            config.reload(getContext());
            cachedBytes = null;
        }
        return result;
    }
}
