/*
 * Holds a wearable's configuration and converts it to and from fixed-layout little-endian
 * ConfigPart packets, each keyed by a type number. fromPackets decodes a list of parts into a
 * fresh instance by dispatching on part.type, then clears dirtyMask. Setters and the inner
 * classes' update and set methods OR bits into that shared dirtyMask. toPackets emits only the
 * parts whose bit is set, further gated by chip type, Flare detection and firmware version. The
 * inner classes are non-static, so their normalize and update methods write the outer flags and
 * dirtyMask directly. On the wire 0xffff or 0xff marks an unset field, which becomes -1 or 0 in
 * memory.
 */
package com.pelvador.bluetooth.le.profile.sensor;

import android.text.TextUtils;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.ByteUtils;
import com.pelvador.bluetooth.le.profile.jpod.ChipType;
import com.pelvador.bluetooth.le.profile.jpod.JPodBleProfile;
import com.pelvador.bluetooth.le.profile.jpod.JPodProfile;
import com.pelvador.bluetooth.le.profile.jpod.JPodRecord;
import com.pelvador.bluetooth.le.profile.sensor.Q60Config.ConfigPart;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class DeviceSettings {

    /**
     * Bit field sent as the first word of part 0; bit 1 mirrors UserInfo.isMale through
     * getUserInfo and UserInfo.normalize.
     */
    private int flags;
    /**
     * Bits choose which parts toPackets emits: 1 for part 0, 2 for parts 1 and 3–6, 4 for part 2,
     * 0x80 for part 7, 0x100 for parts 8–10, and 0x800 for part 11.
     */
    private int dirtyMask;

    private UserInfo userInfo = new UserInfo();

    /**
     * Kept in 0..86400 by setNapDuration and sent as a 16-bit word.
     */
    private int napDuration;

    private int backlightOffDelay;

    /**
     * Seconds of the day, or -1 for no auto-sleep window; the wire carries minutes.
     */
    private int autoSleepStart;
    private int autoSleepEnd;
    private DailyGoals dailyGoals;
    private DailyAlarm dailyAlarms[];
    private HrmCalsTable hrmCalsTable;
    /**
     * -1 means off; the wire value is this times 10.
     */
    private int uvAlert;

    /**
     * Only the low 32 bits are kept (see setRsItemsMask).
     */
    private long rsItemsMask;
    private int rsSlideDuration;

    /**
     * Low byte is the mode and high byte is the rsType, packed by setHrmEnableMode.
     */
    private int hrmEnableMode;
    private int hrmZoneAlertLow;
    private int hrmZoneAlertHigh;
    private int uvCalibBias;
    private Brightness brightness;
    private int displayDuration;
    /**
     * Fourteen entries, each clamped to 0..255 when written as one byte in part 11.
     */
    private int strideLengths[];

    /**
     * Used by toPackets as the firmware version string when the device reports none.
     */
    public String defaultName;
    /**
     * When non-null, toPackets appends a type-180 part built from its first serialized chunk,
     * whatever dirtyMask holds.
     */
    public SettingsBlock imageSet;

    public DeviceSettings() {
        dailyGoals = new DailyGoals();
        dailyAlarms = new DailyAlarm[4];
        for (int i = 0; i < dailyAlarms.length; i++) dailyAlarms[i] = new DailyAlarm();
        hrmCalsTable = new HrmCalsTable();
        brightness = new Brightness();
        strideLengths = new int[14];

        // -1 on both ends means no auto-sleep window, which toPackets writes as 0xffff.
        autoSleepStart = autoSleepEnd = -1;
        defaultName = "";

        // 0x75c sets bits 0x4, 0x8, 0x10, 0x40, 0x100, 0x200 and 0x400; bit 1 is clear, so a new
        // instance reports isMale false.
        flags = 0x75c;

        uvAlert = -1;
        backlightOffDelay = 10;
        // 16 is mode 0x10 with rsType 0.
        hrmEnableMode = 16;
        // Same value fromPackets substitutes when the wire holds 0xffff.
        displayDuration = 9;
    }

    // Newer firmware (or the listed devices) also keeps the high byte of the mode
    private int encodeHrmMode(int mode, boolean isFlare, UUID scanUuid, String fwVersion) {
        // The starting value 2 survives only for a Flare on older firmware whose low byte has both
        // 0x10 and 0x04 set; every other path overwrites it, and any non-Flare device gets 0.
        int encoded = 2;
        if(isFlare) {
            int v = mode & 0xff;
            // Example: mode 0x0301 on firmware after 1.0.1609.06P but before 2.0.1708.11P, with no
            // listed UUID, gives v=1 and encodes to 0x10; from 2.0.1708.11P on, the high byte is
            // kept and the result is 0x0310.
            if (JPodProfile.compareVersions(fwVersion, "1.0.1609.06P") > 0) {
                if (v == 1) encoded = 0x10;
                else if (v == 2) encoded = 0x14;
                else encoded = v;
                if (JPodProfile.compareVersions(fwVersion, "2.0.1708.11P") >= 0 ||
                        BleUuids.ALL_IN_ONE_UUID_1.equals(scanUuid) ||
                        BleUuids.ALL_IN_ONE_UUID_2.equals(scanUuid) ||
                        BleUuids.ALL_IN_ONE_UUID_3.equals(scanUuid) ||
                        BleUuids.ALL_IN_ONE_UUID_4.equals(scanUuid) ||
                        BleUuids.ALL_IN_ONE_UUID_5.equals(scanUuid) ||
                        BleUuids.ALL_IN_ONE_UUID_6.equals(scanUuid)
                        ) {
                    encoded |= mode & 0xff00;
                }
            }
            else if (v >= 0 && v < 3) {
                encoded = v;
            }
            else if ((v & 0x14) != 0x14) {
                encoded = 1;
            }
        }
        else {
            encoded = 0;
        }
        return encoded;
    }

    /**
     * Starts from constructor defaults and applies each non-blank part through the same setters
     * the public API uses; a later part of the same type overwrites an earlier one. A type 1 part
     * resets every alarm name to null through assign, so a type 3–6 part only keeps its name if it
     * comes after the type 1 part.
     */
    static DeviceSettings fromPackets(List<Q60Config.ConfigPart> packets) {
        DeviceSettings ds = new DeviceSettings();

        for (Q60Config.ConfigPart part : packets) {
            if(part.isBlank()) continue;

            byte buf[] = part.data;
            int i, offset;
            // Part 0 begins with the flags word, followed by five 16-bit fields at offsets 2
            // through 10.
            if (part.type == 0) {
                int sv = ByteUtils.readUnsignedShort(buf, 0);
                boolean isMale = (sv & 1) != 0;
                int age, weight, height, stride, nap;
                age = ByteUtils.readUnsignedShort(buf, 2);
                weight = ByteUtils.readUnsignedShort(buf, 4);
                height = ByteUtils.readUnsignedShort(buf, 6);
                stride = ByteUtils.readUnsignedShort(buf, 8);
                nap = ByteUtils.readUnsignedShort(buf, 10);

                // The 32-bit value at offset 12, which toPackets fills from rsItemsMask.
                long v32 = JPodRecord.readTimestamp(buf, 12);

                // The -1 sentinel is passed to setNapDuration, which turns it into 0.
                if (nap == 0xffff) nap = -1;
                // Flags are taken whole, so bit 1 already agrees with isMale before assign's
                // normalize rewrites that bit.
                ds.flags = sv;

                ds.getUserInfo().assign(isMale, stride, age / 100f, (float) weight / 10, height);
                ds.setNapDuration(nap).setRsItemsMask(v32);
            } else if (part.type == 1) {
                // Four alarm times are stored in minutes and converted to seconds; for example 450
                // becomes 27000, which is 07:30, while 0xffff becomes -1 (disabled).
                int alarms[] = new int[4];

                for (offset = 0, i = 0; i < 4; i++, offset += 2) {
                    alarms[i] = ByteUtils.readUnsignedShort(buf, offset);
                    if (alarms[i] != 0xffff) alarms[i] *= 60;
                    else alarms[i] = -1;
                }

                // Repeat bitmaps follow the times at offsets 8, 10, 12 and 14.
                int bitmaps[] = new int[4];
                for (i = 0; i < 4; i++, offset += 2) {
                    bitmaps[i] = ByteUtils.readUnsignedShort(buf, offset);
                    DailyAlarm alarm = ds.getDailyAlarm(i);
                    alarm.assign(alarms[i], bitmaps[i], null);
                }

            } else if (part.type == 2) {
                // Both reminder times arrive in minutes and 0xffff marks one as unset.
                int times[] = new int[2];
                for (offset = 0, i = 0; i < 2; i++, offset += 2) {
                    times[i] = ByteUtils.readUnsignedShort(buf, offset);
                    if (times[i] != 0xffff) times[i] *= 60;
                    else times[i] = -1;
                }

                int gols[] = new int[2];
                for (i = 0; i < 2; i++, offset += 2) {
                    gols[i] = ByteUtils.readUnsignedShort(buf, offset);
                    // The reverse of toPackets, which divides the first goal by 10 and the
                    // second by 1000.
                    if (i == 0)
                        gols[i] *= 10;
                    else
                        gols[i] *= 1000;
                }
                // Goals are applied before reminders because normalize wipes reminders whenever
                // both goals are zero; in this order, reminders survive when the new goals are
                // non-zero.
                DailyGoals dms = ds.getDailyGoals();
                dms.setGols(gols[0], gols[1]);
                dms.setReminders(times[0], times[1]);
                int stm = ByteUtils.readUnsignedShort(buf, offset);
                if (stm != 0xffff) stm *= 60;
                else stm = -1;
                offset += 2;
                int etm = ByteUtils.readUnsignedShort(buf, offset);
                if (etm != 0xffff) etm *= 60;
                else etm = -1;
                offset += 2;
                // The wire holds the alert times 10, so 30 gives 3; integer division drops any
                // remainder.
                int uvIdx = ByteUtils.readUnsignedShort(buf, offset);
                if (uvIdx != 0xffff) uvIdx /= 10;
                else uvIdx = -1;
                offset += 2;
                // Read as a signed 16-bit value; setUvCalibBias then clamps it to -15..15.
                int uvBias = ByteUtils.readShort(buf, offset);
                ds.setAutoSleepRange(stm, etm);
                ds.setUvAlert(uvIdx);
                ds.setUvCalibBias(uvBias);
            } else if (part.type == 7) {
                // The delay is carried as a 32-bit count equal to backlightOffDelay times
                // 1,000,000, so 10,000,000 gives 10; the -1 sentinel gives 0.
                long bof32 = JPodRecord.readTimestamp(buf, 0);
                if (bof32 == -1) bof32 = 0;
                ds.setBacklightOffDelay((int) (bof32 / 1000000));

                int hrm = ByteUtils.readUnsignedShort(buf, 4);
                if (hrm == 0xffff) hrm = 0;
                int mode = hrm & 0xff;
                int rsType = hrm >> 8;
                ds.setHrmEnableMode(mode, rsType);
                // 0xff in either byte means unset and becomes 0, which is also the lower clamp of
                // setHrmZoneAlert.
                int alertLow = ByteUtils.readUnsignedByte(buf, 6);
                if (alertLow == 0xff) alertLow = 0;
                int alertHigh = ByteUtils.readUnsignedByte(buf, 7);
                if (alertHigh == 0xff) alertHigh = 0;
                ds.setHrmZoneAlert(alertLow, alertHigh);

                // Brightness times are half-hour slots, so 14 becomes 25200 s (07:00), and 0xff
                // becomes 0.
                int bsTime = ByteUtils.readUnsignedByte(buf, 8);
                int beTime = ByteUtils.readUnsignedByte(buf, 9);
                int pc = ByteUtils.readUnsignedByte(buf, 10);
                int dc = ByteUtils.readUnsignedByte(buf, 11);
                if (bsTime == 0xff) bsTime = 0;
                else bsTime *= 1800;
                if (beTime == 0xff) beTime = 0;
                else beTime *= 1800;
                if (pc == 0xff) pc = 0;
                if (dc == 0xff) dc = 0;
                // Goes through update rather than assign, so the 0x80 dirty bit is set; it is
                // cleared at the end.
                ds.brightness.update(bsTime, beTime, pc, dc);

                int slideDuration = ByteUtils.readUnsignedShort(buf, 12);
                if (slideDuration == 0xffff) slideDuration = 0;
                ds.setRsSlideDuration(slideDuration);

                int displayDuration = ByteUtils.readUnsignedShort(buf, 14);
                if (displayDuration == 0xffff) displayDuration = 9;
                ds.setDisplayDuration(displayDuration);
            } else if (part.type >= 3 && part.type <= 6) {
                // Parts 3–6 carry the names of alarms 0–3 as UTF-16LE characters, read until a 0
                // or 0xffff character or the end of the buffer.
                int alarmIndex = part.type - 3;
                DailyAlarm alarm = ds.getDailyAlarm(alarmIndex);
                StringBuilder sb = new StringBuilder();
                ByteBuffer bb = ByteBuffer.wrap(part.data).order(ByteOrder.LITTLE_ENDIAN);
                while (bb.remaining() >= 2) {
                    char c = bb.getChar();
                    if (c == 0 || c == 0xffff) break;
                    sb.append(c);
                }
                alarm.name = sb.toString();
            } else if (part.type >= 8 && part.type <= 10) {
                // Parts 8–10 are rows 0–2 of the HRM table; row 0 has 5 values and the others 6,
                // cut short when the buffer holds fewer 16-bit words.
                int rowIndex = part.type - 8;
                int rowSize = rowIndex == 0 ? 5 : 6;
                int size = Math.min(rowSize, buf.length / 2);
                int values[] = new int[size];
                offset = 0;
                boolean signed = (rowIndex == 0);
                for (i = 0; i < values.length; i++, offset += 2) {
                    values[i] = signed ? ByteUtils.readUnsignedShort(buf, offset) : ByteUtils.readShort(buf, offset);
                }
                ds.hrmCalsTable.setRow(rowIndex, values);
            }
        }
        // Every setter above marked something dirty, so this clearing keeps decoded settings from
        // being sent back by toPackets until the caller changes something.
        ds.dirtyMask = 0;
        return ds;
    }

    /**
     * Builds one packet per dirty group in a fixed order (0, 1, 2, 7, 3–6, 8–10, 11, then the
     * image part). It does not clear dirtyMask, so calling it twice yields the same parts.
     */
    List<Q60Config.ConfigPart> toPackets(BleDevice targetDevice) {
        ChipType chipType = JPodBleProfile.getSocType();

        List<Q60Config.ConfigPart> packets = new ArrayList<>(12);
        boolean isFlare = BleUuids.isFlare(targetDevice.uuid);
        String fwVersion = "";
        // Version checks below use the reported firmware version; when that is empty they fall
        // back to defaultName, and to an empty string if defaultName is null.
        if (targetDevice.getDeviceInfo() != null) fwVersion = targetDevice.getDeviceInfo().getFirmwareVersion();
        final UUID scanUuid = targetDevice.uuid;
        if (TextUtils.isEmpty(fwVersion)) {
            fwVersion = defaultName != null ? defaultName : "";
        }

        if ((dirtyMask & 1) != 0) {
            ConfigPart packet = new ConfigPart(0);
            byte buf[] = packet.data;

            // Must run before flags is read, because normalize fills default age, weight and
            // height and rewrites flag bit 1 from isMale.
            userInfo.normalize();

            int sv = flags & 0xffff;
            ByteUtils.writeLittleEndian(sv, 2, buf, 0);
            // Scaled to fixed point: a weight of 70.5 is written as 7050, and a height of 172.3 is
            // written as 1723 (height times 10).
            ByteUtils.writeLittleEndian((int) (userInfo.weight * 100), 2, buf, 2);
            ByteUtils.writeLittleEndian((int) (userInfo.height * 10), 2, buf, 4);
            ByteUtils.writeLittleEndian((int) userInfo.strideLength, 2, buf, 6);
            ByteUtils.writeLittleEndian(userInfo.age, 2, buf, 8);
            ByteUtils.writeLittleEndian(napDuration, 2, buf, 10);

            // NRF chips take a plain 32-bit little-endian value; other chips take the high half
            // first, so 0x12345678 is written as bytes 34 12 78 56 instead of 78 56 34 12.
            if (chipType == ChipType.SOC_NRF) {
                ByteUtils.writeLittleEndian(rsItemsMask, 4, buf, 12);
            } else {
                ByteUtils.writeLittleEndian((int) ((rsItemsMask >>> 16) & 0xffff), 2, buf, 12);
                ByteUtils.writeLittleEndian((int) (rsItemsMask & 0xffff), 2, buf, 14);
            }

            packets.add(packet);
        }

        // Each alarm is normalized first, then its seconds are written as minutes (27000 becomes
        // 450); a disabled alarm is written as -1 in two bytes.
        if ((dirtyMask & 2) != 0) {
            ConfigPart packet = new ConfigPart(1);
            byte buf[] = packet.data;
            int offset = 0;
            for (int i = 0; i < 4; i++) {
                DailyAlarm alarm = dailyAlarms[i];
                alarm.normalize();

                int exp = dailyAlarms[i].expired;
                if (exp >= 0) exp /= 60;
                else exp = -1;
                ByteUtils.writeLittleEndian(exp, 2, buf, offset);
                offset += 2;
            }
            for (int i = 0; i < 4; i++) {
                ByteUtils.writeLittleEndian(dailyAlarms[i].repeat, 2, buf, offset);
                offset += 2;
            }

            packets.add(packet);
        }

        if ((dirtyMask & 4) != 0) {
            ConfigPart packet = new ConfigPart(2);
            byte buf[] = packet.data;

            // Normalizing first makes reminders -1 when both goals are zero and wraps each
            // reminder into one day.
            dailyGoals.normalize();
            int offset = 0;
            int value;
            for (int i = 0; i < 2; i++) {
                value = dailyGoals.reminders[i];
                if (value >= 0) ByteUtils.writeLittleEndian(value / 60, 2, buf, offset);
                else ByteUtils.writeLittleEndian(-1, 2, buf, offset);
                offset += 2;
            }
            for (int i = 0; i < 2; i++) {
                // Goals are divided by 10 and by 1000 with truncation, so 12345 goes out as 1234
                // and reads back as 12340.
                if (i == 0) value = dailyGoals.gols[i] / 10;
                else value = dailyGoals.gols[i] / 1000;
                ByteUtils.writeLittleEndian(value, 2, buf, offset);
                offset += 2;
            }


            // Out-of-day or unset times are written as -1; otherwise whole minutes, so 79200 s
            // becomes 1320.
            if (autoSleepStart >= 0 && autoSleepStart < 86400)
                value = autoSleepStart / 60;
            else
                value = -1;
            ByteUtils.writeLittleEndian(value, 2, buf, offset);
            offset += 2;

            if (autoSleepEnd >= 0 && autoSleepEnd < 86400)
                value = autoSleepEnd / 60;
            else
                value = -1;
            ByteUtils.writeLittleEndian(value, 2, buf, offset);
            offset += 2;

            if (uvAlert >= 0)
                value = uvAlert * 10;
            else
                value = -1;
            ByteUtils.writeLittleEndian(value, 2, buf, offset);
            offset += 2;
            ByteUtils.writeLittleEndian(uvCalibBias, 2, buf, offset);

            packets.add(packet);
        }

        if ((dirtyMask & 0x80) != 0) {
            ConfigPart packet = new ConfigPart(7);
            byte buf[] = packet.data;

            // At most 30 × 1,000,000, which fits in an int before it is widened to long.
            long bof32 = backlightOffDelay * 1000000;

            // Same word-order split by chip type as rsItemsMask in part 0.
            if (chipType == ChipType.SOC_NRF) {
                ByteUtils.writeLittleEndian(bof32, 4, buf, 0);
            } else {
                int value;
                value = (int) (bof32 >>> 16) & 0xffff;
                ByteUtils.writeLittleEndian(value, 2, buf, 0);
                value = (int) (bof32 & 0xffff);
                ByteUtils.writeLittleEndian(value, 2, buf, 2);
            }

            int mode = encodeHrmMode(hrmEnableMode, isFlare, scanUuid, fwVersion);

            ByteUtils.writeLittleEndian(mode, 2, buf, 4);
            // High alert in the upper byte and low alert in the lower byte; both are within 0..5
            // through setHrmZoneAlert.
            ByteUtils.writeLittleEndian((hrmZoneAlertHigh << 8) | (hrmZoneAlertLow & 0xff), 2, buf, 6);

            brightness.normalize();
            // Seconds become half-hour slots with truncation, so 25200 gives 14 and so does 25300.
            int bsTime = brightness.startTime / 1800;
            int beTime = brightness.endTime / 1800;
            int pc = brightness.contrastPeriod;
            int dc = brightness.contrastDefault;
            ByteUtils.writeLittleEndian(bsTime, 1, buf, 8);
            ByteUtils.writeLittleEndian(beTime, 1, buf, 9);
            ByteUtils.writeLittleEndian(pc, 1, buf, 10);
            ByteUtils.writeLittleEndian(dc, 1, buf, 11);

            ByteUtils.writeLittleEndian(rsSlideDuration, 2, buf, 12);
            ByteUtils.writeLittleEndian(displayDuration & 0xffff, 2, buf, 14);

            packets.add(packet);
        }

        // Emitted for the same dirty bit as part 1; an alarm with a null name still gets its part,
        // with the buffer left as ConfigPart allocated it.
        if ((dirtyMask & 2) != 0) {
            for (int i = 0; i < 4; i++) {
                ConfigPart packet = new ConfigPart(3 + i);
                byte buf[] = packet.data;
                if (dailyAlarms[i].name != null) {
                    // At most 8 characters, so 16 bytes of UTF-16LE.
                    int len = Math.min(dailyAlarms[i].name.length(), 8);

                    ByteBuffer bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
                    for (int j = 0; j < len; j++)
                        bb.putChar(dailyAlarms[i].name.charAt(j));
                }
                packets.add(packet);
            }
        }

        // The HRM table is sent only to a Flare whose firmware is newer than 1.0.1604.11P, even
        // when bit 0x100 is set.
        final boolean hasHrms = isFlare && JPodProfile.compareVersions(fwVersion, "1.0.1604.11P") > 0;
        if (hasHrms) {
            if ((dirtyMask & 0x100) != 0) {
                for (int i = 0; i < 3; i++) {
                    ConfigPart packet = new ConfigPart(8 + i);
                    byte buf[] = packet.data;
                    int offset = 0;
                    for (int j = 0; j < hrmCalsTable.values[i].length; j++) {
                        ByteUtils.writeLittleEndian(hrmCalsTable.values[i][j], 2, buf, offset);
                        offset += 2;
                    }
                    packets.add(packet);
                }
            }
        }

        if (JPodProfile.compareVersions(fwVersion, "1.0.1608.18P") >= 0) {
            if ((dirtyMask & 0x800) != 0) {
                ConfigPart packet = new ConfigPart(11);
                byte buf[] = packet.data;
                int offset = 0;

                // Each value is clamped to a single byte, so 300 is sent as 255 and -5 as 0.
                for (int i = 0; i < 14; i++) {
                    int value = strideLengths[i];
                    if (value < 0) value = 0;
                    if (value > 255) value = 255;
                    ByteUtils.writeLittleEndian(value, 1, buf, offset++);
                }
                packets.add(packet);
            }
        }


        if (imageSet != null) {
            byte[][] chunks = imageSet.serialize();
            // The part is created with type -1 and then retagged as 180; only the first chunk is
            // sent.
            ConfigPart packet = new ConfigPart(-1, chunks[0], 0);
            packet.type = 180;
            packet.cmdId = 180;
            // Packs values[0] into bits 8–15 and values[1] from bit 16 upward.
            packet.cmdOptions = (imageSet.values[0] << 8) | (imageSet.values[1] << 16);
            packets.add(packet);
        }

        return packets;
    }

    /**
     * Returns 1 when flag bit 0x2 is set, otherwise 0.
     */
    public int getFlag2() {
        return (flags & 2) != 0 ? 1 : 0;
    }

    /**
     * Refreshes isMale from flag bit 1 before handing out the shared instance, so the flags word
     * wins over a stale field.
     */
    public UserInfo getUserInfo() {
        userInfo.isMale = (flags & 1) != 0;
        return userInfo;
    }

    /**
     * The user's body data; normalize also writes the outer flags bit 1.
     */
    public class UserInfo {
        public boolean isMale;
        public int age;
        public float weight;
        public float height;
        public float strideLength = 60;

        UserInfo() {
        }

        /**
         * Sets no dirty bit, so fromPackets can use it without marking part 0; update is the
         * public path and sets bit 1.
         */
        void assign(boolean isMale, int age, float weight, float height, float strideLength) {
            this.isMale = isMale;
            this.age = age;
            this.weight = weight;
            this.height = height;
            this.strideLength = strideLength;
            normalize();
        }

        public void update(boolean isMale, int age, float weight, float height, float strideLength) {
            dirtyMask |= 1;
            assign(isMale, age, weight, height, strideLength);
        }

        /**
         * Replaces non-positive values with defaults and derives a missing stride from height; for
         * example, a male of height 170 gets (int)(170 × 0.415) = 70.
         */
        public void normalize() {
            if (age <= 0) age = 25;
            if (weight <= 0) weight = 50;
            if (height <= 0) height = 170;
            if (strideLength < 0) strideLength = 0;
            if (strideLength == 0) {
                strideLength = height == 0 ?
                        60 : (int) (height * (isMale ? 0.415 : 0.413));
            }
            if (isMale)
                flags |= 1;
            else
                flags &= ~1;
        }

        @Override
        public String toString() {
            return "{isMale=" + isMale + ", age=" + age +
                    ", weight=" + weight + ", height=" + height +
                    ", strideLength=" + strideLength + "}";
        }
    }

    /**
     * Returns the live table, so setValues on it marks bit 0x100 dirty.
     */
    public HrmCalsTable getHrmCalsTable() {
        return hrmCalsTable;
    }

    public DailyGoals getDailyGoals() {
        return dailyGoals;
    }

    public int getFlag80() {
        return (flags & 0x80) != 0 ? 1 : 0;
    }

    public Brightness getBrightness() {
        return brightness;
    }

    /**
     * Returns null for any index outside 0..3.
     */
    public DailyAlarm getDailyAlarm(int index) {
        if (index >= 0 && index < dailyAlarms.length)
            return dailyAlarms[index];
        return null;
    }

    /**
     * Negatives become 0; values above 86400 are ignored, leaving both the field and dirtyMask
     * untouched.
     */
    public DeviceSettings setNapDuration(int duration) {
        if (duration < 0) duration = 0;
        if (duration >= 0 && duration <= 86400) {
            dirtyMask |= 1;
            napDuration = duration;
        }
        return this;
    }

    /**
     * Masks to 32 bits so that a negative int widened to long, such as -1, is stored as
     * 0xffffffff.
     */
    public DeviceSettings setRsItemsMask(long v32) {
        dirtyMask |= 1;
        rsItemsMask = v32 & 0xffffffffL;
        return this;
    }

    /**
     * Like the other flag setters, this marks part 0 dirty, because flags travel in its first
     * word.
     */
    public DeviceSettings setFlag800(boolean on) {
        dirtyMask |= 1;
        if (on) flags |= 0x800;
        else flags &= ~0x800;
        return this;
    }

    /**
     * Clamps to -15..15, so 20 is stored as 15.
     */
    public DeviceSettings setUvCalibBias(int bias) {
        dirtyMask |= 4;
        if (bias > 15) bias = 15;
        else if (bias < -15) bias = -15;
        uvCalibBias = bias;
        return this;
    }

    /**
     * Any time outside one day becomes -1 (unset).
     */
    public DeviceSettings setAutoSleepRange(int start, int end) {
        dirtyMask |= 4;
        if (start < 0 || start >= 86400) start = -1;
        if (end < 0 || end >= 86400) end = -1;
        autoSleepStart = start;
        autoSleepEnd = end;
        return this;
    }

    public DeviceSettings setFlag10(boolean on) {
        dirtyMask |= 1;

        if (on) flags |= 0x10;
        else flags &= ~0x10;
        return this;
    }

    /**
     * Zero or negative turns the alert off (-1).
     */
    public DeviceSettings setUvAlert(int value) {
        dirtyMask |= 4;
        if (value <= 0) value = -1;
        uvAlert = value;
        return this;
    }

    /**
     * Only the value 1 sets bit 0x4; any other value clears it.
     */
    public DeviceSettings setFlag4(int value) {
        dirtyMask |= 1;

        if (value == 1)
            flags |= 4;
        else
            flags &= ~4;
        return this;
    }

    public DeviceSettings setFlag2000(boolean on) {
        if (on) flags |= 0x2000;
        else flags &= ~0x2000;
        dirtyMask |= 1;
        return this;
    }

    /**
     * Clamped to 0..30, so 45 is stored as 30.
     */
    public DeviceSettings setBacklightOffDelay(int delay) {
        dirtyMask |= 0x80;
        if (delay < 0) delay = 0;
        else if (delay > 30) delay = 30;
        backlightOffDelay = delay;
        return this;
    }

    public DeviceSettings setFlag200(boolean on) {
        dirtyMask |= 1;

        if (on) flags |= 0x200;
        else flags &= ~0x200;
        return this;
    }

    public DeviceSettings setFlag8(boolean on) {
        dirtyMask |= 1;

        if (on) flags |= 8;
        else flags &= ~8;
        return this;
    }

    public DeviceSettings setFlag80(int value) {
        dirtyMask |= 1;
        if (value == 0) flags &= ~0x80;
        else flags |= 0x80;
        return this;
    }

    /**
     * No range check here; toPackets keeps only the low 16 bits.
     */
    public DeviceSettings setDisplayDuration(int value) {
        displayDuration = value;
        dirtyMask |= 0x80;
        return this;
    }

    /**
     * Positive values keep their low 16 bits, so 0x12345 becomes 0x2345; zero or negative becomes
     * 0.
     */
    public DeviceSettings setRsSlideDuration(int value) {
        dirtyMask |= 0x80;
        if (value > 0) value &= 0xffff;
        else value = 0;
        rsSlideDuration = value;
        return this;
    }

    /**
     * Values other than 0 or 1 change nothing and do not mark part 0 dirty.
     */
    public DeviceSettings setFlag400(int value) {
        switch (value) {
            case 0:
                flags &= ~0x400;
                break;
            case 1:
                flags |= 0x400;
                break;
            default:
                return this;
        }
        dirtyMask |= 1;
        return this;
    }

    public DeviceSettings setFlag4000(boolean on) {
        if (on) flags |= 0x4000;
        else flags &= ~0x4000;
        dirtyMask |= 1;
        return this;
    }

    /**
     * For example, mode 1 with rsType 3 is stored as 0x0301; encodeHrmMode decides later how much
     * of this reaches the wire.
     */
    public DeviceSettings setHrmEnableMode(int mode, int rsType) {
        hrmEnableMode = (mode & 0xff) | ((rsType << 8) & 0xff00);
        dirtyMask |= 0x80;
        return this;
    }

    /**
     * Each alert is clamped to 0..5, and anything below 1 becomes 0.
     */
    public DeviceSettings setHrmZoneAlert(int alertLow, int alertHigh) {
        if (alertLow < 1) alertLow = 0;
        else if (alertLow > 5) alertLow = 5;
        if (alertHigh < 1) alertHigh = 0;
        else if (alertHigh > 5) alertHigh = 5;

        dirtyMask |= 0x80;
        hrmZoneAlertLow = alertLow;
        hrmZoneAlertHigh = alertHigh;
        return this;
    }

    public DeviceSettings setFlag2(int value) {
        dirtyMask |= 1;
        if (value == 0) flags &= ~2;
        else flags |= 2;
        return this;
    }

    public DeviceSettings setFlag1000(boolean on) {
        dirtyMask |= 1;

        if (!on) flags |= 0x1000;
        else flags &= ~0x1000;
        return this;
    }

    /**
     * Copies up to 14 values and zero-fills the rest, so a 10-element input leaves entries 10–13
     * at 0.
     */
    public DeviceSettings setStrideLengths(int[] strideLengths) {
        int i = 0;
        for (; i < strideLengths.length && i < 14; i++)
            this.strideLengths[i] = strideLengths[i];
        if (i < 14)
            Arrays.fill(this.strideLengths, i, 14, 0);
        dirtyMask |= 0x800;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{mFlags=0x").append(Integer.toHexString(flags))
                .append(", mDirty=").append(dirtyMask)
                .append(", mUserInfo=").append(userInfo)
                .append(", mNapDuration=").append(napDuration)
                .append(", mAutoSleepStart=").append(autoSleepStart)
                .append(", mAutoSleepEnd=").append(autoSleepEnd)
                .append(", mDailyGoals=").append(dailyGoals)
                .append(", mRSItemsMask=").append(rsItemsMask)
                .append(", mRSSlideDuration=").append(rsSlideDuration)
                .append(", mUVAlert=").append(uvAlert)
                .append(", mUVCalibBias=").append(uvCalibBias)
                .append(", mBacklightOffDelay=").append(backlightOffDelay)
                .append(", mDailyAlarms=[");
        // The separator test assumes the array's fixed length of four.
        for (int i = 0; i < dailyAlarms.length; i++) {
            sb.append(dailyAlarms[i]);
            if (i != 3) sb.append(',');
        }
        sb.append("]")
                .append(", mHrmEnableMode=0x").append(Integer.toHexString(hrmEnableMode))
                .append(", mHrmZoneAlert=").append(String.format("(%d,%d)", hrmZoneAlertLow, hrmZoneAlertHigh))
                .append(", mHrmCalsTable=").append(hrmCalsTable)
                .append(", mBrightness=").append(brightness)
                .append(", mStrideLength=").append(Arrays.toString(strideLengths))
                .append('}');
        return sb.toString();
    }

    /**
     * Start and end are seconds of the day, and the two contrast values are percentages.
     */
    public class Brightness {

        public int startTime;
        public int endTime;
        public int contrastPeriod;
        public int contrastDefault;

        Brightness() {
            assign(0, 0, 0, 0);
        }

        void assign(int startTime, int endTime, int contrastPeriod, int contrastDefault) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.contrastPeriod = contrastPeriod;
            this.contrastDefault = contrastDefault;
            normalize();
        }

        /**
         * Times above 86400 wrap, so 90000 becomes 3600; start and end are then swapped when
         * needed so that start is never after end, and contrasts are clamped to 0..100.
         */
        public void normalize() {
            if (startTime < 0) startTime = 0;
            else if (startTime > 86400) startTime %= 86400;
            if (endTime < 0) endTime = 0;
            else if (endTime > 86400) endTime %= 86400;
            if (startTime > endTime) {
                int tmp = startTime;
                startTime = endTime;
                endTime = tmp;
            }

            if (contrastPeriod < 0) contrastPeriod = 0;
            else if (contrastPeriod > 100) contrastPeriod = 100;

            if (contrastDefault < 0) contrastDefault = 0;
            else if (contrastDefault > 100) contrastDefault = 100;
        }

        /**
         * The public path; it marks part 7 dirty, whereas assign marks nothing.
         */
        public void update(int startTime, int endTime, int contrastPeriod, int contrastDefault) {
            dirtyMask |= 0x80;
            assign(startTime, endTime, contrastPeriod, contrastDefault);
        }

        @Override
        public String toString() {
            return "{startTime=" + startTime + ", endTime=" + endTime +
                    ", contrastPeriod=" + contrastPeriod +
                    ", contrastDefault=" + contrastDefault + "}";
        }
    } // Brightness

    /**
     * gols[0] travels as a tenth and gols[1] as a thousandth of the stored value; reminders are
     * seconds of the day, or -1.
     */
    public class DailyGoals {
        public int gols[];
        public int reminders[];

        DailyGoals() {
            gols = new int[2];
            reminders = new int[2];
            assign(0, 0, -1, -1);
        }

        void assign(int gol1, int gol2, int reminder1, int reminder2) {
            gols[0] = gol1;
            gols[1] = gol2;
            reminders[0] = reminder1;
            reminders[1] = reminder2;
            normalize();
        }

        /**
         * Negative goals become 0; with both goals at zero, both reminders are cleared, and
         * otherwise each reminder wraps into one day or stays -1.
         */
        public void normalize() {
            for (int i = 0; i < 2; i++) {
                if (gols[i] < 0) gols[i] = 0;
            }
            if (gols[0] == 0 && gols[1] == 0) {
                reminders[0] = reminders[1] = -1;
            } else {
                for (int i = 0; i < 2; i++) {
                    if (reminders[i] < 0) reminders[i] = -1;
                    else reminders[i] = reminders[i] % 86400;
                }
            }
        }

        public void setReminders(int reminder1, int reminder2) {
            dirtyMask |= 4;
            reminders[0] = reminder1;
            reminders[1] = reminder2;
            normalize();
        }

        public void setGols(int gol1, int gol2) {
            dirtyMask |= 4;
            gols[0] = gol1;
            gols[1] = gol2;
            normalize();
        }

        @Override
        public String toString() {
            return "{gols=[" + gols[0] + "," + gols[1] + "] , " +
                    "reminders=[" + reminders[0] + "," + reminders[1] + "]}";
        }
    }

    /**
     * Three rows of 5, 6 and 6 values, sent as parts 8–10.
     */
    public class HrmCalsTable {
        final int values[][];

        HrmCalsTable() {
            values = new int[3][];
            values[0] = new int[5];
            values[1] = new int[6];
            values[2] = new int[6];
        }

        /**
         * A bad row index or null input is ignored without marking bit 0x100; longer input is
         * truncated and shorter input is zero-padded to the row size.
         */
        void setRow(int row, int[] values) {
            if (row >= 0 && row < this.values.length && values != null) {
                dirtyMask |= 0x100;
                int size = row == 0 ? 5 : 6;
                int min = Math.min(values.length, size);
                System.arraycopy(values, 0, this.values[row], 0, min);
                if (min != size)
                    Arrays.fill(this.values[row], min, size, 0);
            }
        }

        public void setValues(int[] values1, int[] values2, int[] values3) {
            setRow(0, values1);
            setRow(1, values2);
            setRow(2, values3);
        }

        @Override
        public String toString() {
            return String.format("{mValues=%s}", Arrays.deepToString(values));
        }
    }

    /**
     * expired is the alarm time in seconds of the day, or -1 when disabled; repeat is a bitmask.
     */
    public class DailyAlarm {
        public String name;
        public int expired;
        public int repeat;

        DailyAlarm() {
            assign(-1, 0, null);
        }

        void assign(int expired, int repeat, String name) {
            this.expired = expired;
            this.repeat = repeat;
            this.name = name;
            normalize();
        }

        public void update(int expired, int repeat, String name) {
            dirtyMask |= 2;
            assign(expired, repeat, name);
        }

        /**
         * Disabling an alarm clears its repeat mask; a time of 86400 or more wraps (90000 becomes
         * 3600) and keeps only the low 7 repeat bits. Names are cut to the 8 characters the wire
         * holds.
         */
        public void normalize() {
            if (expired < 0) {
                expired = -1;
                repeat = 0;
            } else if (expired >= 86400) {
                expired %= 86400;
                repeat &= 0x7f;
            }

            if (name != null && name.length() > 8) {
                name = name.substring(0, 8);
            }
        }

        @Override
        public String toString() {
            return "{name=" + name + ", expired=" + expired +
                    ", repeat=0x" + Integer.toHexString(repeat) + "}";
        }
    }
}
