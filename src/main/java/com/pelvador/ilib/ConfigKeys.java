/*
 * Describes one notification setting per type: a flag, a label, a list of package names and a
 * settingValue taken from typeTable. Each type is stored as its own JSON string under a preference
 * key built from the type. load starts from defaults and overlays stored JSON. For type 9 it makes
 * sure the app's own package name is in the list, saving when it adds it. save stamps the current
 * version and commits synchronously.
 */
package com.pelvador.ilib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigKeys {
	
	public ConfigKeys(int type, int flag){
		this.type = type;
		this.flag = flag;
		this.settingValue = lookupValue(this.type);
		this.packageNames = new ArrayList<String>();
		label = "";
		this.version = CURRENT_VERSION;
	}
	
	public ConfigKeys(){
		this.type = -1;
		this.flag = 0;
		this.packageNames = new ArrayList<String>();
		label = "";
		settingValue = 3;
		this.version = CURRENT_VERSION;
	}
	
	/**
	 * Unlike parseJson, this does not read "ver". If parsing throws before the list is created,
	 * packageNames and label stay null.
	 */
	public ConfigKeys(String jsonString){
		try{
			JSONObject json = new JSONObject(jsonString);
			this.type = json.getInt("type");
			this.flag = json.getInt("flag");

			this.settingValue = lookupValue(this.type);
			this.packageNames = new ArrayList<String>();
			JSONArray pkgNameJsonArray = json.getJSONArray("lstPackageName");
			if(pkgNameJsonArray != null){
				for(int i=0;i<pkgNameJsonArray.length(); i++){
					packageNames.add(pkgNameJsonArray.getString(i));
				}
			}
			this.label = json.getString("label");
		}
		catch(Exception e){

		}
	}
	
	/**
	 * Returns a new array of eleven entries on each call, so a caller may change it freely.
	 */
	public static int[] getDefaultFlags() {
		return new int[] {
				1,
				0,
				1,
				0,
				1,
				1,
				1,
				1,
				1,
				1,
				1
		};
	}
	
	public void parseJson(String jsonString){		
		try{
			JSONObject json = new JSONObject(jsonString);
			this.type = json.getInt("type");
			this.flag = json.getInt("flag");

            // "ver" is optional. When it is missing, version keeps whatever value the caller set
            // before parsing.
            try {
                this.version = json.getInt("ver");
            }
            catch(Exception e) { }

			this.settingValue = lookupValue(this.type);
			this.packageNames = new ArrayList<String>();
			JSONArray pkgNameJsonArray = json.getJSONArray("lstPackageName");
			if(pkgNameJsonArray != null){
				for(int i=0;i<pkgNameJsonArray.length(); i++){
					packageNames.add(pkgNameJsonArray.getString(i));
				}
			}
			this.label = json.getString("label");
		}
		catch(Exception e){

		}
	}
	
	/**
	 * Each row pairs a type with its settingValue; lookupValue reads it.
	 */
	public static final int[][] typeTable = {
		//type	settingValue
		{0,	3},
		{1,	23},
		{2,	21},
		{3, 19},
		{4, 17},
		{5, 21},
		{6, 21},
		{7, 21},
		{8, 21},
		{9,	23},
		{10, 21}
	};
	
	/**
	 * Linear search over typeTable. For example, type 3 gives 19, and a type not in the table,
	 * such as 11, gives 0.
	 */
	public static int lookupValue(int type){
		for(int i=0;i<typeTable.length;i++){
			if(type == typeTable[i][0]){//type
				return typeTable[i][1];//settingValue
			}
		}
		return 0;
	}
	
	/**
	 * For example, type 9 gives the key "MA_KEY_NOTIFICATIONS_LIST_SETTING9".
	 */
	public static String getPreferenceKey(int type){
		return "MA_KEY_NOTIFICATIONS_LIST_SETTING" + type;
	}
	
	public static ConfigKeys load(int type, Context context){
		boolean isNewConfigKey = false;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		ConfigKeys o = new ConfigKeys();
		o.type = type;
		// With nothing stored, the setting defaults to flag 1 with an empty package list.
		o.flag = 1;
		o.settingValue = lookupValue(type);
		String key = getPreferenceKey(type);
		String json = pref.getString(key, "");
		if (json.length()>0){//from preference
			// Version is set to 0 first, so stored JSON without "ver" falls into the upgrade
			// branch below.
			o.version = 0;
			o.parseJson(json);
		}
		else {
			isNewConfigKey = true;
		}

		//defaultSetting
		if(isNewConfigKey == true && o.type == 9){
			o.packageNames.add(context.getPackageName());
			o.flag = 1;
			save(o,type,context);
		}
		//in case of new app update
		if(o.version <= 0) {
			o.version = CURRENT_VERSION;
			if (o.type == 9) {
				String packageName = context.getPackageName();
				boolean needToSave = true;
				for (int i = 0; i < o.packageNames.size(); ++i) {
					if (o.packageNames.get(i).equalsIgnoreCase(packageName)) {
						needToSave = false;
						break;
					}
				}
				if(needToSave) {
					o.packageNames.add(packageName);
					o.flag = 1;
					save(o, type, context);
				}
			}
		}
		return o;
	}

	private static final int CURRENT_VERSION = 1;

	public static void save(ConfigKeys o, int type, Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = pref.edit();
		o.version = CURRENT_VERSION;
		// commit writes synchronously, unlike the apply used by ActivityStore.
		edit.putString(getPreferenceKey(type), o.toJsonString()).commit();
	}	
	
	public String toJsonString()	{
		JSONObject json = new JSONObject();
		String r = "";
		try {
			json.put("type", type);
			json.put("flag", flag);
			json.put("ver", this.version);

			// Recomputes settingValue from the type as a side effect; settingValue itself is not
			// written to the JSON.
			settingValue = lookupValue(type);
			JSONArray pkgNameJsonArray = new JSONArray();
			for(int i=0;i<this.packageNames.size(); i++){
				pkgNameJsonArray.put(this.packageNames.get(i));
			}
			json.put("lstPackageName", pkgNameJsonArray);
			json.put("label", label);
			r = json.toString();
		} catch(Exception e) {
			r = "";
		}
		return r;
	}
	
	public int type;
	public int flag;
	public String label;
	public int settingValue;
	public ArrayList<String> packageNames;
	public int version = CURRENT_VERSION;
}
