/*
 * Pairs an integer code with an integer state and an optional double debug value, and converts
 * them to and from JSON with the keys type, flag and debugAddValue.
 */
package com.pelvador.ilib;

import org.json.JSONObject;

public class DisplayItem	{
	/**
	 * debugValue is not set here, so it keeps the field default of 0.0.
	 */
	public DisplayItem(int code, int state) {
		this.code = code;
		this.state = state;
	}
	
	public DisplayItem(){
		this.code = -1;
		this.state = defaultFlag;
		this.debugValue = 0;
	}

	public DisplayItem(DisplayItem item){
		this.code = item.code;
		this.state = item.state;
		this.debugValue = item.debugValue;
	}
	
	/**
	 * Never fails. Bad input gives an item with code -1 and state defaultFlag, or with only the
	 * fields read before the error.
	 */
	public static DisplayItem parse(String jsonString)	{
		DisplayItem item = new DisplayItem();
		item.parseJson(jsonString);
		return item;
	}
	
	private void parseJson(String jsonString)	{
		try	{
			JSONObject json = new JSONObject(jsonString);
			this.code = json.getInt("type");
			this.state = json.getInt("flag");
			try	{
				// debugAddValue is optional; when it is missing or not a number, the value becomes
				// 0.
				this.debugValue = json.getDouble("debugAddValue");
			}
			catch (Exception e) {
				this.debugValue = 0;
			}
		}
		catch (Exception e) { }
    }
	
	public String toJson()	{
		JSONObject json = new JSONObject();
		String r = "";
		try {
			json.put("type", code);
			json.put("flag", state);
			json.put("debugAddValue", debugValue);
			r = json.toString();
		} catch(Exception e) {
			r = "";
		}
		return r;
	}
	
	public int code;
	public int state;
	public double debugValue;
	
	/**
	 * This static value is mutable and is read each time the no-argument constructor runs, so
	 * changing it affects items created afterwards.
	 */
	public static int defaultFlag = 0;
	public static final int STATE_OFF = 0;
	public static final int STATE_ON = 1;
	public static int defaultLevel = 1;
}
