/*
 * Uploads firmware one Packet at a time by stepping through the stages set in the packet's mode
 * bits. Stages 1 and 8 send the packet offset, stage 2 sends its start address, and stage 4 writes
 * 16-byte blocks. start picks the first stage. Each request stores the stage in groupMask and the
 * target in address, then arms a timeout. The device callbacks onAck, onNack and onVerify feed
 * onResult, which picks the next stage or finishes. Listener calls are posted to the handler. The
 * static builders split a FirmwareImage.Section into packets at 4096-byte boundaries, with the
 * 16-byte header of a firmware section as the last packet.
 */
package com.pelvador.bluetooth.le.profile.jpod.firmware;

import android.os.Handler;

import app.util.CommonUtils;
import app.util.Span;

import com.pelvador.bluetooth.le.profile.jpod.JPodBleProfile;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

class FirmwareTransfer {
    /**
     * Runs when no response arrives within retryDelay and resends the current stage through
     * dispatch. Progress is measured by address: a changed address resets retries to 1. Three
     * timeouts in a row at one address give two resends, then the packet ends with status 203.
     */
    private final Runnable retryTask = new Runnable() {
        public void run() {
            if (FirmwareTransfer.this.image.address == lastAddress) {
                if (++retries < 3) {} else {
                    onResult(-1l, 203);
                    return;
                }
            } else {
                lastAddress = FirmwareTransfer.this.image.address;
                retries = 1;
            }
            dispatch();
        }
    };
    private JPodBleProfile device;
    private Handler handler;
    private Listener listener;
    Packet image; // currently active upload image
    private int lastAddress;
    private int retries;
    /**
     * Timeout in milliseconds; a value of 0 or less is replaced by 12000 on start or the next
     * scheduled timeout.
     */
    int retryDelay;

    public FirmwareTransfer(JPodBleProfile device, Handler handler, Listener listener) {
        this.device = device;
        this.handler = handler == null ? new Handler() : handler;
        this.listener = listener;
    }

    /**
     * Repeats the request for the stage in groupMask. Stage 4 resends the current block rather
     * than restarting, and stage 0 finishes.
     */
    private void dispatch() {
        switch (image.groupMask) {
            case 1: {
                requestRead(true);
                break;
            }
            case 2:{
                requestVerify();
                break;
            }
            case 4:{
                sendBlock(image.blockIndex);
                break;
            }
            case 8:{
                requestRead(false);
                break;
            }
            case 0: {
                finish((image.mode & 4) != 0);
                break;
            }
        }
    }

    /**
     * One display character per single mode bit, with a fallback character for any other value;
     * used only by Packet.toString.
     */
    private static char modeToChar(int mode) {
        switch (mode) {
            case 1: {
                return 67;
            }
            case 2: {
                return 69;
            }
            case 4: {
                return 87;
            }
            case 8: {
                return 86;
            }
            default: {
                return 45;
            }
        }
    }

    private void resetRetry() {
        handler.removeCallbacks(retryTask);
        retries = 0;
        lastAddress = -1;
    }

    /**
     * Rejects a negative start or length, and any region past the end. With length 100, start 90
     * and length 20, only 10 bytes remain, so it throws.
     */
    private static void checkRange(int length, int regionStart, int regionLength) {
        boolean result = true;
        if ((regionStart | regionLength) < 0) {
            result = false;
        }

        if (regionStart > length || (length - regionStart) < regionLength) {
            result = false;
        }
        if (!result) {
            throw new ArrayIndexOutOfBoundsException("length=" + length + "; regionStart=" + regionStart + "; regionLength=" + regionLength);
        }
    }

    /**
     * Stages 1 and 8 send getOffset, which the section builder can set to the start of the
     * enclosing page rather than range.start.
     */
    private void requestRead(boolean initial) {
        image.groupMask = initial ? 1 : 8;
        image.address = image.getOffset();
        device.sendTimeSync(image.getOffset());
        scheduleTimeout();
    }

    private void requestVerify() {
        image.groupMask = 2;
        image.address = image.range.start;
        device.sendAddressMasked(image.range.start);
        scheduleTimeout();
    }

    /**
     * blockCount is worked out once per start as the length divided by 16, rounded up, so 4080
     * bytes give 255 blocks and 4081 give 256. data must be non-null; buildPacketList forces mode
     * 2 on packets without data, so they stop before this stage.
     */
    private void sendBlock(int index) {
        if (image.blockCount == 0) {
            image.blockCount = image.range.length / 16;
            if ((image.range.length % 16) != 0) {
                image.blockCount++;
            }
        }
        if (index >= image.blockCount) {
            return;
        }
        byte[] block = new byte[16];
        image.blockIndex = index;
        int offset = index * 16;
        int remaining = image.data.length - offset;
        int address = image.range.start + offset;
        if (remaining >= 16) {
            System.arraycopy(image.data, offset, block, 0, 16);
        } else {
            Arrays.fill(block, (byte) -1);
            System.arraycopy(image.data, offset, block, 0, remaining);
        }
        image.groupMask = 4;
        image.address = address;
        device.sendData(address, block);
        scheduleTimeout();
    }

