/*
 * Downloads stored records from the device's ring of 128-byte blocks in phases: start probes the
 * newest block header and the saved resume header, scanSegments turns them into address ranges,
 * onDataChunk reads each range and hands 128-byte slices to a ChunkWorker thread, and that thread
 * parses, filters and delivers records. The shared state field routes incoming payloads to probing
 * or downloading, and busy, cancelled and lastError steer how fail reports errors. Progress is
 * counted in bytes read plus slices parsed, updated from both threads under the progress lock.
 * Results reach the owner as messages 110 (round start or error), 111 (record or error), 112
 * (round end) and 130 (progress).
 */
package com.pelvador.bluetooth.le.profile.jpod;

import android.os.Message;
import android.os.SystemClock;

import com.pelvador.bluetooth.le.MessageLooper;

import app.util.CommonUtils;
import app.util.ProgressTracker;
import app.util.Span;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public class RecordService extends JPodBleProfile {

    /**
     * STATE_PROBING sends payloads to onProbeData and STATE_DOWNLOADING sends them to onDataChunk;
     * STATE_NONE is idle and is what isActive tests against.
     */
    private static enum DownloadState {
        STATE_NONE,
        STATE_INIT,
        STATE_PROBING,
        STATE_DOWNLOADING;
    }

    private RecordService.DownloadState state = RecordService.DownloadState.STATE_NONE;
    /**
     * start stores the negated elapsed time of the first attempt, so elapsedRealtime plus this
     * value is the milliseconds spent waiting; it is only overwritten while it is not negative, so
     * retries keep the first attempt's time.
     */
    private long stallTimestamp;
    private boolean cancelled;
    /**
     * Set by startProbing and cleared by finishRound; fail uses it to decide whether a round must
     * be closed with 111 and 112 or only reported through 110.
     */
    private boolean busy;
    private int lastError;
    String deviceId;
    private ChunkWorker worker;
    private final ProgressTracker progress = new ProgressTracker();
    private Segment currentSegment;
    private List<Segment> pendingSegments;
    /**
     * Identifies the retry runnable posted by start so that abort can remove it.
     */
    private final Object handlerToken = new Object();
    private JPodProfile.ItemFilter recordFilter;
    /**
     * Slot 0 holds the header of the last page read when probing, slot 1 the saved resume header
     * from the owner, and slot 2 the header re-read from the page with slot 1's id.
     */
    private JPodRecord.HeadInfo[] headers = new JPodRecord.HeadInfo[3];
    JPodRecord.HeadInfo currentHeader;

    private int lastPageIndex() {
        // Returns -1 when the clock reports no pages, which restartProbe turns into error 139.
        return owner.clock.getPageCount() - 1;
    }

    /**
     * Returns false for a negative offset, a zero length or a range past the array end, so a
     * payload of just one byte never counts as filled.
     */
    private static boolean isFilled(byte[] data, int offset, int length, int value) {
        if (offset >= 0 && length > 0 && offset <= data.length - length) {
            int end = offset + length;

            for(byte toCheck = (byte)value; offset < end; ++offset) {
                if (data[offset] != toCheck) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Only records that lack a time get the device's current time; existing times are kept.
     */
    private void stampRecords(List<JPodRecord> records) {
        long time = owner.clock.getCurrentTime();

        for (JPodRecord r : records) {
            if (!r.hasTime()) {
                r.setTime(time);
            }
        }
    }

    /**
     * Records before the first type-5 record form a group of their own; e.g. types [1, 5, 2, 5]
     * give [[1], [5, 2], [5]].
     */
    private List<List<JPodRecord>> groupByHeader(List<JPodRecord> records) {
        List<List<JPodRecord>> groups = new ArrayList<>();
        List<JPodRecord> group = null;

        // Every record of type 5 starts a new group
        for (JPodRecord record: records) {
            if (record.getType() == 5 || group == null) {
                group = new ArrayList<>();
                groups.add(group);
            }
            group.add(record);
        }

        return groups;
    }

    /**
     * Scans groups from index onward and returns the first one led by a type-5 record that already
     * has a time; a negative index is treated as 0 and null means none was found.
     */
    private PanicRecord findHeaderRecord(List<List<JPodRecord>> groups, int index) {
        if (index < 0) {
            index = 0;
        }

        for (int j = groups.size(), i = index; i < j; ++i) {
            List<JPodRecord> group = groups.get(i);

            if (!group.isEmpty() && group.get(0).getType() == 5) {
                PanicRecord pr = (PanicRecord)group.get(0);

                if (pr.hasTime()) {
                    return pr;
                }
            }
        }

        return null;
    }

    /**
     * Any reason other than 200 becomes 200 once the connection state is not 2. If a round was
     * announced it gets a 111 error plus finishRound, otherwise startProbing reports the error and
     * resets the state.
     */
    private void fail(int reason) {
        if (reason != 200 && owner.getConnectionState() != 2) {
            reason = 200;
        }

        lastError = reason;
        if (worker != null) {
            worker.cancel();
        }

        if (busy) {
            owner.sendMessage(111, reason, 0, null);
            finishRound(reason);
        } else {
            startProbing(0, reason);
        }

    }

    /**
     * The read address is the segment base plus its write position and must be 128-aligned, else
     * error 129; e.g. base 0x1000 with position 256 reads at 0x1100. The page and slot are stored
     * only after sendAddress succeeds.
     */
    private void startSegment(Segment seg) {
        if (enabled && !cancelled) {
            state = RecordService.DownloadState.STATE_DOWNLOADING;
            int abs = seg.address + seg.getPosition();
            if (abs % 128 != 0) {
                fail(129);
            } else {
                int[] sp = splitPosition(abs);
                int page = sp[0];
                int slot = sp[1];

                if (sendAddress(abs)) {
                    currentSegment = seg;
                    currentPage = page;
                    currentSlot = slot;
                } else {
                    fail(owner.checkStatus());
                }
            }
        }
    }

    /**
     * Synchronized because both the handler thread and the ChunkWorker thread update the tracker;
     * incremental adds delta, otherwise delta becomes the absolute position.
     */
    private void reportProgress(boolean incremental, int delta) {
        if (!cancelled) {
            synchronized(progress) {
                if (incremental) {
                    progress.advance(delta);
                } else {
                    progress.setPosition(delta);
                }
            }

            owner.sendMessage(130, serviceType, 0, progress);
        }
    }

    private void deliverRecord(JPodRecord record) {
        if (!cancelled) {
            currentHeader = record.head;
            owner.sendMessage(111, 0, 0, record);
        }
    }

    /**
     * A nonzero error puts the service back to idle and clears the wait timestamp; in every case
     * busy is set so a later fail will close the round.
     */
    private void startProbing(int phase, int error) {
        if (error != 0) {
            state = RecordService.DownloadState.STATE_NONE;
            stallTimestamp = 0L;
        }

        lastError = error;
        busy = true;
        owner.sendMessage(110, phase, error, null);
    }

    /**
     * On success the newest probed header becomes the current one and progress jumps to its
     * maximum before 112 is sent.
     */
    private void finishRound(int result) {
        lastError = result;
        stallTimestamp += SystemClock.elapsedRealtime();
        if (result == 0) {
            currentHeader = headers[0];
            reportProgress(false, (int)progress.getMax());
        }

        owner.sendMessage(112, result, 0, null);
        state = RecordService.DownloadState.STATE_NONE;
        busy = false;
    }

    /**
     * Payload bytes start at index 1. A chunk at a 4096 boundary whose payload is all 0xFF skips a
     * whole empty page as zeros, and one at a 128 boundary skips 128 bytes. Otherwise the payload
     * is copied, and 19-byte payloads go through the sub-block check of a 128-byte block.
     */
    private void onDataChunk(int addr, byte[] data, int error) {
        int bytesRead;
        boolean restart;
        if (error == 0) {
            boolean emptyPage = addr % 4096 == 0 && isFilled(data, 1, data.length - 1, 255);
            boolean emptyChunk = emptyPage || addr % 128 == 0 && isFilled(data, 1, data.length - 1, 255);
            boolean subSkipped = false;
            if (emptyPage) {
                byte[] skip = new byte[4096];
                currentSegment.write(skip, 0, 4096);
                bytesRead = 4096;
            } else if (emptyChunk) {
                byte[] skip = new byte[128];
                currentSegment.write(skip, 0, 128);
                bytesRead = 128;
            } else {
                bytesRead = data.length - 1;
                currentSegment.write(data, 1, bytesRead);
                if (bytesRead == 19) {
                    byte[] rd = currentSegment.getData();
                    Segment seg = currentSegment;
                    int off = addr - seg.address;
                    int extra = off / 128 * 128;
                    // off is relative to the segment base; e.g. off 166 gives extra 128 and
                    // subIndex (166 - 128) / 19 = 2.
                    int subIndex = (off - extra) / 19;
                    // The first sub-block of a 128-byte page decides whether the page is marked (100)
                    if (subIndex == 0) {
                        // The block is marked 100 when its first byte has already been written and
                        // is not a valid record type.
                        seg.tag = extra < seg.getPosition() && !RecordParser.isValidType(rd[extra]) ? 100 : 0;
                    }

                    if (currentSegment.tag == 100 && subIndex < 4) {
                        // In a marked block, any of its first four sub-blocks that is all 0xFF or
                        // all 0 makes the rest of the block skipped; e.g. position 166 gives part
                        // 90 and moves to 256.
                        subSkipped = isFilled(data, 1, data.length - 1, 255) || isFilled(data, 1, data.length - 1, 0);
                        if (subSkipped) {
                            // Jump to the next 128-byte boundary
                            int len = currentSegment.getPosition();
                            int part = 128 - len % 128;
                            if (part != 128) {
                                currentSegment.setPosition(len + part);
                            }
                        }
                    }
                }
            }
            // Any skip moves the write position off the device's sequential stream, so the next
            // read must send a fresh address instead of resending.
            restart = emptyPage || emptyChunk || subSkipped;
        } else {
            restart = false;
            bytesRead = 0;
        }

        // Taken after the write; 0 means this chunk filled the segment.
        int before = currentSegment.remaining();
        if (error != 0) {
            fail(error);
            return;
        }

        reportProgress(true, bytesRead);
        // The threshold passed to hasAtLeast is 384 bytes, or 128 once 384 or fewer bytes remain,
        // and the buffered data goes to the worker as 128-byte slices.
        int cap = currentSegment.remaining() <= 384 ? 128 : 384;
        if (currentSegment.hasAtLeast(cap)) {
            List<Segment> seg = this.currentSegment.slice(128);
            this.worker.enqueue(seg);
        }

        Segment next;
        // A full segment is removed from the pending list; when none remain, enqueue(null) tells
        // the worker to flush and then finish the round.
        if (before == 0) {
            this.pendingSegments.remove(this.currentSegment);
            if (this.pendingSegments.size() != 0) {
                next = this.pendingSegments.get(0);
            } else {
                next = null;
            }

            if (next == null) {
                this.pendingSegments = null;
                this.worker.enqueue(null);
                return;
            }
        } else if (restart) {
            next = this.currentSegment;
        } else {
            // A segment still being filled without a skip continues the same sequential read with
            // resendPacket.
            if (!this.resendPacket()) {
                this.fail(this.owner.checkStatus());
            }
            return;
        }

        this.startSegment(next);
    }

    /**
     * Blocks are indexed by id within region three, each 128 bytes; nid is the newest block and
     * cid the saved resume block. With a trusted saved header, only the blocks after cid up to nid
     * are read, e.g. cid 3, nid 7 gives a segment at paddr + 512 of 640 bytes starting at id 4. If
     * nid is below cid the ring has wrapped, so the tail after cid is read before blocks 0 to nid.
     * Equal ids give an empty list. Without a trusted saved header the whole region is read,
     * oldest blocks after nid first.
     */
    private List<Segment> buildSegments() {
        List<Segment> segments = new ArrayList<>();
        Span span = getRecordInfo().getRegionThree().span;
        int paddr = span.start;
        int pend = paddr + span.length;
        boolean probe = headers[1] == null;
        boolean drift = headersDiffer();
        Segment main;
        if (!probe && !drift) {
            int nid = headers[0].id;
            int cid = headers[1].id;
            if (nid > cid) {
                int fst = cid + 1;
                int addr = paddr + fst * 128;
                main = new Segment(addr, (nid - fst + 1) * 128, fst);
            } else if (nid < cid) {
                int tailPages = cid + 1;

                int tailAddr = paddr + tailPages * 128;
                segments.add(new Segment(tailAddr, pend - tailAddr, tailPages));
                int headLen = (nid + 1) * 128;
                main = new Segment(paddr, headLen, 0);
            } else {
                return segments;
            }
        } else {
            int firstAddr = headers[0].id + 1;
            int addrStart = paddr + firstAddr * 128;
            segments.add(new Segment(addrStart, pend - addrStart, firstAddr));
            main = new Segment(paddr, addrStart - paddr, 0);
        }

        segments.add(main);
        return segments;
    }

    /**
     * True when the saved header and the re-read page with the same id have different clock
     * values, so the saved resume point no longer matches the device's data and a full read is
     * done.
     */
    private boolean headersDiffer() {
        return headers[1] != null && headers[1].isValid() && headers[2] != null
                && headers[2].isValid() && headers[1].clockUs != headers[2].clockUs;
    }

    /**
     * The first step clears every header and sends the finish command; the second selects the last
     * page. Either send returning true means a reply will arrive, and a false return fails with
     * the owner's status.
     */
    private void restartProbe(boolean firstPage) {
        if (enabled && !cancelled) {
            state = RecordService.DownloadState.STATE_PROBING;
            int exporter;
            if (firstPage) {
                headers[0] = null;
                headers[1] = null;
                headers[2] = null;
                currentHeader = null;
                if (sendFinish()) {
                    return;
                }
            } else {
                exporter = lastPageIndex();
                if (exporter < 0) {
                    fail(139);
                    return;
                }

                if (selectPage(exporter)) {
                    return;
                }
            }

            fail(owner.checkStatus());
        }
    }

    /**
     * The first read of the last page stores the newest header and, when the owner has a saved
     * header, selects that header's page for a second read. A later read whose id matches the
     * saved header fills slot 2. When no second read is requested, the segments are scanned.
     */
    private void onProbeData(int addr, byte[] data, int error) {
        if (enabled && !cancelled) {
            if (error != 0) {
                fail(error);
            } else {
                int pageId = -1;

                final int last = lastPageIndex();
                JPodRecord.HeadInfo page = JPodRecord.parseHead(currentPage, data, 1, null);
                if (currentPage == last && this.headers[0] == null) {
                    headers[0] = page;
                    headers[1] = null;
                    headers[2] = null;
                    JPodRecord.HeadInfo existingHead = owner.getHeadInfo();
                    if (existingHead != null) {
                        this.headers[1] = existingHead;
                        pageId = existingHead.id;
                    }
                } else if (this.headers[1] != null && this.headers[1].id == page.id) {
                    headers[2] = page;
                }

                if (pageId != -1) {
                    if (!selectPage(pageId)) {
                        fail(owner.checkStatus());
                    }
                } else {
                    scanSegments();
                }
            }
        }
    }

    /**
     * The progress range is total bytes plus one unit per 128-byte block, because onDataChunk
     * counts bytes and ChunkWorker counts each parsed slice; e.g. one 640-byte segment gives range
     * 645. With nothing to read the round ends at once; otherwise the worker queue is reset before
     * the first read.
     */
    private synchronized void scanSegments() {
        if (enabled && !cancelled) {
            int total = 0;

            int headPages = 0;
            pendingSegments = buildSegments();

            for (Segment s : pendingSegments) {
                int seg = s.capacity;
                total += seg;
                headPages += seg / 128;
            }

            startProbing(headPages, 0);
            progress.setRange(0L, headPages + total);
            reportProgress(false, 0);
            if (total == 0) {
                finishRound(0);
            } else {
                worker.cancel();
                startSegment(pendingSegments.get(0));
            }
        }
    }

    @Override
    protected void onSubPayload(int addr, byte[] data, int error) {
        onRecordPayload(addr, data, error);
    }

    /**
     * When any type-5 clock mark is present, each group is timed from its own mark or, failing
     * that, the epoch, the previous timed mark, the next timed mark and then the epoch again.
     * Records still without a time take the last fix, and groups that can't be timed get -1. The
     * last mark's time is saved, then records with no time, earlier than 2013-01-01 UTC or later
     * than now are removed and copied into orphans.
     */
    void processRecords(List<JPodRecord> records, List<JPodRecord> orphans) {
        if (!records.isEmpty()) {
            JPodServiceManager manager = owner;
            long epoch = manager.clock.getEpochTime();
            long now = manager.clock.getCurrentTime();
            long lastFix = manager.getSavedValue();
            PanicRecord panic = null;

            for (JPodRecord item : records) {
                if (item.getType() == 5) {
                    panic = (PanicRecord)item;
                }
            }

            if (panic != null) {
                List<List<JPodRecord>> groups = groupByHeader(records);
                Iterator<List<JPodRecord>> gi = groups.iterator();
                PanicRecord previous = null;

                while(gi.hasNext()) {
                    List<JPodRecord> group = gi.next();
                    if (!group.isEmpty()) {
                        boolean isLast = !gi.hasNext();
                        JPodRecord p = group.get(0);
                        boolean unresolved;
                        if (p.getType() == 5) {
                            PanicRecord pr = (PanicRecord)p;
                            if (pr.hasTime()) {
                                // Only the last group tries the device epoch first; earlier marks
                                // use their stored offset.
                                if (isLast && pr.syncWithEpoch(epoch, records)) {
                                    lastFix = now;
                                } else {
                                    // the clock mark's own offset times its group's items
                                    pr.syncWithOffset(pr.timeOffset, records);
                                    lastFix = pr.time;
                                }

                                previous = pr;
                                unresolved = false;
                            } else if (isLast && pr.syncWithEpoch(epoch, records)) {
                                unresolved = false;
                                lastFix = now;
                            } else if (previous != null && pr.syncWithPrevious(previous, records)) {
                                unresolved = false;
                                lastFix = previous.time;
                            } else {
                                PanicRecord hdr = findHeaderRecord(groups, groups.indexOf(group) + 1);
                                if (hdr != null && p.syncWithNext(hdr, records)) {
                                    unresolved = false;
                                    lastFix = hdr.time;
                                } else if (p.syncWithEpoch(epoch, records)) {
                                    unresolved = false;
                                    lastFix = now;
                                } else {
                                    unresolved = true;
                                }
                            }
                        } else {
                            JPodRecord protagonist = null;
                            // A leading group without a mark looks ahead to the next timed mark
                            // only when lastFix is -1 and later groups exist.
                            if (lastFix == -1L && groups.size() > 1) {
                                protagonist = findHeaderRecord(groups, groups.indexOf(group) + 1);
                            }

                            if (protagonist != null && p.syncWithNext(protagonist, records)) {
                                unresolved = false;
                                lastFix = protagonist.time;
                            } else if (isLast || p.syncWithEpoch(epoch, records)) {
                                unresolved = false;
                                lastFix = now;
                            } else {
                                // Such a group is left untimed only when there is no earlier fix;
                                // otherwise it inherits lastFix below.
                                unresolved = lastFix == -1L;
                            }
                        }

                        // Records set to -1 fail the time check below and end up in orphans.
                        if (unresolved) {
                            for (JPodRecord cr : group) {
                                cr.setTime(-1L);
                            }
                        } else {
                            for (JPodRecord cr : group) {
                                if (!cr.hasTime()) {
                                    cr.setTime(lastFix);
                                }
                            }
                        }
                    }
                }
            } else if (!records.get(0).syncWithEpoch(epoch, records)) {
                // pages with no clock mark (those since the last sync) are timed by the device epoch
                stampRecords(records);
            }

            if (panic != null && panic.hasTime()) {
                manager.saveValue(panic.time);
            }

            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.set(2013, 0, 1, 0, 0, 0);
            long currentTime = System.currentTimeMillis();
            long cutoffTime = calendar.getTimeInMillis();
            List<JPodRecord> dropped = new ArrayList<>(records.size());
            Iterator<JPodRecord> ri = records.iterator();

            while(ri.hasNext()) {
                JPodRecord rec = ri.next();
                long ts = rec.getTime();
                boolean time = rec.hasTime() && ts >= cutoffTime && ts <= currentTime;
                if (!time) {
                    dropped.add(rec);
                    ri.remove();
                }
            }

            if (orphans != null) {
                orphans.clear();
                orphans.addAll(dropped);
            }

        }
    }

    /**
     * Payloads arriving in STATE_NONE or STATE_INIT are ignored.
     */
    @Override
    protected void onRecordPayload(int addr, byte[] data, int error) {
        if (state == RecordService.DownloadState.STATE_PROBING) {
            onProbeData(addr, data, error);
        } else if (state == RecordService.DownloadState.STATE_DOWNLOADING) {
            onDataChunk(addr, data, error);
        }

    }

    /**
     * Only while probing: a nonzero status fails the round, otherwise probing moves on to reading
     * the last page.
     */
    @Override
    protected void handleRecordInfo(byte[] p, int status) {
        super.handleRecordInfo(p, status);
        if (state == RecordService.DownloadState.STATE_PROBING) {
            if (status != 0) {
                fail(status);
                return;
            }

            restartProbe(false);
        }
    }

    /**
     * After the base stops polling, the send-mode level is applied again if recording is enabled.
     */
    @Override
    protected void cancelPoll() {
        super.cancelPoll();
        if (owner.clock.isRecordingEnabled()) {
            setLevel(sendMode);
        }
    }

    public RecordService(JPodServiceManager manager) {
        super(1, manager);
    }

    public boolean isActive() {
        return state != RecordService.DownloadState.STATE_NONE;
    }

    /**
     * An active download whose connection state is not 2 is failed with 200 before the base class
     * deactivates.
     */
    @Override
    public synchronized void deactivate() {
        if (isActive() && owner.getConnectionState() != 2) {
            fail(200);
        }

        super.deactivate();
    }

    /**
     * Resets every download field and releases the worker thread; start creates a new worker when
     * one is needed.
     */
    @Override
    protected void onActivate() {
        super.onActivate();
        state = RecordService.DownloadState.STATE_NONE;
        stallTimestamp = 0L;
        busy = cancelled = false;
        recordFilter = null;
        currentSegment = null;
        if (pendingSegments != null) {
            pendingSegments.clear();
            pendingSegments = null;
        }

        if (worker != null) {
            worker.release();
            worker = null;
        }

    }

    /**
     * Does nothing while a download is active. While the profile isn't ready it retries every 1000
     * ms for up to 20000 ms from the first attempt, then reports 203; with recording disabled it
     * reports 137.
     */
    public void start() {
        if (!isActive()) {
            if (stallTimestamp >= 0L) {
                stallTimestamp = -SystemClock.elapsedRealtime();
            }

            if (!isReady()) {
                if (SystemClock.elapsedRealtime() + stallTimestamp < 20000L) {
                    CommonUtils.postAtTimeOrReplace(getHandler(), new Runnable() {
                        @Override
                        public void run() {
                            RecordService.this.start();
                        }
                    }, handlerToken, 1000, true);
                } else {
                    startProbing(0, 203);
                }
            } else if (!owner.clock.isRecordingEnabled()) {
                startProbing(0, 137);
            } else {
                state = RecordService.DownloadState.STATE_INIT;
                cancelled = false;
                deviceId = owner.getDevice().getAddress();
                if (worker == null) {
                    worker = new RecordService.ChunkWorker();
                }

                restartProbe(true);
            }

        }
    }

    /**
     * Setting cancelled first silences later progress and record reports, while fail with 204
     * still ends the round.
     */
    public void abort() {
        if (isActive() && !cancelled) {
            handler.removeCallbacksAndMessages(handlerToken);
            cancelled = true;
            fail(204);
        }
    }

    /**
     * Runs on its own worker-thread looper, so the queue is only touched on that thread. Message 2
     * adds slices, 3 parses them, 10 parses then ends the round, and 1 resets after a cancel.
     */
    private class ChunkWorker implements MessageLooper.MessageCallback {
        private final AtomicBoolean cancelledFlag = new AtomicBoolean();
        private List<Segment> queue = new ArrayList<>();
        private boolean flushPending;
        private MessageLooper looper;

        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    queue.clear();
                    msg.getTarget().removeCallbacksAndMessages(null);
                    cancelledFlag.set(false);
                    flushPending = false;
                    return true;
                // Falls through to case 3 on purpose: pending parse requests are dropped because
                // this dispatch covers them and also sets up the final flush.
                case 10:
                    flushPending = true;
                    msg.getTarget().removeMessages(3);
                case 3:
                    dispatchRecords();
                    return true;
                case 2:
                    flushPending = false;
                    queue.addAll((List<Segment>)msg.obj);
                    msg.getTarget().sendEmptyMessage(3);
                    return true;
                default:
                    return false;
            }
        }

        /**
         * A slice is parsed only when its first byte is positive as a signed byte, so blocks
         * starting with 0 or 0xFF are counted but produce no record. Progress advances by one per
         * slice, matching the block units in the range. A cancel returns early, leaving the queue
         * for the reset message to clear, and finishRound is posted to the service handler rather
         * than run on this thread.
         */
        private void dispatchRecords() {
            List<Segment> done = new ArrayList<>();
            List<JPodRecord> records = new ArrayList<>();
            int size = 0;

            for (Segment source : queue) {
                if (cancelledFlag.get()) {
                    return;
                }

                byte[] raw = source.getData();
                if (raw[0] > 0) {
                    JPodRecord item = RecordParser.parseRecord(source.id, raw);
                    if (item != null) {
                        int type = item.getType();
                        if (recordFilter == null || recordFilter.accept(type, item.getTime())) {
                            records.add(item);
                        }
                    }
                }

                ++size;
                done.add(source);
            }

            queue.removeAll(done);
            if (size != 0 && !cancelledFlag.get()) {
                reportProgress(true, size);

                for (JPodRecord jPodRecord : records) {
                    if (cancelledFlag.get()) {
                        return;
                    }

                    deliverRecord(jPodRecord);
                }
            }

            if (flushPending) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishRound(0);
                    }
                });
            }
        }

        public ChunkWorker() {
            this.looper = new MessageLooper(MessageLooper.LooperType.WORKER_THREAD, this);
        }

        /**
         * A null chunk marks the end of the download; an empty list is ignored.
         */
        public void enqueue(List<Segment> chunk) {
            if (chunk == null) {
                this.looper.sendMessage(10, 0, 0, null, 0);
            } else if (chunk.size() != 0) {
                this.looper.sendMessage(2, 0, 0, chunk, 0);
            }

        }

        public void release() {
            this.looper.quit();
            this.looper = null;
        }

        /**
         * The flag stops a dispatch already running, pending messages are cleared, and message 1
         * then empties the queue and clears the flag.
         */
        public void cancel() {
            this.cancelledFlag.set(true);
            this.looper.clearMessages();
            this.looper.sendMessage(1, 0, 0, null, 0);
        }
    }
}
