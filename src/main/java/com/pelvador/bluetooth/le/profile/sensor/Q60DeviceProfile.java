/*
 * Drives a connected device through its single Q60Session service, turning app calls into
 * feature-level writes and reporting failures to the PodListener. Most command methods share one
 * pattern. Each acts only when getState() is 2, casts the session's active feature to
 * TextPageProfile.ProfileProvider and calls one write on its text-page profile. On a non-zero
 * result it calls onRevos with an operation code specific to the method; sendBlock uses onAck
 * instead. Support is decided when device information arrives in writeProfileValue, which stores
 * versionSupported and sets the RecordService mode, and setOption refuses to run until that flag
 * is true.
 */
package com.pelvador.bluetooth.le.profile.sensor;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import app.log.Logger;
import app.util.ProgressTracker;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.gatt.BleGattConnection;
import com.pelvador.bluetooth.le.gatt.BleProfile;
import com.pelvador.bluetooth.le.profile.BleDeviceInfo;
import com.pelvador.bluetooth.le.profile.jpod.RecordService;
import com.pelvador.bluetooth.le.profile.jpod.JPodProfile;
import com.pelvador.bluetooth.le.profile.jpod.PodListener;
import com.pelvador.bluetooth.le.profile.jpod.firmware.FirmwareImage;
import com.pelvador.bluetooth.le.profile.sensor.TextPageProfile;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.UUID;

/**
 * Q 60 Device Profile
 */
public class Q60DeviceProfile extends JPodProfile {
    private static final String logTag = "c";
    
    public static final UUID serviceUuid;
    
    /**
     * Shared ISO-8859-15 encoder created in the static block; encodeText uses it to check that
     * every character can be encoded.
     */
    static CharsetEncoder encoder;
    
    /**
     * Stays false until writeProfileValue receives device information for a device with a UUID.
     */
    private boolean versionSupported;
    /**
     * Address of the last device passed to connectDevice. It starts null, so the first connection
     * always clears the config.
     */
    private String lastAddress;
    
    public Q60DeviceProfile(Context context, String address, Looper looper){
    	super(context, address, looper);
    }
    
    /**
     * Any of the six listed service UUIDs is accepted regardless of firmware. Another known
     * service needs a revision that compareVersions ranks at or above 3.3.1805.03P, and anything
     * else is unsupported.
     */
    public static boolean isSupportedDevice(UUID uuid, String fwRev) {
        if (BleUuids.PRIMARY_SERVICE.equals(uuid)) return true;
        if (BleUuids.SECONDARY_SERVICE.equals(uuid)) return true;
        if (BleUuids.TERTIARY_SERVICE.equals(uuid)) return true;
        if (BleUuids.QUATERNARY_SERVICE.equals(uuid)) return true;
        if (BleUuids.QUINARY_SERVICE.equals(uuid)) return true;
        if (BleUuids.SENARY_SERVICE.equals(uuid)) return true;
        if (BleUuids.isKnownService(uuid) && JPodProfile.compareVersions(fwRev, "3.3.1805.03P") >= 0) return true;
        return false;
    }
    
    /**
     * Callers must tell three outcomes apart: an empty array for null or empty text, the
     * ISO-8859-15 bytes of at most the first 15 characters, or null when a character cannot be
     * encoded or encoding throws. For example, a 20-character ASCII name yields 15 bytes.
     */
    final static byte[] encodeText(CharSequence text) {
        if (text == null || text.length() == 0)
            return new byte[0];
        String text0 = text.toString();
        if (text0.length() > 15) {
            text0 = text0.substring(0, 15);
        }
        try {
            if (encoder.canEncode(text0)) {
                return text0.getBytes(encoder.charset());
            }
        } catch (Exception e) {
            Logger.error(logTag, "encodeQ60TextString error!" + e);
        }
        return null;
    }
    
    /**
     * True only when state is 2 and the active feature is a ProfileProvider whose text-page
     * profile reports idle; a failed cast gives false.
     */
    public boolean isFeatureEnabled() {
        if (getState() == 2) {
            Q60Session session = (Q60Session) this.service;
            try {
                TextPageProfile.ProfileProvider featureProfile = (TextPageProfile.ProfileProvider)session.getActiveFeature();
                return featureProfile.getTextPageProfile().isIdle();
            }
            catch(ClassCastException e) {
            }
        }
        return false;
    }
    
    public void writeSettings(SettingsBlock settings) {
        PodListener listener = (PodListener)getListener();
        // Code 200 remains when state is not 2, 130 means the active feature is not a
        // ProfileProvider and 101 means the write returned false. Success (0) sends no callback,
        // and a null listener drops errors.
        int errorCode = 200;
        if (getState() == 2) {
            Q60Session session = (Q60Session) this.service;
            try {
                TextPageProfile.ProfileProvider featureProfile = (TextPageProfile.ProfileProvider)session.getActiveFeature();
                errorCode = featureProfile.getTextPageProfile().writePages(settings) ? 0 : 101;
            }
            catch(ClassCastException e) {
                errorCode = 130;
            }
        }
        if (errorCode != 0 && listener != null) {
            listener.onRevos(this, 176, errorCode);
        }
    }
    
