/*
 * Holds one activity goal as a type, a bit flag and two long bounds, and converts it to and from a
 * flat JSON object with the keys type, flag, greater_than and less_than.
 */
package com.pelvador.ilib;

import org.json.JSONObject;

public class ActivityGoal {
	public int type;
	public int flag;
	public long greaterThan;
	public long lessThan;
	
	public ActivityGoal(int type, int flag) {
		this.type = type;
		this.flag = flag;
		this.greaterThan = -1;
		this.lessThan = -1;
	}
	
	/**
	 * The bounds are left at 0 here, while the two-argument constructor sets them to -1.
	 */
	public ActivityGoal() {
		this.type = -1;
		this.flag = 0;
	}
	
	/**
	 * Fields are assigned in order, so if a key is missing, the fields read before it are already
	 * overwritten when false is returned.
	 */
	public boolean parseJson(String jsonString)
	{
		boolean r = false;
		try {
			JSONObject json = new JSONObject(jsonString);
			
			this.type = json.getInt("type");
			this.flag = json.getInt("flag");
			this.greaterThan = json.getLong("greater_than");
			this.lessThan = json.getLong("less_than");

			r = true;
		}
		catch(Exception e) {
			r = false;
		}
		
		return r;
	}
	
	/**
	 * Only bit 0 is tested: flag 3 gives true, flag 2 gives false.
	 */
	public boolean isFlagSet() {
		return (flag&1)==1;
	}
	
	public String toJsonString()	{
		String r = "";
        JSONObject json = new JSONObject();
        try {
			json.put("type", type);
			json.put("flag", flag);
			json.put("greater_than", greaterThan);
			json.put("less_than", lessThan);
			r = json.toString();
        } catch(Exception e) {
        	r = "";
        }
		return r;
	}
}
