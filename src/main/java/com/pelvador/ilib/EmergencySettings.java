/*
 * Holds the emergency feature switch, its message and a list of contacts, and persists them as one
 * JSON string under MA_KEY_EMERGENCY_SETTING in the default SharedPreferences. Each contact is
 * nested as its own JSON string under "data". load falls back to defaults (disabled, empty
 * message, no contacts) when nothing is stored or parsing fails. save commits synchronously.
 */
package com.pelvador.ilib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmergencySettings {
	private boolean loadFromPreferences(Context context){		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String key = MA_KEY_EMERGENCY_SETTING;
		
		boolean r;
		String json = pref.getString(key, "");
		if (json.length()>0){
			r = parseSettings(json);
		}
		else
			r = false;
		return r;
	}
	
	private boolean parseSettings(String jsonString){
		boolean r = false;
		// Contacts are cleared first, so a failed parse leaves only the contacts read before the
		// error.
		if(contacts!=null){
			contacts.clear();
		}
		try{
			JSONObject json = new JSONObject(jsonString);
			// "ver" and "list" are required and stop the parse when missing. enable_emergency and
			// message use opt getters and fall back to false and "".
			this.version = json.getInt("ver");
			enabled = json.optBoolean("enable_emergency");
			message = json.optString("message");
			JSONArray contactArr = json.getJSONArray("list");
			ContactItem ci;
			JSONObject categoryJson;
			for(int i=0;i<contactArr.length();i++){
				categoryJson = contactArr.getJSONObject(i);
				ci = new ContactItem();
				// A contact whose nested JSON fails to parse is skipped, and the remaining
				// contacts are still read.
				if(ci.parseString(categoryJson.getString("data")))
					contacts.add(ci);
			}

			r = true;
		}
		catch(Exception e){
			r = false;
		}
		return r;
	}
	
	public static EmergencySettings load(Context context){
		EmergencySettings o = new EmergencySettings();
		o.loadFromPreferences(context);    	
		return o;
	}

	/**
	 * Reads and parses preferences again on every call.
	 */
	public static boolean isEnabled(Context context) {
	    return load(context).enabled;
    }
	
	private String toJsonString()	{
		JSONObject json = new JSONObject();
		String r = "";
		try {
			json.put("ver", version);
			json.put("enable_emergency", enabled);
			json.put("message", message);
			JSONArray contactJsonArray = new JSONArray();
			JSONObject contactJson;
			for(int i=0;i<contacts.size();i++){
				contactJson = new JSONObject();
				contactJson.put("data", contacts.get(i).toJsonString());
				contactJsonArray.put(contactJson);
			}
			json.put("list", contactJsonArray);
			r = json.toString();
		} catch(Exception e) {
			r = "";
		}
		return r;
	}
	
	public final static void save(Context context, EmergencySettings o) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = pref.edit();
		edit.putString(MA_KEY_EMERGENCY_SETTING, o.toJsonString()).commit();
	}
	
	/**
	 * Does not check for duplicates. Returns false only when the public contacts field has been
	 * set to null.
	 */
	public boolean addContact(ContactItem o) {		
		boolean r;
		if (contacts != null) {
			contacts.add(o);
			r = true;
		} else {
			r = false;
		}		
		return r;
	}
	
	public int getContactCount() {
		return contacts.size();
	}

	public String message;
	public boolean enabled;
	public ArrayList<ContactItem> contacts;
	private int version;
	
    public EmergencySettings() {
        enabled = false;
    	message = "";
    	contacts = new ArrayList<ContactItem>();
		version = CURRENT_VERSION;
    }
    
    public String toString(){
		return toJsonString();
    }

	private static final int CURRENT_VERSION = 1;
    
    private static final String MA_KEY_EMERGENCY_SETTING = "MA_KEY_EMERGENCY_SETTING";
}