    /**
     * Forwards all five arguments unchanged to writeLabel; failures use operation code 125.
     */
    public void setAlarmConfig(boolean enabled, int arg2, int arg3, int index, String name) {
        PodListener listener = (PodListener)getListener();
        int errorCode = 200;
        if (getState() == 2) {
            Q60Session session = (Q60Session) this.service;
            try {
                TextPageProfile.ProfileProvider featureProfile = (TextPageProfile.ProfileProvider)session.getActiveFeature();
                errorCode = featureProfile.getTextPageProfile().writeLabel(enabled, arg2, arg3, index, name) ? 0 : 101;
            }
            catch(ClassCastException e) {
                errorCode = 130;
            }
        }
        if (errorCode != 0 && listener != null) {
            listener.onRevos(this, 125, errorCode);
        }
    }
    
    /**
     * Passes text and index straight to writeName, with no encoding here; failures use code 139.
     */
    public void setTextAt(String text, int index) {
        PodListener listener = (PodListener)getListener();
        int errorCode = 200;
        if (getState() == 2) {
            Q60Session session = (Q60Session) this.service;
            try {
                TextPageProfile.ProfileProvider featureProfile = (TextPageProfile.ProfileProvider)session.getActiveFeature();
                errorCode = featureProfile.getTextPageProfile().writeName(text, index) ? 0 : 101;
            }
            catch(ClassCastException e) {
                errorCode = 130;
            }
        }
        if (errorCode != 0 && listener != null) {
            listener.onRevos(this, 139, errorCode);
        }
    }
    
    /**
     * Forwards to writeHeader; failures use code 140.
     */
    public void setTextFlag(boolean enabled, String text) {
        PodListener listener = (PodListener)getListener();
        int errorCode = 200;
        if (getState() == 2) {
            Q60Session session = (Q60Session) this.service;
            try {
                TextPageProfile.ProfileProvider featureProfile = (TextPageProfile.ProfileProvider)session.getActiveFeature();
                errorCode = featureProfile.getTextPageProfile().writeHeader(enabled, text) ? 0 : 101;
            }
            catch(ClassCastException e) {
                errorCode = 130;
            }
        }
        if (errorCode != 0 && listener != null) {
            listener.onRevos(this, 140, errorCode);
        }
    }
    
    /**
     * Forwards both flags to the text-page profile's setFlags; failures use operation code
     * -1430577150.
     */
    public void setFlags(boolean flag1, boolean flag2) {
        PodListener listener = (PodListener)getListener();
        int errorCode = 200;
        if (getState() == 2) {
            Q60Session session = (Q60Session) this.service;
            try {
                TextPageProfile.ProfileProvider featureProfile = (TextPageProfile.ProfileProvider)session.getActiveFeature();
                errorCode = featureProfile.getTextPageProfile().setFlags(flag1, flag2) ? 0 : 101;
            }
            catch(ClassCastException e) {
                errorCode = 130;
            }
        }
        if (errorCode != 0 && listener != null) {
            listener.onRevos(this, -1430577150, errorCode);
        }
    }
    
    @Override
    public void writeProfileValue(BleProfile profile, UUID uuid, Object value) {
        // Base handling runs first; only BleDeviceInfo values are inspected further.
        super.writeProfileValue(profile, uuid, value);
        if ( value instanceof BleDeviceInfo) {
            BleDeviceInfo di = (BleDeviceInfo)value;
            BleDevice device = getDevice();
            String revString = di.getFirmwareVersion();
            // Without a device UUID, versionSupported keeps its previous value.
            if (device == null || device.uuid == null)
                return;
            versionSupported = isSupportedDevice(device.uuid, revString);
            // An empty firmware revision still updates versionSupported but leaves the
            // RecordService mode unchanged.
            if (TextUtils.isEmpty(revString))
                return;
            Q60Session session = (Q60Session) this.service;
            // Index 1 matches the RecordService slot in Q60Session.createFeatures; reordering
            // that array breaks this cast.
            RecordService downloader = (RecordService) session.getFeature(1);
            // Supported firmware selects mode 4, otherwise mode 2.
            downloader.setMode(versionSupported ? 4 : 2);
        }
    }
    
