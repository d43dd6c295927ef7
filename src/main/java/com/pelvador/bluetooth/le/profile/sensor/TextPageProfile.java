/*
 * Sends text and settings to a connected device through a BLE profile. It encodes strings as a
 * 2-byte header followed by UTF-8 or UTF-16 bytes sized to the device model, and sends pages,
 * labels, headers and names as commands. It also writes a cloned configuration to the device one
 * part at a time. dispatchResponse routes each response on the last command id to onAck,
 * onChunkDone or the notify methods, which report to the owner through sendMessage. The pages and
 * pageId fields, together with the owner's cachedBytes, let a write be skipped when the device
 * already holds equal bytes; onActivate resets this state.
 */
package com.pelvador.bluetooth.le.profile.sensor;

import android.bluetooth.BluetoothGattCharacteristic;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.profile.jpod.JPodBleProfile;
import com.pelvador.bluetooth.le.profile.jpod.JPodServiceManager;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import app.util.HexUtils;

class TextPageProfile extends JPodBleProfile
{
    interface ProfileProvider
    {
        TextPageProfile getTextPageProfile();
    }

    /**
     * One packet of a chunked transfer. The constructor masks command, param1, param2 and index to
     * 0..255 so each fits one byte of the packed id, and allocates a payload of exactly the given
     * size, which splitPackets then fills.
     */
    private static class Packet
    {
        int command;
        int index;
        int param1;
        int param2;
        byte[] payload;

        Packet(int cmd, int p1, int p2, int idx, int size)
        {
            command = (cmd & 0xFF);
            param1 = (p1 & 0xFF);
            param2 = (p2 & 0xFF);
            index = (idx & 0xFF);
            payload = new byte[size];
        }

        int packedId()
        {
            // Packs param1 into bits 0-7, param2 into bits 8-15 and the byte offset index into
            // bits 16-23; for example param1 5, param2 1 and index 16 give 0x100105.
            return param1 | (param2 << 8) | (index << 16);
        }

        @Override
        public String toString()
        {
            return "{CMD=0x" + Integer.toHexString(command)
                    + ", PKT=[" + String.format("%02x-%02x-%02x-%02x | ", param1, param2, index, command) + HexUtils.toHexString(payload, "-") + "]}";
        }
    }

    /**
     * Collects block data across onBlockData calls until at least 138 bytes are present, and is
     * cleared after each parse or failure.
     */
    private ByteBuffer buffer = ByteBuffer.allocate(1024);
    /**
     * Config part whose write awaits its acknowledgement; while it is null, onAck only forwards
     * the response.
     */
    private Q60Config.ConfigPart pendingRequest;
    /**
     * Queue of packet sets. The head set stays in the list while its packets are sent, and
     * onChunkDone removes it once it is emptied or fails.
     */
    private List<List<Packet>> queue = new ArrayList<>();
    /**
     * Head set awaiting a chunk response; while it is non-null, enqueueChunks sends nothing new.
     */
    private List<Packet> currentChunks;
    private Q60Config session;

    /**
     * Serialized pages of the write in progress: index 0 goes with commands 176/180 and index 1
     * with command 177. While it is non-null, writePages refuses a new write.
     */
    private byte[][] pages;
    /**
     * Options of the pending page write, passed as the 177 parameter; retryPage skips equal bytes
     * only when this is 0.
     */
    private int pageId;

    private Q60Placeholder callback;