    private void notifyStart() {
        if (listener != null) {
            final Packet packet = image;
            handler.post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onStart(packet);
                    }
                }
            });
        }
    }

    /**
     * image is cleared before the post, so the transfer is idle when onComplete runs and can be
     * started again from the callback.
     */
    private void finish(boolean success) {
        final Packet packet = image;
        image.success = success;
        image = null;
        if (this.listener != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onComplete(packet);
                    }
                }
            });
        }
    }

    private void notifyError(long result, int status) {
        if (this.listener != null) {
            // The stage is captured now, because later steps of onResult change or clear image.
            final int group = image.groupMask;
            final Packet packet = image;
            this.handler.post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onError(packet, group, result, status);
                    }
                }
            });
        }
    }

    /**
     * Every result, including successful ones, is first reported through notifyError, and any
     * pending timeout is cancelled. A non-zero status ends the packet, and success is false only
     * in stage 1. With status 0 the current stage picks what follows.
     */
    private void onResult(long result, int status) {
        resetRetry();
        notifyError(result, status);
        boolean success = true;
        if (status != 0) {
            if (image.groupMask == 1) {
                success = false;
            } else {
                success = true;
            }
            finish(success);
        } else {
            int mode = image.mode;
            switch (image.groupMask) {
                case 1: {
                    // Result 1 comes only from onVerify on a CRC match and ends the packet
                    // unsuccessfully here. Any other result moves on to stage 2.
                    if (result == 1) {
                        finish(false);
                        return;
                    } else {
                        requestVerify();
                        return;
                    }
                }
                case 2: {
                    // A packet whose mode is exactly 2 ends after this stage. Any other packet
                    // goes straight on to block 0.
                    if (mode == 2) {
                        finish(false);
                        return;
                    } else {
                        sendBlock(0);
                        return;
                    }
                }
                case 4: {
                    int index = image.blockIndex + 1;
                    if (index < image.blockCount) {
                        sendBlock(index);
                        return;
                    } else if ((mode & 8) != 0) {
                        requestRead(false);
                        return;
                    } else {
                        finish(true);
                        return;
                    }
                }
                case 8: {
                    // When the result is not a CRC match, the packet restarts without stage 1, at
                    // most until its retries reach 3. After that status 312 is reported. Both a
                    // match and an exhausted retry count then finish with success.
                    if (result != 1) {
                        Packet packet = image;
                        packet.retries++;
                        if (image.retries < 3) {
                            image.mode &= -2;
                            start(image);
                            return;
                        }
                        notifyError(result, 312);
                    }
                    finish(true);
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    /**
     * Covers data from regionStart to the end of the array.
     */
    static List<Packet> buildPackets(int startAddress, byte[] data, int regionStart, int mode) {
        return buildPacketList(startAddress, data, regionStart, data.length - regionStart, mode);
    }

    /**
     * Splits a region, placed at bankStart + regionStart, into packets whose chunks end on
     * 4096-byte boundaries. For bankStart 0x10000 and regionStart 16, the first packet is 4080
     * bytes at 0x10010 and the following packets are 4096 bytes. Without a buffer, packets carry
     * no data and get mode 2.
     */
    static List<Packet> buildPacketList(int bankStart, byte[] buffer, int regionStart, int regionLength, int mode) {
        int chunkSize;
        if (buffer != null) {
            checkRange(buffer.length, regionStart, regionLength);
        } else {
            mode = 2;
        }
        int bankOffset = regionStart + bankStart;
        boolean firstSeg = (bankStart & 4095) == 0 ? true : false;
        int segmentRemainder = ((bankOffset & -4096) + 4096) - bankOffset;
        if (bankStart == 0 && regionStart == 16 && segmentRemainder >= 4096) {
            chunkSize = 4080;
        } else {
            chunkSize = segmentRemainder;
        }
        List<Packet> packets = new ArrayList();
        int endOffset = bankOffset + regionLength;
        while (bankOffset < endOffset) {
            int curChunk = Math.min(endOffset - bankOffset, chunkSize);
            byte[] chunkData = buffer != null ? Arrays.copyOfRange(buffer, regionStart, regionStart + curChunk) : null;
            packets.add(new Packet(mode, new Span(bankOffset, curChunk), chunkData));
            regionStart += curChunk;
            bankOffset += curChunk;
            chunkSize = 4096;
        }
        // When bankStart is not 4096-aligned, the first packet's mode is replaced with 4 alone.
        if (!(firstSeg || packets.size() <= 0)) {
            packets.get(0).mode = 4;
        }
        return packets;
    }

    /**
     * Firmware sections are type 0 with fwType 256 or above 512. Their first 16 bytes are held
     * back, and mode is forced to 6 (stages 2 and 4), or 14 when stage 8 was requested. An
     * unreadable file gives an empty list.
     */
    static List<Packet> buildSectionPackets(FirmwareImage.Section section, int mode) {
        int regionStart;
        List<Packet> packets;
        boolean isFirmwareSection = section.type == 0 && (section.fwType == 256 || section.fwType > 512);
        boolean verifyEnabled = (mode & 8) != 0;
        if (isFirmwareSection) {
            if (verifyEnabled) {
                mode = 14;
            } else {
                mode = 6;
            }
            regionStart = 16;
        } else {
            regionStart = 0;
        }
        byte[] fileData = null;
        if (section.file != null) {
            fileData = readFile(section.file);
            if (fileData == null) {
                return new ArrayList();
            }
            packets = buildPackets(section.range.start, fileData, regionStart, mode);
        } else {
            packets = buildPacketList(section.range.start, null, 0, section.range.length, mode);
        }
        if (isFirmwareSection && fileData != null) {
            if (fileData.length > 16) {
                byte[] scratch = Arrays.copyOf(fileData, 16);
                int headerMode = verifyEnabled ? 12 : 4;
                // The header packet is added last, so the first 16 bytes are written after the
                // rest of the section.
                Packet headerPkt = new Packet(headerMode, new Span(section.range.start, 16), scratch);
                packets.add(headerPkt);
                // Rebuilds the packets from offset 0 with the header bytes set to 0xFF. Each body
                // packet takes the CRC and start of the matching rebuilt packet, which covers the
                // whole 4096-byte page. For an 8208-byte file at 0x10000, the body packets at
                // 0x10010, 0x11000 and 0x12000 get the CRCs of the pages at 0x10000, 0x11000 and
                // 0x12000.
                if (verifyEnabled) {
                    Arrays.fill(fileData, 0, 16, (byte) -1);
                    List<Packet> dataPkts = buildPackets(section.range.start, fileData, 0, mode);
                    if (packets.size() < dataPkts.size()) {
                        return packets;
                    }
                    for (int i = 0; i < dataPkts.size(); i += 1) {
                        Packet dataPkt = dataPkts.get(i);
                        Packet headerFix = packets.get(i);
                        headerFix.crc = dataPkt.getCrc();
                        headerFix.cachedOffset = dataPkt.range.start;
                    }

                    // The header packet checks the first page with the real header restored, so
                    // that page's cached CRC is cleared and worked out again.
                    Packet first = dataPkts.get(0);
                    System.arraycopy(scratch, 0, fileData, 0, 16);
                    System.arraycopy(scratch, 0, first.data, 0, 16);
                    first.crc = -1l;
                    headerPkt.crc = first.getCrc();
                    headerPkt.cachedOffset = first.range.start;
                }
            }
        }
        return packets;
    }

    /**
     * Returns null on any I/O failure. Reads repeatedly until the whole buffer is filled.
     */
    private static byte[] readFile(File file) {
        // The buffer size is taken from file.length cast to int, and an empty file gives a
        // zero-length array.
        byte[] data = null;
        FileInputStream stream = null;
        try {
            stream  = new FileInputStream(file);
            byte[] buffer = new byte[((int) file.length())];
            int total = 0;
            while (total < buffer.length) {
                int n = stream.read(buffer, total, buffer.length - total);
                if (n < 0) {
                    return null;
                }
                total += n;
            }
            data = buffer;
            return data;
        } catch (Exception e) {
        } finally {
            CommonUtils.closeQuietly(stream);
        }
        return data;
    }

    private void scheduleTimeout() {
        if (retryDelay <= 0) {
            retryDelay = 12000;
        }
        // Replaces any pending timeout, so at most one retryTask is queued.
        handler.removeCallbacks(retryTask);
        handler.postDelayed(retryTask, (long) retryDelay);
    }

    /**
     * removeCallbacksAndMessages(null) clears everything queued on the handler, including listener
     * posts not yet delivered.
     */
    public void reset() {
        image = null;
        retries = 0;
        lastAddress = -1;
        handler.removeCallbacksAndMessages(null);
    }

    public void onNack(int cmd, int status) {
        onResult(4096, status);
    }

    /**
     * Result 1 only when status is 0 and the CRC equals the packet's expected CRC, which stages 1
     * and 8 use as a match.
     */
    public void onVerify(int len, long crc, int status) {
        boolean result;
        if (status == 0 && crc == image.getCrc()) {
            result = true;
        } else {
            result = false;
        }
        onResult(result ? 1 : 0, status);
    }

    public void onAck(int type, int status) {
        onResult(16, status);
    }

    /**
     * reset(false) keeps retries and verified, so a restart from stage 8 still counts towards the
     * limit of 3. The first stage is the lowest set mode bit: mode 14 starts at stage 2. Mode 0
     * finishes at once without success. A lowest bit of 16 to 128 returns false after image is set
     * and onStart is posted.
     */
    public boolean start(Packet packet) {
        if (retryDelay <= 0) {
            retryDelay = 12000;
        }
        packet.reset(false);
        image = packet;
        notifyStart();
        switch (image.lowestModeBit()) {
            case 1: {
                requestRead(true);
                break;
            }
            case 2:
                requestVerify();
                break;
            case 4:
                sendBlock(0);
                break;
            case 8:
                requestRead(false);
                break;
            case 0: {
                boolean success;
                if ((packet.mode & 4) != 0) {
                    success = true;
                } else {
                    success = false;
                }
                finish(success);
                break;
            }
            default: {
                return false;
            }
        }
        return true;
    }

    public interface Listener {
        void onError(Packet packet, int group, long result, int status);

        void onComplete(Packet packet);

        void onStart(Packet packet);
    }

    public static class Packet {
        public final Span range;
        public final byte[] data;
        public boolean success;
        public int mode;
        /**
         * Target of the last request; retryTask compares it between timeouts to detect progress.
         */
        private int address = -1;
        /**
         * -1 means not yet worked out. buildSectionPackets may also set it to the CRC of the
         * enclosing page.
         */
        private long crc = -1;
        private int cachedOffset = -1;
        private int blockIndex;
        private int blockCount;
        private int groupMask;
        boolean verified;
        int retries;

        public Packet(int mode, Span range, byte[] data) {
            this.mode = mode;
            this.range = range;
            this.data = data;
        }

        /**
         * Always covers exactly 4096 bytes. Data beyond that is ignored, and missing bytes count
         * as 255. Null or empty data gives 0.
         */
        static long crcOf(byte[] data) {
            long crc = 0L;
            if (!(data == null || data.length == 0)) {
                int length = Math.min(data.length, 4096);
                int i = 0;
                while (i < length) {
                    crc = crcStep(crc, data[i]);
                    i++;
                }
                while (i < 4096) {
                    crc = crcStep(crc, 255);
                    i++;
                }
            }
            return crc;
        }

        /**
         * Rotates the 32-bit value left by one bit, then adds the unsigned byte, keeping the low
         * 32 bits. From 0, bytes 1 and 1 give 1, then 3.
         */
        private static final long crcStep(long crc, int value) {
            crc = (crc << 1) + ((crc & 2147483648L) != 0 ? 1 : 0) + ((long) (value & 255));
            return 4294967295L & crc;
        }

        public long getCrc() {
            if (crc == -1) {
                crc = crcOf(data);
            }
            return crc;
        }

        int getOffset() {
            if (cachedOffset == -1) {
                cachedOffset = range.start;
            }
            return cachedOffset;
        }

        /**
         * With no current stage, returns the lowest set mode bit from 1 to 128. Otherwise it
         * searches the bits above groupMask, so mode 14 with groupMask 2 gives 4. A result of 0
         * means none remain.
         */
        int lowestModeBit() {
            int result = 0;
            int mode = this.mode;
            int bit = this.groupMask;
            // continue after the current stage, or start from the first bit
            int i = 1;
            if (bit == 0) {
                bit = 1;
                i = 0;
            }
            for (; i < 8; i++) {
                result = bit << i;
                if ((mode & result) != 0) {
                    return result;
                }
            }
            return 0;
        }

        /**
         * Clears the progress of one attempt. retries and verified survive unless needFullConfirm
         * is true.
         */
        void reset(boolean needFullConfirm) {
            groupMask = 0;
            blockCount = 0;
            blockIndex = 0;
            success = false;
            address = -1;
            if (needFullConfirm) {
                retries = 0;
                verified = false;
            }
        }

        /**
         * reprogram shows the restart count kept in retries.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < 8; i++) {
                int flag = 1 << i;
                if ((mode & flag) != 0) {
                    sb.append(modeToChar(flag));
                }
            }
            return String.format(Locale.US, "{mode=0x%02x(%s), range=[0x%08x-0x%08x), len=%d, reprogram=%d}", mode, sb,
                    range.start, range.end(), range.length, retries);
        }
    }

}
