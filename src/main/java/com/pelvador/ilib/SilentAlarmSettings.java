/*
 * Holds alarm slots (four by default), a nap length and a snooze switch, and stores them as one
 * JSON string in default shared preferences, with each alarm nested as AlarmItem's own JSON text.
 * load2 overlays the saved string on a default instance, and save writes it back. applyTo copies
 * the first four alarms and the nap and snooze values into a DeviceSettings object, using the
 * device's own day-bit layout.
 */
package com.pelvador.ilib;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import com.pelvador.bluetooth.le.profile.sensor.DeviceSettings;
import org.json.JSONArray;
import org.json.JSONObject;

public class SilentAlarmSettings {
	public int version;
    public ArrayList<AlarmItem> alarms;
    public int napLength;
	public boolean snoozeEnabled = true;

	public SilentAlarmSettings() {
        version = 1;
        alarms = new ArrayList<AlarmItem>();
		for(int i=0;i<4;i++)
			alarms.add(new AlarmItem());

        napLength = 60;
		snoozeEnabled = true;
	}

    /**
     * When nothing is saved, the four default alarms remain; otherwise the saved alarm list
     * replaces them.
     */
    private void load(Context context) {
    	String json = PreferenceManager
    			.getDefaultSharedPreferences(context)
    			.getString("MA_KEY_SILENT_ALARM_SETTING", "");
        if (json.length() > 0)
        	parseJson(json);
    }
    
    public static SilentAlarmSettings load2(Context context) {
    	SilentAlarmSettings item = new SilentAlarmSettings();
    	item.load(context);
    	return item;
    }

	public static SilentAlarmSettings parse(String json) {
		SilentAlarmSettings settings = new SilentAlarmSettings();
		settings.parseJson(json);
		return settings;
	}

    private boolean parseJson(String json) {
        // Alarms are cleared before parsing; bad JSON leaves any missing alarms at their
        // defaults.
        while (alarms.size() > 0)
            alarms.remove(0);

        try {
            JSONObject root = new JSONObject(json);
            napLength = root.getInt("nap_len");
            version = root.getInt("ver");
            if (root.has("snooze"))
            	snoozeEnabled = root.getBoolean("snooze");

            // On success the alarm count equals the array length, which may differ from four. If
            // parsing fails partway, values read before the error stay and default alarms fill the
            // list up to four.
            JSONArray arr = root.getJSONArray("alarm");
            for(int i=0;i<arr.length();i++) {
                JSONObject object = arr.getJSONObject(i);
                String data = object.getString("data");

                AlarmItem item = AlarmItem.parse(data);
                // AlarmItem.parse returns null on a bad entry, and a default alarm is added instead.
                alarms.add(item != null ? item : new AlarmItem());
            }

            return true;
        } catch (Exception ex) {
            while (alarms.size() < 4)
                alarms.add(new AlarmItem());
        }

        return false;
    }

    private String toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("ver", version);
            json.put("nap_len", napLength);
            json.put("snooze", snoozeEnabled);

            JSONArray array = new JSONArray();
            for(int i=0;i<alarms.size();i++) {
                AlarmItem item = alarms.get(i);
                JSONObject obj = new JSONObject();
                obj.put("data", item.toJson());
                array.put(obj);
            }

            json.put("alarm", array);
        } catch (Exception e) {
            return "";
        }

        return json.toString();
    }

    /**
     * commit writes synchronously. If toJson fails, an empty string is stored, which load treats
     * as nothing saved.
     */
    public static void save(Context context, SilentAlarmSettings settings) {
    	PreferenceManager
    			.getDefaultSharedPreferences(context)
    			.edit()
    			.putString("MA_KEY_SILENT_ALARM_SETTING", settings.toJson())
    			.commit();
    }
    
    /**
     * Remaps each day bit one place higher, with FLAG_BIT_64 wrapping to 0x01, so WEEKDAY_MASK
     * (31) becomes 0x3E and ALL_DAYS_MASK (127) becomes 0x7F. It reads alarm slots 0 to 3, so at
     * least four alarms must be present.
     */
    public void applyTo(DeviceSettings dset)
    {
        for(int i=0;i<4;i++) {
            DeviceSettings.DailyAlarm dalarm = dset.getDailyAlarm(i);

            AlarmItem item = this.getAlarm(i);
            int f = 0;
            if ((item.repeatFlags & AlarmItem.FLAG_BIT_1) == AlarmItem.FLAG_BIT_1)
                f |= 0x02;
            if ((item.repeatFlags & AlarmItem.FLAG_BIT_2) == AlarmItem.FLAG_BIT_2)
                f |= 0x04;
            if ((item.repeatFlags & AlarmItem.FLAG_BIT_4) == AlarmItem.FLAG_BIT_4)
                f |= 0x08;
            if ((item.repeatFlags & AlarmItem.FLAG_BIT_8) == AlarmItem.FLAG_BIT_8)
                f |= 0x10;
            if ((item.repeatFlags & AlarmItem.FLAG_BIT_16) == AlarmItem.FLAG_BIT_16)
                f |= 0x20;
            if ((item.repeatFlags & AlarmItem.FLAG_BIT_32) == AlarmItem.FLAG_BIT_32)
                f |= 0x40;
            if ((item.repeatFlags & AlarmItem.FLAG_BIT_64) == AlarmItem.FLAG_BIT_64)
                f |= 0x01;

            // The time is multiplied by 60, so 08:00 (480) is sent as 28800, and -1 marks a
            // disabled alarm. The nap length is scaled the same way, so the default 60 becomes
            // 3600.
            int time = item.enabled ? item.timeMinutes*60 : -1;
            dalarm.update(time, f, item.label);
        }
        
        dset.setNapDuration(this.napLength*60);
        dset.setFlag1000(this.snoozeEnabled);
    }
    
    public AlarmItem getAlarm(int index) {
        if (alarms != null && alarms.size() > index)
            return alarms.get(index);

        return null;
    }

    @Override
    public String toString() {
        return toJson();
    }
}
