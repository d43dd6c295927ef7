/*
 * Keeps an in-memory list of 16-byte configuration parts for one device and persists it as JSON
 * inside a single serialized map, keyed by device id, in the app's private storage. Parts enter
 * through readParts, which parses a device buffer, through putPart, or through mergeFrom.
 * mergeFrom compares packets built from DeviceSettings with the stored parts and sets bit 0 of
 * flags on each part that changed, and findActivePart then returns the first such part. save
 * re-reads the whole map, replaces this device's entry and writes the map back.
 */
package com.pelvador.bluetooth.le.profile.sensor;

import android.content.Context;
import android.text.TextUtils;

import app.util.HexUtils;
import app.util.CommonUtils;

import com.pelvador.bluetooth.le.BleDevice;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class Q60Config implements Cloneable {
    
    /**
     * One configuration record: a type, a flag word whose bit 0 marks it as changed, a command id
     * and options, and a 16-byte payload.
     */
    public static class ConfigPart implements Cloneable {
        
        private static final byte[] ALL_ONES_DATA = new byte[16];
        private static final byte[] ZERO_DATA = new byte[16];
        
        public int type;
        public int flags;
        public int cmdId;
        public int cmdOptions;
        public byte[] data;
        
        public ConfigPart(int index) {
            this(index, null, 0);
        }
        
        public ConfigPart(int index, byte[] data, int flags) {
            this.type = index;
            // Starts from a fresh copy of 16 zeros, so a new part's payload is 16 bytes: shorter
            // input is zero-padded and longer input is cut to its first 16 bytes.
            this.data = ZERO_DATA.clone();
            this.flags = flags;
            
            if (data != null) {
                System.arraycopy(data, 0, this.data, 0, Math.min(this.data.length, data.length));
            }
            
            // Types 0 to 11 map to command ids 0x70 to 0x7B, so type 3 gives 0x73; any other type
            // leaves cmdId at 0.
            if (index >= 0 && index <= 11) {
                this.cmdId = (index - 0) + 0x70;
            }
        }
        
        public ConfigPart clone() {
            try {
                // super.clone copies fields shallowly, so the payload array is cloned separately
                // to keep the copy independent.
                ConfigPart result = (ConfigPart) super.clone();
                result.data = this.data.clone();
                return result;
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
        }
        
        JSONObject toJson() {
            JSONObject o = new JSONObject();
            
            try {
                o.put("type", this.type);
                // flags is written as 0 whatever its value, so the bit-0 marker does not appear in
                // the JSON.
                o.put("flags", 0);
                o.put("cmdId", this.cmdId);
                o.put("cmdOpts", this.cmdOptions);
                String tempData = android.util.Base64.encodeToString(this.data, android.util.Base64.NO_WRAP);
                o.put("data", tempData);
            } catch (Exception e) {
            }
            
            return o;
        }
        
        /**
         * True only when all 16 payload bytes are 0xFF.
         */
        public boolean isBlank() {
            return Arrays.equals(this.data, ALL_ONES_DATA);
        }
        
        @Override
        public String toString() {
            return "{" + super.toString() + ", type=" + this.type + ", flag=0x" + Integer.toHexString(this.flags)
                    + ", cmdId=0x" + Integer.toHexString(this.cmdId) + ", cmdOpts=0x"
                    + Integer.toHexString(this.cmdOptions) + ", data=[" + HexUtils.join(this.data, "-") + "]" + "}";
        }
        
        static {
            Arrays.fill(ALL_ONES_DATA, (byte) -1);
            Arrays.fill(ZERO_DATA, (byte) 0);
        }
    }
    
    final String deviceId;
    /**
     * Each of readParts, putPart and mergeFrom keeps at most one part per type.
     */
    private List<ConfigPart> parts = new ArrayList<ConfigPart>();
    
    public Q60Config(String deviceId) {
        this.deviceId = deviceId;
    }
    
    /**
     * Reads the map from qb_config.bin. Any failure, including a missing file or a stored null
     * (whose size() call throws), yields an empty map, so callers can always put into it.
     */
    private static Map<String, String> loadConfigMap(Context context) {
        Map<String, String> configs = null;
        context = context.getApplicationContext();
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(context.openFileInput("qb_config.bin"));
            @SuppressWarnings("unchecked")
            Map<String, String> result = (Map<String, String>) in.readObject();
            configs = result;
            configs.size();
        } catch (Exception e) {
            if (configs == null) {
                configs = new HashMap<String, String>();
            }
        } finally {
            CommonUtils.closeQuietly(in);
        }
        return configs;
    }
    
    private static boolean saveConfig(Context context, Q60Config config) {
        // A blank id, such as the empty one Q60Session starts with, means nothing is stored.
        if (TextUtils.isEmpty(config.deviceId))
            return false;
        String text = config.toJson().toString();
        if (text == null)
            return false;
        // Read-modify-write of the whole map: other devices' entries are kept and only this
        // device's JSON is replaced.
        Map<String, String> map = loadConfigMap(context);
        map.put(config.deviceId, text);
        storeConfigMap(context, map);
        return true;
    }
    
    private static void storeConfigMap(Context context, Map<String, String> configs) {
        context = context.getApplicationContext();
        if (configs == null) {
            configs = new HashMap<String, String>();
        }
        
        ObjectOutputStream out = null;
        try {
            // MODE_PRIVATE overwrites the whole map. Write errors are ignored, so saveConfig still
            // returns true.
            out = new ObjectOutputStream(context.openFileOutput("qb_config.bin", Context.MODE_PRIVATE));
            out.writeObject(configs);
        } catch (Exception e) {
        } finally {
            CommonUtils.closeQuietly(out);
        }
    }
    
    public void clear() {
        // Clears memory only, because the null context skips the save in reload.
        reload(null);
    }
    
    public void reload(Context context) {
        parts.clear();
        // With a context, the emptied list is persisted and replaces this device's stored entry.
        if (context != null) {
            save(context);
        }
    }
    
    @Override
    public Q60Config clone() {
        Q60Config config = new Q60Config(deviceId);
        for (ConfigPart part : parts) {
            config.parts.add(part.clone());
        }
        return config;
    }
    
    JSONObject toJson() {
        JSONObject o = new JSONObject();
        
        try {
            o.put("deviceId", this.deviceId);
            JSONArray arr = new JSONArray();
            for (ConfigPart part : this.parts) {
                arr.put(part.toJson());
            }
            o.put("configParts", arr);
        } catch (Exception e) {
        }
        
        return o;
    }
    
    /**
     * Returns the first part with bit 0 set, or null when no part is marked.
     */
    public ConfigPart findActivePart() {
        for (ConfigPart part : parts) {
            if ((part.flags & 1) != 0)
                return part;
        }
        return null;
    }
    
    public DeviceSettings buildSettings() {
        parts.size();
        // Hands over the live list, not a copy.
        return DeviceSettings.fromPackets(parts);
    }
    
    public void clearActiveFlags() {
        for (ConfigPart configPart : parts) {
            configPart.flags = 0;
        }
    }
    
    boolean save(Context context) {
        return saveConfig(context, this);
    }
    
    /**
     * Replaces the first part of the same type in its position, otherwise appends; the caller's
     * object is stored as is.
     */
    public void putPart(ConfigPart part) {
        int index = -1;
        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i).type == part.type) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            parts.set(index, part);
        } else {
            parts.add(part);
        }
    }
    
    /**
     * Expects a 2-byte header, then 16-byte payloads for types 0, 1, 2 and 7, then types 3 to 6,
     * each 16 bytes followed by 2 skipped bytes: 138 bytes in all.
     */
    public void readParts(ByteBuffer buffer) {
        try {
            List<ConfigPart> result = new ArrayList<ConfigPart>(12);
            buffer.getShort();
            for (int index : new int[] { 0, 1, 2, 7 }) {
                ConfigPart part = new ConfigPart(index);
                buffer.get(part.data);
                result.add(part);
            }
            for (int i = 3; i <= 6; i++) {
                ConfigPart part = new ConfigPart(i);
                buffer.get(part.data);
                buffer.getChar();
                result.add(part);
            }
            // Parts are replaced only after every read succeeds. A short buffer throws
            // BufferUnderflowException, which is swallowed and leaves the old parts untouched,
            // though the buffer position has advanced.
            parts.clear();
            parts.addAll(result);
        } catch (Exception e) {
        }
    }
    
    void mergeFrom(DeviceSettings settings, BleDevice device) {
        List<ConfigPart> list = settings.toPackets(device);
        // Every part first loses its bit-0 marker, so afterwards only parts added or changed by
        // this merge carry it.
        clearActiveFlags();
        for (ConfigPart part : list) {
            ConfigPart existing = null;
            for (ConfigPart candidate : parts) {
                if (candidate.type == part.type) {
                    existing = candidate;
                    break;
                }
            }
            if (existing != null) {
                // With equal payload and options, the stored part is left as it was apart from the
                // marker.
                if (Arrays.equals(existing.data, part.data) && existing.cmdOptions == part.cmdOptions) {
                    existing.flags &= ~1;
                } else {
                    existing.flags |= 1;
                    existing.cmdId = part.cmdId;
                    existing.cmdOptions = part.cmdOptions;
                    // The packet's array is shared with the stored part, not copied.
                    existing.data = part.data;
                }
            } else {
                // Types not yet stored are appended already marked.
                part.flags |= 1;
                parts.add(part);
            }
        }
    }
}
