/*
 * Holds one emergency contact (name, phone number and number type) and converts it to and from
 * JSON with the keys person_name, phone_number and number_type.
 */
package com.pelvador.ilib;

import org.json.JSONObject;

public class ContactItem {

    public ContactItem(){
        name = "";
        phoneNumber = "";
        // New contacts default to type CONTACT_FROM_PROVIDER (2).
        numberType = CONTACT_FROM_PROVIDER;
    }

    public ContactItem(String name, String phoneNumber, int numberType) {
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.numberType = numberType;
    }

    /**
     * The opt getters return "" or 0 for missing keys instead of throwing, so any non-null object
     * parses as true. A null object returns false and leaves the fields unchanged.
     */
    public boolean parse(JSONObject json) {
        boolean r = false;
        if(json != null) {
            try {
                name = json.optString("person_name");
                phoneNumber = json.optString("phone_number");
                numberType = json.optInt("number_type");
                r = true;
            } catch(Exception e) {
                r = false;
            }
        }
        return r;
    }

    /**
     * Text that is not valid JSON returns false, and the fields are left as they were.
     */
    public boolean parseString(String jsonString) {
        boolean r = false;
        try {
            JSONObject json = new JSONObject(jsonString);
            r = parse(json);

        } catch(Exception e) {
            r = false;
        }
        return r;
    }

    public String toJsonString()	{
        JSONObject json = new JSONObject();
        String r = "";
        try {
            json.put("person_name", name);
            json.put("phone_number", phoneNumber);
            json.put("number_type", numberType);
            r = json.toString();
        } catch(Exception e) {
            r = "";
        }
        return r;
    }

    public static final int CONTACT_FROM_PROVIDER = 2;

    public String name;
    public String phoneNumber;
    public int numberType;
}
