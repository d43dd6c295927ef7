/*
 * Holds one parsed dashboard reply: the command name, a result code, a metric flag and a list of
 * name/value/limit/status items read from a JSON string. A caller runs parse() and then reads the
 * items with getItemCount() and getItem(), which behave as an empty list until the first parse.
 * Each parse resets cmd and result, but it adds to the same item list instead of replacing it.
 */
package com.pelvador.ilife.ui;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardData {

    public class DashboardItem {
        public String name;
        public String value;
        public boolean limitMax;
        public boolean limitMin;
        public String status;

        public DashboardItem(String name, String value, boolean limitMax, boolean limitMin, String status) {
            this.name = name;
            this.value = value;
            this.limitMax = limitMax;
            this.limitMin = limitMin;
            this.status = status;
        }
    }

    /**
     * Created on the first parse() and never cleared afterwards, so each later parse appends its
     * items after the ones already held.
     */
    private ArrayList<DashboardItem> items;
    /**
     * The constructor and every parse() overwrite this initial 0 with 99, and 99 stays when the
     * reply has no readable "result".
     */
    public int result = 0;
    public boolean metric = true;
    public String cmd = "unknown";

    public static final String[] DASHBOARD_TYPES = {
            "DASHBOARD_TYPE_CURRENT_TIME",
            "DASHBOARD_TYPE_TOTAL_TIME",
            "DASHBOARD_TYPE_TARGET",
            "DASHBOARD_TYPE_DISTANCE",
            "DASHBOARD_TYPE_SPEED",
            "DASHBOARD_TYPE_AVG_SPEED",
            "DASHBOARD_TYPE_MAX_SPEED",
            "DASHBOARD_TYPE_CALORIES",
            "DASHBOARD_TYPE_ZONE_HEART_RATE",
            "DASHBOARD_TYPE_ZONE_HEART_RATE",
            "DASHBOARD_TYPE_ALTITUDE",
            "DASHBOARD_TYPE_MAX_ALTITUDE",
            "DASHBOARD_TYPE_PACE",
            "DASHBOARD_TYPE_AVG_PACE",
            "DASHBOARD_TYPE_STEPS",
            "DASHBOARD_TYPE_RUNNING_CADENCE",
            "DASHBOARD_TYPE_RUN_AVG_CADENCE",
            "DASHBOARD_TYPE_CYCLING_CADENCE",
            "DASHBOARD_TYPE_CYCLING_AVG_CADENCE",
            "DASHBOARD_TYPE_LAST_JUMP_HEIGHT",
            "DASHBOARD_TYPE_AVG_JUMP_HEIGHT",
            "DASHBOARD_TYPE_JUMP_COUNT"
    };

    public DashboardData() {
        this.result = 99;
    }

    /**
     * Returns null before the first parse; afterwards index must be below getItemCount(), or
     * ArrayList.get throws.
     */
    public DashboardItem getItem(int index) {
        if(items!=null) return items.get(index);
        else return null;
    }

    public int getItemCount() {
        if(items!=null) return items.size();
        else return 0;
    }

    /**
     * Returns false only when the text is not a JSON object or lacks a string "cmd" or a boolean
     * "metric"; "result" and "data" are optional and their failures are ignored.
     */
    public boolean parse(String json) {
        cmd = "unknown";
        result = 99;
        if(items==null) items = new ArrayList<DashboardItem>();

        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(json);
            // cmd is assigned before metric is read, so a reply with a valid "cmd" but no boolean
            // "metric" leaves that cmd set even though parse returns false.
            cmd = jsonObj.getString("cmd");
            metric = jsonObj.getBoolean("metric");
        }
        catch (Exception e) {
            return false;
        }

        // Stays in a separate try so that a missing or non-integer "result" keeps the 99 set above
        // and does not fail the whole parse.
        try {
            int result = jsonObj.getInt("result");
            this.result = result;
        }
        catch (Exception e) {}

        // A missing array or an element lacking any of the five keys ends the loop at that point;
        // items added before it stay in the list.
        try {
            JSONArray array = jsonObj.getJSONArray("data");
            if(array != null) {
                for(int ii=0;ii<array.length();ii++) {
                    JSONObject jObj = array.getJSONObject(ii);

                    DashboardData.DashboardItem item = new DashboardData.DashboardItem(
                            jObj.getString("name"),
                            jObj.getString("value"),
                            jObj.getBoolean("limitMax"),
                            jObj.getBoolean("limitMin"),
                            jObj.getString("status")
                    );
                    this.items.add(item);
                }
            }
        }
        catch (Exception e) {}

        // Reached even when no item could be read, so true means only that cmd and metric were
        // found.
        return true;
    }
}