    /**
     * With reloadConfig, the session config is cleared and the empty list saved before the session
     * starts, even when the cast below then fails. Errors go to onAck instead of onRevos.
     */
    public void sendBlock(DeviceSettings deviceSettings, boolean reloadConfig) {
        PodListener listener = (PodListener)getListener();
        int errorCode = 200;
        if (getState() == 2) {
            Q60Session session = (Q60Session) this.service;
            if (reloadConfig) {
                session.config.reload(context);
            }
            try {
                TextPageProfile.ProfileProvider featureProfile = (TextPageProfile.ProfileProvider)session.getActiveFeature();
                errorCode = featureProfile.getTextPageProfile().startSession(deviceSettings) ? 0 : 101;
            }
            catch(ClassCastException e) {
                errorCode = 130;
            }
        }
        if (errorCode != 0 && listener != null) {
            listener.onAck(this, errorCode);
        }
    }
    
    /**
     * Unlike the other setters, this uses feature 0 instead of the active feature and also
     * requires versionSupported, giving code 6 when it is false. Failures use code 4115.
     */
    public void setOption(boolean noPagedCmd) {
        PodListener listener = (PodListener)getListener();
        int errorCode = 200;
        if (getState() == 2) {
            if (this.versionSupported) {
                Q60Session session = (Q60Session) this.service;
                try {
                    // Preset to 0 so that a successful setSendMode leaves nothing to report.
                    errorCode = 0;
                    Q60Profile featureProfile = (Q60Profile)session.getFeature(0);
                    if (!featureProfile.setSendMode(noPagedCmd)) {
                        errorCode = 101;
                    }
                }
                catch(ClassCastException e) {
                    errorCode = 130;
                }
            }
            else {
                errorCode = 6;
            }
        }
        if (errorCode != 0 && listener != null) {
            listener.onRevos(this, 4115, errorCode);
        }
    }
    
    /**
     * Forwards the value to setSlot; failures use code 154.
     */
    public void setIntValue(int value) {
        PodListener listener = (PodListener)getListener();
        int errorCode = 200;
        if (getState() == 2) {
            Q60Session session = (Q60Session) this.service;
            try {
                TextPageProfile.ProfileProvider featureProfile = (TextPageProfile.ProfileProvider)session.getActiveFeature();
                errorCode = featureProfile.getTextPageProfile().setSlot(value) ? 0 : 101;
            }
            catch(ClassCastException e) {
                errorCode = 130;
            }
        }
        if (errorCode != 0 && listener != null) {
            listener.onRevos(this, 154, errorCode);
        }
    }
    
    /**
     * A false selectLabel reports 135 rather than 101; the operation code is 25.
     */
    public void setMode(int modeIndex) {
        PodListener listener = (PodListener)getListener();
        int errorCode = 200;
        if (getState() == 2) {
            Q60Session session = (Q60Session) this.service;
            try {
                TextPageProfile.ProfileProvider featureProfile = (TextPageProfile.ProfileProvider)session.getActiveFeature();
                errorCode = featureProfile.getTextPageProfile().selectLabel(modeIndex) ? 0 : 135;
            }
            catch(ClassCastException e) {
                errorCode = 130;
            }
        }
        if (errorCode != 0 && listener != null) {
            listener.onRevos(this, 25, errorCode);
        }
    }
    
    
    @Override
    protected void createProfiles() {
        // The service field is assigned inside this call, so it stays null until createProfiles
        // runs.
        initProfiles(new BleProfile[]{ service = new Q60Session(context)}, 3);
    }
    
    @Override
    public void onConnectionStateChanged(BleGattConnection gatt, BleDevice device, int newState, int status) {
        super.onConnectionStateChanged(gatt, device, newState, status);
        // Cached byte arrays are dropped only when status is 0, after the base class has handled
        // the change.
        Q60Session q = (Q60Session) service;
        if (status == 0) {
            q.cachedBytes = null;
        }
    }
    
    @Override
    protected boolean connectDevice(BleDevice device, int timeout) {
        // Reconnecting to the same address keeps the in-memory parts. A new address clears them
        // without saving, because clear passes no context.
        if (!device.getAddress().equals(lastAddress)) {
            lastAddress = device.getAddress();
            Q60Session q60Session = (Q60Session) service;
            q60Session.config.clear();
        }
        return super.connectDevice(device, timeout);
    }
    
    @Override
    public void onSettingsLoaded(FirmwareImage image, ProgressTracker progress) {
        super.onSettingsLoaded(image, progress);
        Q60Session q60Session = (Q60Session) service;
    }
    
    
    /**
     * Returns the flag set by writeProfileValue; it is false before device information has
     * arrived.
     */
    public boolean isSupported() {
        return this.versionSupported;
    }
    
    static {
        // Runs at class initialization, so the encoder exists before any encodeText call.
        serviceUuid = BleUuids.Q60_SERVICE;
        encoder = Charset.forName("ISO-8859-15").newEncoder();
    }
}
