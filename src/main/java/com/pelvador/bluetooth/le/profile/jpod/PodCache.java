/*
 * Keeps per-device values in two in-memory maps, one for header objects and one for strings, and
 * persists each map to its own private file with Java serialization. String arrays and longs are
 * both stored as comma-joined strings in the string map, so getLong reads back what putLong wrote
 * under the same key. load and save need a Context to move the maps to and from storage.
 */
package com.pelvador.bluetooth.le.profile.jpod;

import android.content.Context;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

class PodCache {

    Map<String, Object> objects;
    Map<String, String> strings;
    PodCache() {
        objects = new HashMap<>();
        strings = new HashMap<>();
    }

    void putStringArray(String key, String[] val) {
        // An empty or null array deletes the key rather than storing an empty string.
        if (val == null || val.length == 0) {
            strings.remove(key);
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String s : val) {
            if (sb.length() != 0) sb.append(',');
            sb.append(s);
        }
        strings.put(key, sb.toString());
    }

    String[] getStringArray(String key) {
        String s = strings.get(key);
        if (s == null) s = "";
        // A missing key yields one empty element, never an empty array; elements must not contain
        // commas, or they split apart on reading.
        return s.split(",");
    }

    public void putHeadInfo(String key, JPodRecord.HeadInfo hi) {
        if (hi == null || TextUtils.isEmpty(key)) return;
        JPodRecord.HeadInfo stored = getHeadInfo(key);
        if (stored == null) {
            // The first put stores a clone; later puts copy into that stored instance, so
            // references already handed out see the update.
            objects.put(key, hi.clone());
        } else {stored.copy(hi);
        }
    }

    public JPodRecord.HeadInfo getHeadInfo(String key) {
        try {
            return (JPodRecord.HeadInfo) objects.get(key);
        } catch (ClassCastException cce) {
            return null;
        }
    }

    void putLong(String key, long value) {
        String[] a = getStringArray(key);
        if (a.length == 0) a = new String[1];
        // Only the first element is replaced; -1 is stored as an empty string, which getLong maps
        // back to -1.
        a[0] = value == -1 ? "" : Long.toString(value);
        putStringArray(key, a);
    }

    long getLong(String key) {
        String[] a = getStringArray(key);
        if (a == null || a.length <= 0) return -1;
        String s = a[0];
        return s.isEmpty() ? -1 : Long.parseLong(s);
    }

    public void remove(String key) {
        // A null key clears both maps.
        if (key == null) {
            objects.clear();
            strings.clear();
        } else {
            objects.remove(key);
            strings.remove(key);
        }
    }

    void load(Context c) {
        // Any exception is discarded; if the first file reads but the second fails, objects is
        // replaced and strings is kept.
        try {
            FileInputStream in = c.openFileInput("fpod_devcache0.dat");
            ObjectInputStream oi = new ObjectInputStream(in);
            objects = (Map) oi.readObject();
            oi.close();

            in = c.openFileInput("fpod_devcache1.dat");
            oi = new ObjectInputStream(in);
            strings = (Map) oi.readObject();
            oi.close();
        } catch (Exception e) {
        }
    }

    void save(Context c) {
        try {
            FileOutputStream f = c.openFileOutput("fpod_devcache0.dat", Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(f);
            os.writeObject(objects);
            os.close();

            f = c.openFileOutput("fpod_devcache1.dat", Context.MODE_PRIVATE);
            os = new ObjectOutputStream(f);
            os.writeObject(strings);
            os.close();
        } catch (Exception e) {
        }
    }

}
