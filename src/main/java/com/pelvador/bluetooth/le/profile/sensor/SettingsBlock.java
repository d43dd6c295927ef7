/*
 * Holds eight setting items, each with a format (6-bit layout, 5-bit type, 5-bit unit) and a
 * 16-bit value. serialize turns them into two 16-byte arrays, packed formats in the first and
 * values in the second, two little-endian bytes per item. The normalize methods mask every field
 * into its range first and change the objects in place.
 */
package com.pelvador.bluetooth.le.profile.sensor;

import com.pelvador.bluetooth.le.ByteUtils;

import java.util.Arrays;
import java.util.Locale;

public class SettingsBlock {
    
    public static class ItemFormat {
        public int layout;
        public int typeIndex;
        public int unitIndex;
        
        public int pack() {
            normalize();
            // Layout takes bits 10-15, type bits 5-9 and unit bits 0-4. For example, layout 3,
            // type 2 and unit 1 give 3072 + 64 + 1 = 0x0C41.
            int result = layout << 10;
            result |= typeIndex << 5;
            result |= unitIndex;
            return result & 0xffff;
        }
        
        void normalize() {
            layout = (layout &= 0x3f);
            typeIndex = (typeIndex &= 0x1f);
            unitIndex = (unitIndex &= 0x1f);
            // Layouts 0 and 32-63 carry no type or unit, so layout 40 packs to 0xA000.
            if (layout == 0 || layout >= 32) {
                typeIndex = unitIndex = 0;
            }
        }
        public String toString() {
            return String.format(Locale.US, "{layout=0x%x, typeIndex=%d, unitIndex=%d}", layout, typeIndex, unitIndex);
        }
    }
    
    public static class SettingItem {
        public ItemFormat format;
        public int value;
        public SettingItem() {
            format = new ItemFormat();
        }
        
        void normalize() {
            if (format != null) {
                format.normalize();
                // The same layouts force value to 0. Values are then cut to 16 bits, so 70000
                // becomes 4464.
                if (format.layout == 0 || format.layout >= 32) {
                    value = 0;
                }
            }
            value &= 0xffff;
        }
        
        public String toString() {
            return String.format(Locale.US, "{format=%s, value=%d}", format, value);
        }
    }
    
    public final SettingItem[] items;
    public int options;
    public int formatOptions;
    final int[] values;
    
    public SettingsBlock() {
        this.items = new SettingItem[8];
        this.values = new int[2];
        for (int i = 0; i < 8; i++) {
            items[i] = new SettingItem();
        }
    }
    
    private void normalize() {
        int i = 0;
        while (i < 8) {
            SettingItem item = items[i];
            if (item == null) {
                item = new SettingItem();
                items[i] = item;
            }
            item.normalize();
            ++i;
        }
        options &= 0xffffff;
        formatOptions &= 0xff;
        // A set bit 0 collapses the byte to exactly 1: 0x07 becomes 1, while 0x06 is kept.
        if ((formatOptions & 1) != 0) {
            formatOptions = 1;
        }
    }
    
    public byte[][] serialize() {
        
        byte[][] result = { new byte[16], new byte[16] };
        normalize();
        
        int val = 0;
        int i = 0;
        while (i < 8) {
            SettingItem setting = items[i];
            ItemFormat format = setting.format;
            if (format != null) {
                ByteUtils.writeLittleEndian(format.pack(), 2, result[0], val);
            }
            // Item i occupies bytes 2i and 2i+1, so eight items fill each array. An item with a
            // null format leaves zeros in the first array.
            ByteUtils.writeLittleEndian(setting.value, 2, result[1], val);
            val += 2;
            ++i;
        }
        
        return result;
    }
    
    /**
     * Copies at most two values; extra values are ignored and unsupplied ones keep their old
     * values.
     */
    public void setValues(int... newValues) {
        int length = Math.min(values.length, newValues.length);
        for (int i = 0; i < length; i++) {
            values[i] = newValues[i];
        }
    }
    
    public String toString() {
        return String.format(Locale.US, "{options=0x%x, formatOptions=0x%x, items=%s}", options, formatOptions,
                            Arrays.toString(items));
    }
}