    TextPageProfile(int socType, JPodServiceManager serviceManager)
    {
        super(socType, serviceManager);

        buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    //------------------------------------------------------------------------------------------------------------------------------
    /*
     * Implementation
     */
    //------------------------------------------------------------------------------------------------------------------------------

    private boolean startRequest(Q60Config.ConfigPart part)
    {
        pendingRequest = part;
        // Records the part before sending so that onAck can match the response to it.
        return sendCommand(part.cmdId, part.cmdOptions, part.data, 112);
    }

    /**
     * Builds [flag, charCount, text bytes, terminator], with flag 0 for UTF-8 and 1 for UTF-16
     * little-endian, and picks whichever keeps more characters within the model's limits. With
     * SMALL_MODEL the buffer is 18 bytes, maxLen 15 and maxLen2 8, so "hello" becomes 00 05 68 65
     * 6c 6c 6f 00 with limit 8.
     */
    private ByteBuffer encodeText(String text, UUID profile)
    {
        int maxLen = maxPayload(0, profile);
        int maxLen2 = maxPayload(1, profile);

        // Null is treated as empty. Longer text is cut to maxLen chars, since no more than maxLen
        // UTF-8 bytes can fit.
        if(text == null)
            text = "";
        else if(text.length() > maxLen)
            text = text.substring(0, maxLen);

        // Two extra bytes hold the flag and the count. UTF-8 needs at most 2 + maxLen + 1
        // terminator = packetSize + 2 bytes, and UTF-16 at most 2 + 2*maxLen2 = packetSize + 2.
        int packetSize = packetSize(false, profile) + 2;
        ByteBuffer ascii = ByteBuffer.allocate(packetSize).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer bytes = ByteBuffer.allocate(packetSize).order(ByteOrder.LITTLE_ENDIAN);

        boolean isAscii = false;
        int charCount = 0;

        // Both candidates get their flag byte and a placeholder count, which is written later at
        // index 1.
        ascii.put((byte)0x00).put((byte)0x00).limit(packetSize);
        bytes.put((byte)0x01).put((byte)0x00).limit(packetSize);

        // try to encode the whole string as utf8
        try {

            byte[] asciiBytes = text.getBytes("UTF-8");

            // The whole string fits as UTF-8, so every character is kept.
            if(asciiBytes.length <= maxLen) {
                ascii.put(asciiBytes);
                isAscii = true;
                charCount = text.length();
            }

        } catch (UnsupportedEncodingException e) {
            // ignore
        }

        if(!isAscii) {

            int count = text.length();
            int asciiCount = 0;

            // obtain longest utf8 prefix
            for(int i = 0; i < count; i++) {

                // Grows the prefix one char at a time, rewriting from position 2 so the buffer
                // holds the longest prefix whose UTF-8 fits, and stops at the first prefix that
                // does not fit.
                try {
                    byte[] asciiBytes = text.substring(0, i + 1).getBytes("UTF-8");

                    if(asciiBytes.length <= maxLen) {
                        ascii.position(2);
                        ascii.put(asciiBytes);
                        asciiCount++;
                        continue;
                    }

                } catch (UnsupportedEncodingException e) {
                    asciiCount = 0;
                }

                // the rest won't fit
                break;
            }

            // With SMALL_MODEL, if 10 chars fit as UTF-8 the UTF-8 prefix wins over the 8 chars
            // UTF-16 allows; if only 5 multi-byte chars fit, UTF-16 keeps 8.
            if(asciiCount > maxLen2) {

                // the utf8 prefix holds more characters than utf16 would
                isAscii = true;
                charCount = asciiCount;

            } else {

                // fill utf16
                for(int i = 0, limit = Math.min(count, maxLen2); i < limit; i++) {
                    // Writes at most maxLen2 chars as little-endian UTF-16 after the header.
                    bytes.putChar(text.charAt(i));
                    charCount++;
                }
            }
        }

        // finalize buffer
        ByteBuffer data = isAscii ? ascii : bytes;

        if(data == ascii) {

            // The size worked out above leaves room for this terminator.
            ascii.put((byte) 0x00);

        } else if(data.remaining() >= 2) {

            // A UTF-16 buffer filled with maxLen2 chars has no room left, so only shorter text
            // gets the terminator.
            data.putChar((char)0x0000);
        }

        // The absolute put sets the count without moving the position; the count is at most
        // maxLen, so it fits a byte.
        data.put(1, (byte)charCount);
        // The limit marks the end of the data, then the position returns to 0 for readers.
        data.limit(data.position());
        data.position(0);

        return data;
    }

    private List<Packet> splitPackets(int cmd, int size, String text)
    {
        // Encodes for the connected model and cuts the bytes after the header into 16-byte
        // packets. Each packet carries the encoding flag as param2 and its byte offset as index,
        // and only the last one carries size, clamped to 0..15. For example, 35 bytes give packets
        // of 16, 16 and 3 at offsets 0, 16 and 32.
        ByteBuffer data = encodeText(text, null);

        int flags = data.get() & 0xFF;
        // skip the character count
        data.get();
        int remaining = data.remaining();

        // Ceiling division, so a partial tail still gets a packet.
        int packetCount = (remaining / 16) + (remaining % 16 == 0 ? 0 : 1);

        if(size < 0)
            size = 0;
        else if(size > 15)
            size = 15;

        ArrayList<Packet> result = new ArrayList<>(packetCount);

        // packetize
        for(int i = 0, j = 0; i < packetCount; i++) {

            boolean last = i == packetCount - 1;
            int payloadSize = Math.min(remaining, 16);

            Packet packet = new Packet(cmd, last ? size : 0, flags, j, payloadSize);
            data.get(packet.payload);
            result.add(packet);

            j += payloadSize;
            remaining -= payloadSize;
        }

        return result;
    }

    /**
     * Queues a non-empty set and, if nothing is in flight, sends the first packet of the head set.
     * Returns true while a set is already in flight and false when the queue is empty; onChunkDone
     * calls it with null to continue.
     */
    private boolean enqueueChunks(List<Packet> list)
    {
        // enqueue chunks
        if(list != null && !list.isEmpty()) queue.add(list);

        // sending in progress
        if(currentChunks != null)
            return true;

        // send next set
        if(queue.isEmpty())
            return false;

        // The head is not removed here; onChunkDone removes it when it is finished.
        currentChunks = queue.get(0);

        Packet packet = currentChunks.get(0);
        return sendCommandEx(packet.command, packet.packedId(), packet.payload, packet.command, true);
    }

    @Override
    protected void dispatchResponse(BluetoothGattCharacteristic characteristic, Object userData, int response)
    {
        super.dispatchResponse(characteristic, userData, response);

        // Responses are routed by the id of the last command sent, not by the characteristic.
        int responseId = OpCodes.lastCommand;

        // Ids 112..123 acknowledge the config parts sent by startRequest.
        if(responseId >= 112 && responseId <= 123) {

            onAck(response);

        } else if(responseId == 139) {

            onChunkDone(response);

        } else if(responseId == 128) {

            notifyCancelled(response);

        } else if(responseId == 127) {

            notifyOk(response);

        } else if(responseId == 140) {

            notifyDeleted(response);

        } else if(responseId == 125 || responseId == 176 || responseId == 177) {

            notifyResult(response, responseId);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------
    /*
     * Text pages
     */
    //------------------------------------------------------------------------------------------------------------------------------

    public boolean writePages(SettingsBlock block)
    {
        // Bit 0 of formatOptions means clear: pending pages and the cache are dropped, and 176 is
        // sent with parameter 1 and no data.
        if((block.formatOptions & 1) != 0) {

            pages = null;
            ((Q60Session)owner).cachedBytes = null;

            return sendCommandEx(176, 1, null, 176, true);
        }

        // Only one page write runs at a time; notifyResult or retryPage clears pages.
        if(pages != null)
            return false;

        byte[][] cached = ((Q60Session)owner).cachedBytes;

        pages = block.serialize();
        pageId = block.options;

        // compare and skip
        if(cached != null && cached[0] != null && block.formatOptions == 0) {

            // When formatOptions is 0 and page 0 equals the cached copy, page 0 is not resent and
            // retryPage handles only page 1.
            if(Arrays.equals(pages[0], cached[0]))
                return retryPage(false);
        }

        // Page 1 goes out first, with the last argument false, unlike the page 0 commands.
        sendCommandEx(177, block.options, pages[1], 177, false);

        // Packs formatOptions into bits 0-7, values[0] from bit 8 and values[1] from bit 16; for
        // example formatOptions 2 with values 3 and 4 gives 0x040302.
        int config = (block.formatOptions & 255) | (block.values[0] << 8) | (block.values[1] << 16);

        // Command 180 is sent only to models whose uuid BleUuids reports as supporting a text
        // buffer.
        if(BleUuids.supportsTextBuffer(getDevice().uuid))
            sendCommandEx(180, config, pages[0], 180, true);

        // Its response reaches notifyResult(176), which on success sends page 1 again through
        // retryPage(true).
        return sendCommandEx(176, config, pages[0], 176, true);
    }

    public boolean writeLabel(boolean noText, int size, int font, int flags, String text)
    {
        // Only flags equal to 1 sets the draw bit.
        boolean draw = (flags == 1);

        byte[] data = Q60DeviceProfile.encodeText(text);

        // Text that Q60DeviceProfile.encodeText cannot encode aborts without sending.
        if(data == null)
            return false;

        // pack data
        int arg1 = (size & 127);
        int arg2 = (size >> 8) & 127;
        // Bits 0-6 take the low 7 bits of size, bits 8-14 take bits 8-14 of size, bits 16-21 the
        // font, bit 22 draw and bit 23 noText. Size 300 with font 2 gives 0x2C | 0x100 | 0x20000 =
        // 0x2012C.
        int result = (arg1 | (arg2 << 8) | ((font & 63) << 16)) | (noText ? 0x800000 : 0);

        if(draw)
            result |= 0x400000;

        return sendCommandEx(125, result, data, 125, false);
    }

    boolean retryPage(boolean force)
    {
        // Sends page 1 of the pending write with 177. Unless forced, it skips the send when pageId
        // is 0 and the cached page 1 is equal. With no page 1 pending, it clears pages and returns
        // false.
        if(pages != null && pages[1] != null) {

            byte[][] cached = ((Q60Session)owner).cachedBytes;

            // skip work on equal text entries
            if(!force && cached != null && cached[1] != null && pageId == 0) {

                if(Arrays.equals(pages[1], cached[1])) {

                    // Pages are dropped without touching the cache, which already holds equal
                    // bytes.
                    pages = null;
                    return true;
                }
            }

            return sendCommandEx(177, pageId, pages[1], 177, true);
        }

        pages = null;
        return false;
    }

    //------------------------------------------------------------------------------------------------------------------------------
    /*
     * Text names
     */
    //------------------------------------------------------------------------------------------------------------------------------

    public boolean writeName(String name, int transfer)
    {
        // A null name becomes empty, which still yields one packet holding the terminator;
        // transfer becomes the size of the last packet.
        List<Packet> packets = splitPackets(139, transfer, name == null ? "" : name);

        if(packets == null || packets.isEmpty())
            return false;

        return enqueueChunks(packets);
    }

    public boolean writeHeader(boolean noText, String name)
    {
        // Always encodes with SMALL_MODEL limits (15 UTF-8 bytes or 8 chars), whatever model is
        // connected; noText sends only the terminator.
        ByteBuffer utf8 = encodeText(noText ? "" : name != null ? name : "", BleUuids.SMALL_MODEL);

        byte flags = utf8.get();
        // skip the character count
        utf8.get();

        byte[] data = new byte[utf8.remaining()];
        utf8.get(data);

        // Bit 0 carries noText and bits 8-15 the encoding flag; the char count is not sent.
        return sendCommandEx(140, (noText ? 1 : 0) | (flags << 8), data, 140, true);
    }

    //------------------------------------------------------------------------------------------------------------------------------
    /*
     * Device session
     */
    //------------------------------------------------------------------------------------------------------------------------------

    public boolean startSession(DeviceSettings settings)
    {
        Q60Config oldSession = session;

        // Works on a clone of the owner's config merged with settings, so the stored config
        // changes only as onAck accepts parts.
        session = ((Q60Session) owner).config.clone();
        session.mergeFrom(settings, getDevice());

        Q60Config.ConfigPart part = session.findActivePart();

        if(part != null)
            return startRequest(part);

        // no part to send
        onAck(0);
        return true;
    }

    boolean setFlags(boolean rewind, boolean reverse)
    {
        int mask = 0;

        // rewind sets bit 15 and reverse sets bit 12 of the parameter.
        if(rewind)
            mask |= 0x8000;
        if(reverse)
            mask |= 0x1000;

        return sendCommandEx(19, mask, null, 4115, true);
    }

    boolean setSlot(int slot)
    {
        int query = 0;

        // Any bit in the high byte sends query 1. Otherwise a nonzero low byte goes in bits 8-15
        // with bit 0 set, so slot 3 gives 0x301, and slot 0 sends 0.
        if((slot & 0xFF00) != 0)
            query = 1;
        else if((slot & 0x00FF) != 0)
            query = 1 | ((slot & 0x00FF) << 8);

        return sendCommandEx(154, query, null, 154, true);
    }

    //------------------------------------------------------------------------------------------------------------------------------
    /*
     * Labels
     */
    //------------------------------------------------------------------------------------------------------------------------------

    /**
     * Selects a label
     * @param label - 1..5
     * @return send state
     */
    public boolean selectLabel(int label)
    {
        // Labels 1..5 are sent zero-based as 0..4.
        if(label <= 0 || label >= 6)
            return false;

        ((Q60Session)owner).cachedBytes = null;
        // With the cache cleared, the next writePages sends every page instead of comparing
        // against the previous label's bytes.
        return sendCommand(25, label - 1, null, 25);
    }

    //------------------------------------------------------------------------------------------------------------------------------
    /*
     * Helpers
     */
    //------------------------------------------------------------------------------------------------------------------------------

    /**
     * @param inBlocks - true for the number of 16 byte blocks, false for bytes
     * @param profile - profile or null for current
     * @return max packet size
     */
    int packetSize(boolean inBlocks, UUID profile)
    {
        // Null resolves to the connected device's uuid.
        if(profile == null)
            profile = getDevice().uuid;

        int blocks;

        if(BleUuids.LARGE_MODEL_1.equals(profile) || BleUuids.LARGE_MODEL_2.equals(profile) || BleUuids.LARGE_MODEL_3.equals(profile) ||
            BleUuids.LARGE_MODEL_4.equals(profile) || BleUuids.LARGE_MODEL_5.equals(profile) || BleUuids.LARGE_MODEL_6.equals(profile))
            blocks = 7;
        else if(BleUuids.MEDIUM_MODEL_1.equals(profile) || BleUuids.MEDIUM_MODEL_2.equals(profile))
            blocks = 5;
        else if(BleUuids.SMALL_MODEL.equals(profile))
            blocks = 1;
        else
            blocks = 3;

        // Counts 16-byte blocks: 7 (112 bytes), 5 (80), 1 (16), or 3 (48) for any other uuid.
        return inBlocks ? blocks : 16 * blocks;
    }

    /**
     * @param index - 1 for the utf16 character limit, otherwise the utf8 byte limit
     * @param profile - profile or null for current
     * @return max payload size
     */
    int maxPayload(int index, UUID profile)
    {
        int size = packetSize(false, profile);
        // UTF-16 needs 2 bytes per char, and UTF-8 keeps one byte for the terminator; 48 bytes
        // give 24 chars or 47 bytes.
        return index == 1 ? size / 2 : size - 1;
    }

    //------------------------------------------------------------------------------------------------------------------------------
    /*
     * Notifications
     */
    //------------------------------------------------------------------------------------------------------------------------------

    public boolean isIdle()
    {
        // Idle means state 22 with no callback set.
        return getState() == 22 && callback == null;
    }

    protected void notifyOk(int response)
    {
        owner.sendMessage(109, 127, response, null);
    }

    protected void notifyCancelled(int response)
    {
        Q60Placeholder cb = callback;

        if(cb == null)
            return;

        if(response == 0)
            throw new NullPointerException();

        owner.sendMessage(109, 128, response, cb);
    }

    protected void notifyResult(int status, int id)
    {
        // The owner is told first. Then a success on 176 sends page 1, a success on 177 moves the
        // pages into the owner's cache so later equal writes are skipped, and a failure on either
        // drops the pending write.
        owner.sendMessage(109, id, status, null);

        if(status == 0) {

            if(id == 176) {

                if(pages != null)
                    retryPage(true);

            } else if (id == 177) {

                if(pages != null) {
                    ((Q60Session)owner).cachedBytes = pages;
                    pages = null;
                    pageId = 0;
                }
            }
        } else if(id == 176 || id == 177) {

            pages = null;
            pageId = 0;
        }
    }

    protected void notifyDeleted(int status)
    {
        owner.sendMessage(109, 140, status, null);
    }

    //------------------------------------------------------------------------------------------------------------------------------
    /*
     * Callbacks
     */
    //------------------------------------------------------------------------------------------------------------------------------

    protected void onChunkDone(int status)
    {
        // Drops the acknowledged packet and releases currentChunks so that enqueueChunks can send
        // again.
        final List<Packet> current = currentChunks;

        if(current == null)
            return;

        int id = OpCodes.lastCommand;

        current.remove(0);
        currentChunks = null;

        // move to complete, drop the set on error
        if(status == 0) {
            // The owner is told once per set, when its last packet succeeds.
            if(current.isEmpty()) {
                queue.remove(current);
                owner.sendMessage(109, id, status, null);
            }
        } else {
            // On failure the set's remaining packets are discarded and the failure is reported.
            current.clear();
            queue.remove(current);
            owner.sendMessage(109, id, status, null);
        }

        // Posting sends the next packet after this response is handled; an unfinished head set
        // continues before any later set.
        if(!queue.isEmpty())
            getHandler().post(new Runnable() {
                @Override
                public void run()
                {
                    enqueueChunks(null);
                }
            });
    }

    @Override
    protected void onBlockData(int blockId, byte[] data, int result)
    {
        DeviceSettings values = null;

        // Appends each successful payload minus its first byte. Once at least 138 bytes are
        // present, it parses them into the owner's config, saves the config and builds settings.
        if(result == 0) {

            // skip the first byte
            if(data.length > 0)
                buffer.put(data, 1, data.length - 1);

            // Below 138 bytes, the buffer is kept and resendPacket asks for more data.
            boolean hasRest = buffer.position() < 138;

            // publish results or wait for the rest of the data
            if(hasRest) {

                getHandler().post(new Runnable() {
                    @Override
                    public void run()
                    {
                        resendPacket();
                    }
                });

                return;
            }

            // attempt to parse the data
            int size = buffer.position();
            // Flips the buffer so the collected bytes can be read.
            buffer.limit(size);
            buffer.position(0);

            Q60Config config = ((Q60Session)owner).config;

            config.readParts(buffer);
            config.save(((Q60Session)owner).getContext());

            values = config.buildSettings();
        }

        // The buffer is cleared on success and failure alike, so a failed read starts over; values
        // stays null on failure.
        buffer.clear();
        owner.sendMessage(105, result, 0, values);
    }

    @Override
    public boolean activate()
    {
        // Resets transfer state first; this method returns true in every case.
        onActivate();

        if(getState() == 22) {

            // Only in state 22 is the characteristic resolved, and polling is cancelled if
            // finished.
            characteristic = getCharacteristic(JPodBleProfile.characteristicUuid);

            if(isFinished())
                cancelPoll();
        }

        return true;
    }

    //------------------------------------------------------------------------------------------------------------------------------
    /*
     * Application level callbacks
     */
    //------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onActivate()
    {
        super.onActivate();

        // Clears the session, pending part, chunk queue and page write so nothing from before
        // activation resumes; the owner's cachedBytes is kept.
        session = null;
        pendingRequest = null;
        currentChunks = null;

        pages = null;
        pageId = 0;

        queue.clear();
    }

    protected void onAck(int response)
    {
        final Q60Config.ConfigPart part = pendingRequest;

        // With no pending part, the response is only forwarded as message 106.
        if(part == null) {

            owner.sendMessage(106, response, 0, null);
            return;
        }

        Q60Config config = ((Q60Session)owner).config;

        // clear flags and store the data
        if(0 == response) {

            // On success, bit 0 of the part's flags is cleared and the part is stored in the
            // owner's config; on failure the flags stay as they are.
            part.flags &= ~1;
            config.putPart(part);
        }

        // proceed with next part or leave this section
        final Q60Config.ConfigPart next = session.findActivePart();

        // With no part left, the session ends, the config is saved and the last response is
        // reported once.
        if(null == next) {

            pendingRequest = null;
            session = null;

            // finish
            config.save(((Q60Session)owner).getContext());
            owner.sendMessage(106, response, 0, null);

        } else {

            // The next part is posted so that it starts after this response has been dispatched.
            getHandler().post(new Runnable() {
                @Override
                public void run()
                {
                    startRequest(next);
                }
            });
        }

    }
}
