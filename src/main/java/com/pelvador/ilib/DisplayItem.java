package com.pelvador.ilib;

import org.json.JSONObject;

public class DisplayItem	{
	/**
	 * debugValue stays 0 here.
	 */
	public DisplayItem(int type, int flag) {
		this.type = type;
		this.flag = flag;
	}
	
	public DisplayItem(){
		this.type = -1;
		this.flag = defaultFlag;
		this.debugValue = 0;
	}

	public DisplayItem(DisplayItem item){
		this.type = item.type;
		this.flag = item.flag;
		this.debugValue = item.debugValue;
	}
	
	/**
	 * Never returns null. Malformed JSON yields type -1 and the current defaultFlag.
	 */
	public static DisplayItem parse(String jsonString)	{
		DisplayItem item = new DisplayItem();
		item.parseJson(jsonString);
		return item;
	}
	
	private void parseJson(String jsonString)	{
		try	{
			JSONObject json = new JSONObject(jsonString);
			this.type = json.getInt("type");
			this.flag = json.getInt("flag");
			try	{
				// "debugAddValue" is optional: missing or non-numeric gives 0, and type and flag
				// still apply.
				this.debugValue = json.getDouble("debugAddValue");
			}
			catch (Exception e) {
				this.debugValue = 0;
			}
		}
		catch (Exception e) { }
    }
	
	public String toJsonString()	{
		JSONObject json = new JSONObject();
		String r = "";
		try {
			json.put("type", type);
			json.put("flag", flag);
			json.put("debugAddValue", debugValue);
			r = json.toString();
		} catch(Exception e) {
			r = "";
		}
		return r;
	}
	
	public int type;
	public int flag;
	public double debugValue;
	
	/**
	 * Read only at construction, so changing it affects items created afterwards.
	 */
	public static int defaultFlag = 0;
	public static int defaultLevel = 1;
}
