/*
 * Copies health data from device-side storage types into matching server-side types inside a
 * DataStore, and hands back one stored server-type blob per call. createRecord can first run
 * updateNetDb, which calls syncRecords; syncRecords rebuilds each device type's blobs from
 * history, diaries, workouts, settings or event logs, then calls packRecords to gather them into
 * server-type blobs. createRecord then walks the server types in table order to pick a blob.
 * Packed blobs share one container layout that appendRecord builds and the getRecord helpers read.
 * Four nested buffers each hold one time window of samples in compact bytes, merge with a blob
 * already saved for that window, and flush back to the store; collectRecords and
 * collectRecordsCompact decode blobs through IntervalBuffer into entry lists.
 */
package com.pelvador.ilib.service;

import android.content.Context;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.WatchSettings.AuthPacket;
import com.pelvador.ilib.storage.BlobStore.BlobRecord;
import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.EventRecord;
import com.pelvador.ilib.storage.ExerciseSummary;
import com.pelvador.ilib.storage.HeartRateEntry;
import com.pelvador.ilib.storage.SyncConfig;
import com.pelvador.ilib.storage.TimeRange;
import app.log.Logger;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class HealthSyncRecord {

	private static final String TAG = "b0";
	/**
	 * deviceTypes, serverTypes and typeIntervals are parallel tables. Index i pairs deviceTypes[i]
	 * with serverTypes[i] and with the group size that packRecords uses for that device type; for
	 * example, device type 8 pairs with 3848 and a group of 20. Type 11 and 3851 appear in neither
	 * table, so the table lookups return 0 or -1 for them.
	 */
	private static final int[] deviceTypes = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 13, 14};
	private static final int[] serverTypes = {3841, 3842, 3843, 3844, 3845, 3846, 3847, 3848, 3849, 3850, 3852, 3853, 3854};
	private static final int[] typeIntervals = {10, 8, 3, 8, 1, 1, 1, 20, 1, 1, 1, 1, 1};
	/**
	 * createRecord sets this to 0 when it starts a new pass (aRec null) and adds one for each
	 * record it returns.
	 */
	static int recordCount = 0;
	/**
	 * defaultValue and altValue are the only two results getTypeFlag can give: 0 and 1.
	 */
	private static int defaultValue = 0;
	private static int altValue = 1;
	/**
	 * createRecord fills these instance fields: the chosen blob, the getTypeFlag value of its
	 * server type, and an empty note.
	 */
	public BlobRecord record = null;
	public int type = 0;
	public String note = "";

	/**
	 * Returns the next server-type blob, or null. Pass aRec as null to start from the first server
	 * type; pass the previously returned record to resume from its type. A null result comes when
	 * the previous record fails the existsInRange check or when the type walk runs off the end of
	 * the table. For a new pass that has markers, the sync runs first, so the blobs being searched
	 * are rebuilt before the walk.
	 */
	public static HealthSyncRecord createRecord(Context aCtx, DataStore aDb, HealthSyncRecord aRec, ArrayList<SyncMarker> aPms) {
		FitnessPalsSettings.load(aCtx);

		if (aRec == null && aPms != null) {
			WatchSettings settings = WatchSettings.getInstance(aCtx);
			// cut stays -1 for an empty marker list, so the care upload time is set to -1.
			// updateNetDb then treats that as "no previous upload" and looks back two days.
			long cut = -1L;
			int sz = aPms.size();

			if (sz != 0) {
				sz = aPms.size();

				for (int i = 0; i < sz; ++i) {
					SyncMarker tmp = aPms.get(i);
					long ap = tmp.timeAnchor;
					if (cut < ap) {
						cut = ap;
					}
				}
			}

			settings.setCareUploadTime(cut);
			// The current time is passed in seconds because every stored time in this class is in
			// seconds; Date objects are always built as seconds × 1000.
			updateNetDb(aCtx, aDb, settings, System.currentTimeMillis() / 1000L);
		}

		// A new pass starts at serverTypes[0] (3841). A resumed pass starts at the type of the
		// record handed out last time, so the walk continues where it stopped.
		int lm = serverTypes[0];
		if (aRec == null) {
			recordCount = 0;
		} else {
			lm = (int) aRec.record.type;
		}

		boolean b = true;
		if (aRec != null) {
			BlobRecord p = aRec.record;
			// The previous record's own time and type are checked with existsInRange. When that
			// reports false, b stays false, recs stays null, and null is returned.
			b = aDb.existsInRange(p.time, p.time, p.type);
		}

		HealthSyncRecord recs = null;
		if (b) {
			int pi = 0;
			int sz = serverTypes.length;
			BlobRecord p = null;

			while (p == null) {
				p = aDb.getSummary(lm);
				if (p == null) {
					// move on to the next server type
					for (pi = 0; pi < sz - 1; ++pi) {
						if (serverTypes[pi] == lm) {
							lm = serverTypes[pi + 1];
							break;
						}
					}

					// pi ends at sz - 1 both when lm is the last server type (3854) and when lm is
					// not in the table at all. Either way there is nothing further to search, so
					// null is returned.
					if (pi == sz - 1) {
						return null;
					}
				} else {
					// A packed summary is chosen when its span ends after the marker anchor for
					// its type. The span end is the first record's time plus the type's period
					// times the record count. For example, a 3841 blob whose first record is at
					// 1000, holding 3 records, ends at 1000 + 240 × 3 = 1720. It is chosen if the
					// first marker of type 3841 has an anchor below 1720, or if no such marker
					// exists (anchor taken as 0).
					int rc = getRecordCount(p.data);
					if (rc > 0) {
						long mrt = getRecordTime(p.data, 0) + getPeriodSeconds(lm) * rc;
						long lst = 0L;
						if (aPms != null) {
							int pmsSize = aPms.size();

							for (int k = 0; k < pmsSize; ++k) {
								SyncMarker tp = aPms.get(k);
								if (tp.type == lm) {
									lst = tp.timeAnchor;
									break;
								}
							}
						}

						if (mrt > lst) {
							// continue re-tests the while condition with p still set, so the loop
							// ends and this blob is returned.
							continue;
						}
					}

					// A blob with no records, or one whose span is not past the anchor, gets
					// existsInRange called on its own time and type. p is then cleared, and the
					// loop asks getSummary for the same type again.
					long blobTime = p.time;
					aDb.existsInRange(blobTime, blobTime, p.type);
					p = null;
				}
			}

			recs = new HealthSyncRecord();
			recs.record = p;
			// Only 3841, 3848, 3853 and 3854 give a flag of 1; every other server type gives 0.
			recs.type = getTypeFlag(lm);
			recs.note = "";
			++recordCount;
		}

		return recs;
	}

	/**
	 * The low nibble carries encoding version 1. The high nibble is 1 on big-endian hosts, which
	 * gives 17. Every buffer record stores this byte, and updateNetDb splits it back into the two
	 * nibbles for its log line.
	 */
	private static byte getEncodeVersion() {
		byte pv = 1;

		if (isBigEndian()) {
			pv = 17;
		}

		return pv;
	}

	private static boolean isBigEndian() {
		return ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN);
	}

	/**
	 * Does nothing unless aWs reports a pending sync. A latestRecordTime of 0 takes the
	 * settings-only path, which copies just the auth packet. Any other value takes the range path:
	 * it runs syncRecords over a look-back window and stores the value it returns as the new care
	 * upload time. aCtx may be null; then only the user id in the log falls back to "...".
	 */
	public static void updateNetDb(Context aCtx, DataStore aDb, WatchSettings aWs, long latestRecordTime) {
		FitnessPalsSettings store = null;
		if (aCtx != null) {
			store = FitnessPalsSettings.load(aCtx);
		}

		if (aWs.hasPendingSync()) {
			if (latestRecordTime == 0L) {
				long ct = aWs.getPrivacyDiaryTime();
				Logger.logf(TAG, "[I-CAREU](life_uid=%s) ... CASE-A: SETTING UI update configure...", store != null ? store.userId : "...");
				Logger.logf(TAG, "    ## LIFE ENCODE_VER: %d, BIG_ENDIAN:%s ##", getEncodeVersion() & 15, (getEncodeVersion() & 240) != 0 ? "T" : "F");
				Logger.logf(TAG, ">>> COPY NEW DATA TO NET DB (lastRecordTime:%d) >>>", latestRecordTime);
				// A negative privacy diary time means the feature is off. In that case the auth
				// packet is not copied; any time of 0 or more copies it.
				if (ct < 0L) {
					Logger.log(TAG, "    --- PrivacyDiary DISABLE ---");
				} else {
					Date date = new Date(ct * 1000L);
					long year = date.getYear() + 1900;
					long month = date.getMonth() + 1;
					long day = date.getDate();
					Logger.logf(TAG, "    --- PrivacyDiary ENABLE: %d/%d/%d %d:%d:%d ---", year, month, day, date.getHours(), date.getMinutes(), date.getSeconds());
				}

				if (ct >= 0L) {
					// The auth packet's type field serves as the blob time and its code as the
					// blob type. saveBlob is called with its last argument true, as it is
					// everywhere else here except the event-log copy.
					AuthPacket aot = aWs.getAuthPacket();
					aDb.existsInRange(aot.type, aot.type, aot.code);
					boolean ok = aDb.saveBlob(aot.type, aot.code, aot.payload, true);
					Date date = new Date(aot.type * 1000L);
					long year = date.getYear() + 1900;
					long month = date.getMonth() + 1;
					long day = date.getDate();
					Logger.logf(TAG, "        NETDB_SETTING --> DB(%s)", getTypeName((int) aot.code));
					Logger.logf(TAG, "        time:%d/%d/%d %d:%d:%d, len:%d, DB_RET:%s", year, month, day, date.getHours(), date.getMinutes(), date.getSeconds(), aot.payload.length, ok ? "T" : "F");
				}

				Logger.log(TAG, "<<< COPY NEW DATA TO NET DB <<<");
				Logger.log(TAG, " ");
			} else {
				long idx = aWs.getCareUploadTime();
				// The window starts 300 s before the last care upload time. It goes back at most
				// 14 days (1209600 s) after a real upload, or 2 days (172800 s) when the upload
				// time is 0 or less. For example, with latest 1,000,000 and upload time 900,000,
				// idx is 899,700 and the 14-day floor is -209,599, so the sync starts at 899,700.
				// With upload time -1, idx is -301, so cut becomes 1,000,000 - 172,800 + 1 =
				// 827,201.
				idx -= 300L;
				long cut;
				if (idx <= 0L) {
					cut = latestRecordTime - 172800L;
				} else {
					cut = latestRecordTime - 1209600L;
				}

				++cut;
				if (idx >= cut) {
					cut = idx;
				}

				// The sync runs to 300 s past latestRecordTime. syncRecords returns the latest
				// start time among the step, calorie and distance history it processed, or 0 when
				// there was none, and that becomes the new care upload time.
				idx = syncRecords(aCtx, aDb, aWs, cut, 300L + latestRecordTime);
				aWs.setCareUploadTime(idx);
			}
		}
	}

	/**
	 * Decodes every blob of aType from the start of the window containing aFrom up to aTo into
	 * TrackRecord entries, then drops leading entries before aFrom. The payloads are read as
	 * IntervalBuffer records whatever the type, so this suits the heart-rate types 1 and 3841.
	 */
	public static ArrayList<TrackRecord> collectRecordsCompact(DataStore aDb, int aType, long aFrom, long aTo) {
		int idx = getTimeOffset(aType, aFrom);
		long b = getProperRecordTime(aType, aFrom, aTo, idx, true);
		ArrayList<TrackRecord> corcs = new ArrayList<>();
		IntervalBuffer bpr = new IntervalBuffer();
		// Listing starts at the window start, not at aFrom, so the blob whose window contains
		// aFrom is included. Its early samples are trimmed afterwards.
		ArrayList<BlobRecord> dbrcs = aDb.listSummaries(b, aTo, aType);
		BlobRecord brc = null;
		long lrt = 0L;
		boolean sorted = false;
		int sz = dbrcs.size();

		for (int i = 0; i < sz; ++i) {
			brc = dbrcs.get(i);
			if (brc.data != null) {
				long ct = brc.time;
				// Two blobs in a row with the same time mean their entries can interleave, so the
				// list is sorted at the end. lrt starts at 0, so a first blob at time 0 also sets
				// the flag.
				if (ct == lrt) {
					sorted = true;
				}

				// Device type 1 stores one IntervalBuffer record per blob, timed by the blob
				// itself. Other types are packed containers, and each inner record is decoded with
				// its own stored time.
				if (aType == 1) {
					bpr.reset();
					bpr.parseRecord(ct, brc.data);
					bpr.buildEntries(corcs);
				} else {
					int rc = getRecordCount(brc.data);

					for (int k = 0; k < rc; ++k) {
						long recordTime = getRecordTime(brc.data, k);
						byte[] bs = getRecordPayload(brc.data, k);
						bpr.reset();
						bpr.parseRecord(recordTime, bs);
						bpr.buildEntries(corcs);
					}
				}

				lrt = ct;
			}
		}

		// Only leading entries are removed, so trimming relies on the list already being in time
		// order at its front.
		while (!corcs.isEmpty() && corcs.get(0).time < aFrom) {
			corcs.remove(0);
		}

		if (sorted) {
			TrackRecord.sortByTime(corcs);
		}

		return corcs;
	}

	/**
	 * Works like collectRecordsCompact but fills HeartRateEntry objects through buildUiEntries. It
	 * uses the same window alignment, duplicate-time sorting and leading trim.
	 */
	public static ArrayList<HeartRateEntry> collectRecords(DataStore aDb, int aType, long aFrom, long aTo) {
		int idx = getTimeOffset(aType, aFrom);
		long b = getProperRecordTime(aType, aFrom, aTo, idx, true);
		ArrayList<HeartRateEntry> cors = new ArrayList<>();
		IntervalBuffer rpts = new IntervalBuffer();
		ArrayList<BlobRecord> dbrcs = aDb.listSummaries(b, aTo, aType);
		BlobRecord brc = null;
		long lrt = 0L;
		boolean sorted = false;
		int sz = dbrcs.size();

		for (int i = 0; i < sz; ++i) {
			brc = dbrcs.get(i);
			if (brc.data != null) {
				long ct = brc.time;
				if (ct == lrt) {
					sorted = true;
				}

				if (aType == 1) {
					rpts.reset();
					rpts.parseRecord(ct, brc.data);
					rpts.buildUiEntries(cors);
				} else {
					int rc = getRecordCount(brc.data);

					for (int k = 0; k < rc; ++k) {
						long recordTime = getRecordTime(brc.data, k);
						byte[] bs = getRecordPayload(brc.data, k);
						rpts.reset();
						rpts.parseRecord(recordTime, bs);
						rpts.buildUiEntries(cors);
					}
				}

				lrt = ct;
			}
		}

		while (!cors.isEmpty() && cors.get(0).getTime() < aFrom) {
			cors.remove(0);
		}

		if (sorted) {
			HeartRateEntry.sortByTime(cors);
		}

		return cors;
	}

	/**
	 * Returns true only if existsInRange reports true for every server type between its aligned
	 * start and aTo.
	 */
	public static boolean syncAll(DataStore aDb, long aFrom, long aTo) {
		boolean b = true;

		for (int i = 0; i < serverTypes.length; ++i) {
			int idx = getTimeOffset(serverTypes[i], aFrom);
			// aFrom is overwritten on each pass, so each type aligns the value the previous type
			// produced. For example, 100000 becomes 99840 for 3841 (remainder 160 of 240), then
			// 86400 for 3842 (remainder 13440 of 14400).
			aFrom = getProperRecordTime(serverTypes[i], aFrom, aTo, idx, true);
			boolean mt = aDb.existsInRange(aFrom, aTo, serverTypes[i]);
			// mt is computed before the && is applied, so existsInRange runs for all 13 types even
			// after a false result.
			b = b && mt;
		}

		return b;
	}

	// Packed layout: 2-byte record count, then 8-byte time and 2-byte length per record, then the payloads.
	private static byte[] appendRecord(byte[] aOld, long aTime, byte[] aRecord) {
		// Adds one record to a container and returns a new array; aOld is not modified. A null
		// aOld, or one whose count is 0, starts a fresh container.
		int rc = 0;
		if (aOld == null) {
			rc = 0;
		} else {
			rc = getRecordCount(aOld);
		}

		byte[] omt = null;
		int k;
		if (rc == 0) {
			// A first record needs the 2-byte count plus one 10-byte header slot, so its payload
			// starts at byte 12.
			omt = new byte[12 + aRecord.length];

			for (k = 0; k < aRecord.length; ++k) {
				omt[12 + k] = aRecord[k];
			}
		} else {
			omt = new byte[10 + aOld.length + aRecord.length];
			// Existing headers are copied in place, and all old payloads are shifted 10 bytes
			// later to open the new header slot. For example, a 17-byte container holding one
			// 5-byte record, plus a 3-byte record, gives 30 bytes: headers at 0–11, the old
			// payload at 22–26, the new payload at 27–29, and the new header at 12–21.
			k = 2 + 10 * rc;

			for (int i = 0; i < k; ++i) {
				omt[i] = aOld[i];
			}

			for (; k < aOld.length; ++k) {
				omt[k + 10] = aOld[k];
			}

			for (k = 0; k < aRecord.length; ++k) {
				omt[aOld.length + 10 + k] = aRecord[k];
			}
		}

		// The count, time and length are written last, into the slot at index rc - 1. An empty
		// start therefore ends with count 1 and its header at offset 2.
		rc = rc + 1;
		writeRecordCount(omt, (short) rc);
		writeRecordTime(omt, rc - 1, aTime);
		writeRecordLength(omt, rc - 1, (short) aRecord.length);
		return omt;
	}

	// Reads a signed big-endian value of aLen bytes.
	private static long readBigEndian(int aLen, byte[] aBuf, int aStart) {
		// Returns 0 when aBuf is null or too short for aLen bytes at aStart.
		if (aBuf != null && aBuf.length >= aStart + aLen) {
			// The sign mask starts as ...FF80 and is shifted by 8 bits for each extra byte, so it
			// covers the top bit of the aLen-byte value and everything above it. For aLen 2, bytes
			// FF FE give 65534 first; that has bit 15 set, so the mask extends it to -2.
			long signMask = -128L;

			for (int i = 1; i < aLen; ++i) {
				signMask <<= 8;
			}

			long rt = 0L;

			for (int j = 0; j < aLen; ++j) {
				rt <<= 8;
				rt |= aBuf[j + aStart] & 255;
			}

			if ((rt & signMask) != 0L) {
				rt |= signMask;
			}

			return rt;
		}

		return 0L;
	}

	private static int getTypeFlag(int typeId) {
		// Cases 3841, 3848, 3853 and 3854 set altValue and then fall into default, which returns
		// the result. All other types return defaultValue.
		int rs = defaultValue;
		switch(typeId) {
		case 3841:
		case 3848:
		case 3853:
		case 3854:
			rs = altValue;
		default:
			return rs;
		}
	}

	/**
	 * Gives the label used in log lines for a device or server type. Any type outside the two
	 * tables gives the unknown label.
	 */
	private static String getTypeName(int aType) {
		String rs = "DB_TYPE: unknow";
		switch(aType) {
			case 1: rs = "DEVICE_HRM"; break;
			case 2: rs = "DEVICE_STEP"; break;
			case 3: rs = "DEVICE_CAL"; break;
			case 4: rs = "DEVICE_DIST"; break;
			case 5: rs = "DEVICE_SLEEP"; break;
			case 6: rs = "DEVICE_DIARYINFO"; break;
			case 7: rs = "DEVICE_SETTING"; break;
			case 8: rs = "DEVICE_LOC"; break;
			case 9: rs = "DEVICE_GRAPHINFO"; break;
			case 10: rs = "DEVICE_WORKOUT"; break;
			case 12: rs = "DEVICE_WEIGHT"; break;
			case 13: rs = "DEVICE_EVTLOG_SLEEP"; break;
			case 14: rs = "DEVICE_EVTLOG_SPORT"; break;
			case 3841: rs = "SERVER_HRM"; break;
			case 3842: rs = "SERVER_STEP"; break;
			case 3843: rs = "SERVER_CAL"; break;
			case 3844: rs = "SERVER_DIST"; break;
			case 3845: rs = "SERVER_SLEEP"; break;
			case 3846: rs = "SERVER_DIARYINFO"; break;
			case 3847: rs = "SERVER_SETTING"; break;
			case 3848: rs = "SERVER_LOC"; break;
			case 3849: rs = "SERVER_GRAPHINFO"; break;
			case 3850: rs = "SERVER_WORKOUT"; break;
			case 3852: rs = "SERVER_WEIGHT"; break;
			case 3853: rs = "SERVER_EVTLOG_SLEEP"; break;
			case 3854: rs = "SERVER_EVTLOG_SPORT"; break;
			default: break;
		}

		return rs;
	}

	/**
	 * Looks up only deviceTypes, so any server type gives 0. packRecords treats 0 as ungrouped.
	 */
	private static int getTypeInterval(int atype) {
		for (int i = 0; i < deviceTypes.length; ++i) {
			if (atype == deviceTypes[i]) {
				return typeIntervals[i];
			}
		}

		return 0;
	}

	/**
	 * Returns null when aRecords is null or aIndex is not below the count. The payload offset adds
	 * up the lengths of the earlier records after the header block. For example, with 2 records of
	 * lengths 5 and 3, index 1 starts at 2 + 20 + 5 = 27.
	 */
	private static byte[] getRecordPayload(byte[] aRecords, int aIndex) {
		if (aRecords == null) {
			return null;
		} else {
			int rc = getRecordCount(aRecords);
			byte[] rs = null;
			if (aIndex < rc) {
				int len = getRecordLength(aRecords, aIndex);
				rs = new byte[len];
				short ofs = 0;

				for (int i = 0; i < aIndex; ++i) {
					ofs += getRecordLength(aRecords, i);
				}

				int start = 2 + 10 * rc + ofs;

				for (int i = 0; i < len; ++i) {
					rs[i] = aRecords[start + i];
				}
			}

			return rs;
		}
	}

	private static short getRecordLength(byte[] aRec, int aIndex) {
		// Header slot i starts at 2 + 10 × i: 8 bytes of time, then 2 bytes of length at offset
		// +8.
		long rl = readBigEndian(2, aRec, 2 + 8 + aIndex * 10);
		return (short) ((int) rl);
	}

	private static long getRecordTime(byte[] aRecords, int aIndex) {
		long ts = readBigEndian(8, aRecords, 2 + aIndex * 10);
		return ts;
	}

	private static short getRecordCount(byte[] aRec) {
		// The count is read as a signed 2-byte value from the container's first two bytes.
		long cc = readBigEndian(2, aRec, 0);
		return (short) ((int) cc);
	}

	/**
	 * Returns how many seconds aTime lies past the start of its type's storage window. Heart rate
	 * (1, 3841) uses 240 s windows; steps, calories and distance use 14400 s windows; day-based
	 * types use the local calendar day. All other types give 0, so their window start is the time
	 * itself. For example, type 1 at 1000 gives 1000 % 240 = 40.
	 */
	private static int getTimeOffset(int atype, long aTime) {
		int rs = 0;
		Date rt;
		switch(atype) {
			case 1:
				rs = (int) (aTime % 240L);
				break;
			case 2:
			case 3:
			case 4:
				rs = (int) (aTime % 14400L);
				break;
			case 3841:
				rs = (int) (aTime % 240L);
				break;
			case 3842:
			case 3843:
			case 3844:
				// This case has no break, so it falls through to the group below, which only
				// breaks; the remainder just computed is kept.
				rs = (int) (aTime % 14400L);
			case 5:
			case 7:
			case 8:
			case 10:
			case 3845:
			case 3847:
			case 3848:
			case 3850:
			case 3851:
			case 3853:
			case 3854:
				break;
			case 6:
			case 3846:
				// Seconds since local midnight in the default time zone, taken from the Date
				// getters.
				rt = new Date(aTime * 1000L);
				rs = rt.getHours() * 3600 + rt.getMinutes() * 60 + rt.getSeconds();
				break;
			case 9:
			case 3849:
				rt = new Date(aTime * 1000L);
				rs = rt.getHours() * 3600 + rt.getMinutes() * 60 + rt.getSeconds();
				break;
			case 12:
			case 13:
			case 14:
			case 3852:
			default:
				rs = 0;
		}

		return rs;
	}

	/**
	 * Turns a time and its offset from getTimeOffset into the window start. With doLog set, it
	 * logs the requested range and any change to the begin time. The buffers pass false so that
	 * per-sample calls do not log.
	 */
	private static long getProperRecordTime(int aType, long aTime, long aTo, int aOffset, boolean doLog) {
		if (doLog) {
			Date k = new Date(aTime * 1000L);
			long h = k.getYear() + 1900;
			long m = k.getMonth() + 1;
			long s = k.getDate();
			if (aTo > 0L) {
				Date toDate = new Date(aTo * 1000L);
				long toYear = toDate.getYear() + 1900;
				long toMonth = toDate.getMonth() + 1;
				long toDay = toDate.getDate();
				Logger.logf(TAG, "--> _getProperRecordTm() FM DB(%s) ... from: %d/%d/%d %d:%d:%d ~ %d/%d/%d %d:%d:%d", getTypeName(aType), h, m, s, k.getHours(), k.getMinutes(), k.getSeconds(), toYear, toMonth, toDay, toDate.getHours(), toDate.getMinutes(), toDate.getSeconds());
			} else {
				Logger.logf(TAG, "--> _getProperRecordTm() FM DB(%s) ... from: %d/%d/%d %d:%d:%d", getTypeName(aType), h, m, s, k.getHours(), k.getMinutes(), k.getSeconds());
			}
		}

		// The start is clamped at 0, so a time smaller than its offset still gives a valid window.
		long mst = aTime - aOffset;
		if (mst <= 0L) {
			mst = 0L;
		}

		if (doLog && aTime != mst) {
			Date ms = new Date(mst * 1000L);
			long year = ms.getYear() + 1900;
			long month = ms.getMonth() + 1;
			long day = ms.getDate();
			Logger.logf(TAG, "    --> change bgn time to: %d/%d/%d %d:%d:%d (offset:%d sec.)", year, month, day, ms.getHours(), ms.getMinutes(), ms.getSeconds(), aOffset);
		}

		return mst;
	}

	/**
	 * Gives the length in seconds of one packed record's window: 240 for heart rate and 14400 for
	 * steps, calories and distance, on both the device and server side. Every other type gives 0,
	 * so createRecord's span for those types is just the first record's time.
	 */
	private static long getPeriodSeconds(int aType) {
		long rs = 0L;
		switch(aType) {
			case 1:
				rs = 240L;
				break;
			case 2:
				rs = 14400L;
				break;
			case 3:
				rs = 14400L;
				break;
			case 4:
				rs = 14400L;
				break;
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			default:
				break;
			case 3841:
				rs = 240L;
				break;
			case 3842:
				rs = 14400L;
				break;
			case 3843:
				rs = 14400L;
				break;
			case 3844:
				rs = 14400L;
				break;
			case 3845:
			case 3846:
			case 3847:
			case 3850:
			case 3849:
			case 3851:
			case 3853:
			case 3854:
				rs = 0L;
				break;
			case 3848:
			case 3852:
			case 13:
			case 14:
				;
		}

		return rs;
	}

	// Maps a device type to its server type and back; -1 if unknown.
	private static int toServerType(int deviceType) {
		int i;
		for (i = 0; i < deviceTypes.length; ++i) {
			if (deviceType == deviceTypes[i]) {
				return serverTypes[i];
			}
		}

		for (i = 0; i < serverTypes.length; ++i) {
			if (deviceType == serverTypes[i]) {
				return deviceTypes[i];
			}
		}

		return -1;
	}

	/**
	 * Writes the low aLen bytes of aValue most significant first. Higher bits are dropped. When
	 * aBuf is null or too short nothing is written, and no error is reported.
	 */
	private static void writeBigEndian(long aValue, int aLen, byte[] aBuf, int aStart) {
		if (aBuf != null) {
			if (aBuf.length >= aStart + aLen) {
				long b = aValue;

				for (int i = aLen - 1; i >= 0; --i) {
					byte a = (byte) ((int) (b & 255L));
					aBuf[aStart + i] = a;
					b >>= 8;
				}
			}
		}
	}

	private static void writeRecordLength(byte[] aRec, int aIndex, short aLength) {
		writeBigEndian((long) aLength, 2, aRec, 2 + 8 + aIndex * 10);
	}

	private static void writeRecordTime(byte[] aRec, int aIndex, long aTime) {
		writeBigEndian(aTime, 8, aRec, 2 + aIndex * 10);
	}

	private static void writeRecordCount(byte[] aRec, short aCount) {
		writeBigEndian((long) aCount, 2, aRec, 0);
	}

	/**
	 * Runs once per type pair and rebuilds the server-side data for the range [aFrom, aTo]. Types
	 * whose privacy time is negative are skipped. It returns the greatest history start time seen
	 * in the step, calorie and distance branches, or 0 when they had no history.
	 */
	private static long syncRecords(Context aCtx, DataStore aDb, WatchSettings aWs, long aFrom, long aTo) {
		long cut = 0L;

		for (int i = 0; i < deviceTypes.length; ++i) {
			long rt;
			// Each type takes a lower time bound from a privacy setting. Most types use the diary
			// time, location uses the GPS time, and the two event logs use 0; a negative bound
			// skips the type.
			switch(serverTypes[i]) {
				case 3841:
				case 3842:
				case 3843:
				case 3844:
				case 3845:
				case 3846:
				case 3847:
				case 3849:
				case 3850:
				case 3852:
					rt = aWs.getPrivacyDiaryTime();
					break;
				case 3848:
					rt = aWs.getPrivacyGpsTime();
					break;
				case 3853:
				case 3854:
					rt = 0L;
					break;
				default:
					rt = -1L;
			}

			if (rt >= 0L) {
				Date rtDate = new Date(rt * 1000L);
				// A positive bound is cut back to local midnight. Sleep and workout then go back
				// one more day (86400 s), so entries that began the evening before are included.
				if (rt > 0L) {
					rt -= (long) (rtDate.getHours() * 3600 + rtDate.getMinutes() * 60 + rtDate.getSeconds());
				}

				if (serverTypes[i] == 3845 || serverTypes[i] == 3850) {
					rt -= 86400L;
				}

				// mbgn is the later of aFrom and the privacy bound.
				long mbgn = rt;
				if (aFrom >= rt) {
					mbgn = aFrom;
				}

				switch(serverTypes[i]) {
					case 3841: {
						// Device heart-rate blobs are already in IntervalBuffer form, so they are
						// packed straight into 3841 without rebuilding.
						packRecords(aDb, deviceTypes[i], mbgn, aTo, 0L);
						break;
					}
					case 3842: {
						int offset = getTimeOffset(deviceTypes[i], mbgn);
						long bgn = getProperRecordTime(deviceTypes[i], mbgn, aTo, offset, true);
						// Each history range's start becomes the sample time and its end, cast to
						// int, the sample value. RecordBuffer stores the results in 4-hour
						// windows.
						ArrayList<TimeRange> history = ActivityRecorder.fetchHistory(aDb, 104, bgn, aTo);
						aDb.existsInRange(0L, aTo, deviceTypes[i]);
						int count = history.size();
						RecordBuffer buffer = new RecordBuffer();

						for (int j = 0; j < count; ++j) {
							TimeRange range = history.get(j);
							long start = range.getStart();
							long end = range.getEnd();
							buffer.addSample(aDb, deviceTypes[i], start, (int) end);
						}

						// The last open window is flushed before packRecords runs; otherwise its
						// samples would be missing from the packed server blobs.
						buffer.flush(aDb, deviceTypes[i]);
						packRecords(aDb, deviceTypes[i], bgn, aTo, 0L);
						aDb.existsInRange(0L, aTo, deviceTypes[i]);
						// The history is taken to be in time order, so the last range's start
						// counts as the newest. The maximum across branches is what updateNetDb
						// stores.
						if (count > 0) {
							long last = history.get(count - 1).getStart();
							if (cut < last) {
								cut = last;
							}
						}
						break;
					}
					case 3843: {
						Date day = new Date(mbgn * 1000L);
						// Unlike steps and distance, calories start from local midnight of mbgn
						// rather than from the start of its 4-hour window.
						long bgn = mbgn - (day.getHours() * 3600 + day.getMinutes() * 60 + day.getSeconds());
						ArrayList<TimeRange> history = ActivityRecorder.fetchHistory(aDb, 105, bgn, aTo);
						aDb.existsInRange(0L, aTo, deviceTypes[i]);
						int count = history.size();
						MinuteBuffer buffer = new MinuteBuffer();

						for (int j = 0; j < count; ++j) {
							TimeRange range = history.get(j);
							long start = range.getStart();
							long end = range.getEnd();
							buffer.addSample(aDb, deviceTypes[i], start, (int) end);
						}

						buffer.flush(aDb, deviceTypes[i]);
						packRecords(aDb, deviceTypes[i], bgn, aTo, 0L);
						aDb.existsInRange(0L, aTo, deviceTypes[i]);
						if (count > 0) {
							long last = history.get(count - 1).getStart();
							if (cut < last) {
								cut = last;
							}
						}
						break;
					}
					case 3844: {
						int offset = getTimeOffset(deviceTypes[i], mbgn);
						long bgn = getProperRecordTime(deviceTypes[i], mbgn, aTo, offset, true);
						ArrayList<TimeRange> history = ActivityRecorder.fetchHistory(aDb, 109, bgn, aTo);
						aDb.existsInRange(0L, aTo, deviceTypes[i]);
						int count = history.size();
						EntryBuffer buffer = new EntryBuffer();

						for (int j = 0; j < count; ++j) {
							TimeRange range = history.get(j);
							long start = range.getStart();
							long end = range.getEnd();
							buffer.addSample(aDb, deviceTypes[i], start, (int) end);
						}

						buffer.flush(aDb, deviceTypes[i]);
						packRecords(aDb, deviceTypes[i], bgn, aTo, 0L);
						aDb.existsInRange(0L, aTo, deviceTypes[i]);
						if (count > 0) {
							long last = history.get(count - 1).getStart();
							if (cut < last) {
								cut = last;
							}
						}
						break;
					}
					case 3845: {
						// The sleep range begins at the earlier of mbgn and the record time of
						// that day's diary, if a diary exists.
						DailyRecord diary = ActivityRecorder.getDiaryOfDay(aDb, mbgn);
						long bgn;
						if (diary != null) {
							bgn = diary.getRecordTime();
							if (mbgn <= bgn) {
								bgn = mbgn;
							}
						} else {
							bgn = mbgn;
						}

						ArrayList<TimeRange> history = ActivityRecorder.fetchHistory(aDb, 107, bgn, aTo);
						int count = history.size();
						// All sleep ranges go into one JSON object: OS, COUNT, and a TIME_j and
						// TYPE_j pair per range. It is saved once under server type 3845 at bgn. A
						// failed put is skipped silently, so the object may lack that key.
						JSONObject json = new JSONObject();

						try {
							json.put("OS", "Android");
							json.put("COUNT", count);
						} catch (Exception e) {
						}

						for (int j = 0; j < count; ++j) {
							TimeRange range = history.get(j);
							long start = range.getStart();
							long kind = range.getEnd();

							try {
								json.put(String.format("TIME_%d", j), start);
								json.put(String.format("TYPE_%d", j), kind);
							} catch (Exception e) {
							}

							Date date = new Date(start * 1000L);
							long year = date.getYear() + 1900;
							long month = date.getMonth() + 1;
							long day = date.getDate();
							Logger.logf(TAG, "        DEVDB_SLEEP --> WR to DB(%s) ... time:%d/%d/%d %d:%d:%d type:%d", getTypeName(serverTypes[i]), year, month, day, date.getHours(), date.getMinutes(), date.getSeconds(), kind);
						}

						String sts = json.toString();
						byte[] bytes = sts.getBytes();
						Logger.log(TAG, "    ======= DUMP_SLEEP =======");
						ActivityRecorder.discardItems(history);
						Logger.log(TAG, "    ======= DUMP_SLEEP =======");
						boolean ok = aDb.saveBlob(bgn, serverTypes[i], bytes, true);
						Date date = new Date(bgn * 1000L);
						long year = date.getYear() + 1900;
						long month = date.getMonth() + 1;
						long day = date.getDate();
						Logger.logf(TAG, "        NETDB_SLEEP --> DB(%s)", getTypeName(serverTypes[i]));
						Logger.logf(TAG, "        time:%d/%d/%d %d:%d:%d, len:%d, DB_RET:%s", year, month, day, date.getHours(), date.getMinutes(), date.getSeconds(), bytes.length, ok ? "T" : "F");
						Logger.logf(TAG, "        data: %s", sts);
						break;
					}
					case 3846: {
						// For each diary in range, the step, calorie and distance totals of its
						// local day are stored back on the diary. It is then saved as a device
						// type 6 blob at local midnight, and packRecords moves those blobs to
						// 3846.
						ArrayList<DailyRecord> diaries = ActivityRecorder.loadDiariesWithin(aDb, mbgn, aTo, 1L);
						aDb.existsInRange(0L, aTo, deviceTypes[i]);
						int count = diaries.size();

						for (int j = 0; j < count; ++j) {
							DailyRecord diary = diaries.get(j);
							long sc = diary.getDate();
							Date date = new Date(sc * 1000L);
							long dayStart = sc - (date.getHours() * 3600 + date.getMinutes() * 60 + date.getSeconds());
							// The day runs from local midnight to 86399 s later, both ends
							// included. The distance sum is divided by 100 before it is stored.
							long dayEnd = 86400L + dayStart - 1L;
							long steps = ActivityRecorder.sumHistory(aDb, dayStart, dayEnd, 104);
							long calories = ActivityRecorder.sumHistory(aDb, dayStart, dayEnd, 105);
							long distance = ActivityRecorder.sumHistory(aDb, dayStart, dayEnd, 109) / 100L;
							diary.setCompSteps(steps);
							diary.setCompCalories(calories);
							diary.setCompDistance(distance);
							diary.computeZones(aCtx);
							byte[] bytes = DailyRecord.toJson(aCtx, diary).getBytes();
							boolean ok = aDb.saveBlob(dayStart, deviceTypes[i], bytes, true);
							Date dayDate = new Date(dayStart * 1000L);
							long year = dayDate.getYear() + 1900;
							long month = dayDate.getMonth() + 1;
							long day = dayDate.getDate();
							Logger.logf(TAG, "        DEVDB_DIARYINFO --> DB(%s)", getTypeName(deviceTypes[i]));
							Logger.logf(TAG, "        time:%d/%d/%d %d:%d:%d, len:%d, DB_RET:%s", year, month, day, dayDate.getHours(), dayDate.getMinutes(), dayDate.getSeconds(), bytes.length, ok ? "T" : "F");
						}

						int packed = packRecords(aDb, deviceTypes[i], mbgn, aTo, 0L);
						if (packed != 0) {
							Logger.log(TAG, "    ======= PACK DIARY =======");
							Logger.logf(TAG, "    NETDB_DIARY DATA COUNT:%d", packed);
							Logger.log(TAG, "    ==========================");
						}

						aDb.existsInRange(0L, aTo, deviceTypes[i]);
						Logger.log(TAG, ">>> TRACE_DIARYINFO >>>");
						// The trace reads every diary blob up to aTo back through fromJson into a
						// new DailyRecord, and logs the count with the range. The parsed records
						// are not kept.
						ArrayList<BlobRecord> records = aDb.listSummaries(0L, aTo, serverTypes[i]);
						int recCount = records.size();
						Date fromDate = new Date(0L);
						long fromYear = fromDate.getYear() + 1900;
						long fromMonth = fromDate.getMonth() + 1;
						long fromDay = fromDate.getDate();
						Date toDate = new Date(aTo * 1000L);
						long toYear = toDate.getYear() + 1900;
						int toMonth = toDate.getMonth() + 1;
						int toDay = toDate.getDate();
						Logger.logf(TAG, "        NETDB_DIARYINFO (count:%d) FM DB(%s) ... %d/%d/%d %d:%d:%d~%d/%d/%d %d:%d:%d", recCount, getTypeName(deviceTypes[i]), fromYear, fromMonth, fromDay, fromDate.getHours(), fromDate.getMinutes(), fromDate.getSeconds(), toYear, (long) toMonth, (long) toDay, toDate.getHours(), toDate.getMinutes(), toDate.getSeconds());

						for (int j = 0; j < recCount; ++j) {
							BlobRecord rec = records.get(j);
							if (rec.data != null) {
								String text = new String(rec.data);
								DailyRecord.fromJson(new DailyRecord(), text);
							}
						}

						Logger.log(TAG, "<<< TRACE_DIARYINFO <<<");
						break;
					}
					case 3847: {
						AuthPacket pq = aWs.getAuthPacket();
						// Settings bypass packRecords: the auth packet is written directly, timed
						// by its type field and stored under its code as the type.
						aDb.existsInRange(mbgn, aTo, serverTypes[i]);
						boolean ok = aDb.saveBlob(pq.type, pq.code, pq.payload, true);
						Date date = new Date(pq.type * 1000L);
						long year = date.getYear() + 1900;
						long month = date.getMonth() + 1;
						long day = date.getDate();
						Logger.logf(TAG, "        NETDB_SETTING --> DB(%s)", getTypeName((int) pq.code));
						Logger.logf(TAG, "        time:%d/%d/%d %d:%d:%d, len:%d, DB_RET:%s", year, month, day, date.getHours(), date.getMinutes(), date.getSeconds(), pq.payload.length, ok ? "T" : "F");
						break;
					}
					case 3848: {
						// Location blobs of device type 8 are packed 20 per container, the group
						// size in typeIntervals.
						int packed = packRecords(aDb, 8, mbgn, aTo, 0L);
						if (packed != 0) {
							Logger.log(TAG, "    ====== NETDB_LOC ======");
							Logger.logf(TAG, "    NETDB_LOC DATA COUNT:%d", packed);
							Logger.log(TAG, "    =======================");
						}
						break;
					}
					case 3849: {
						ArrayList<DailyRecord> diaries = ActivityRecorder.loadDiariesWithin(aDb, mbgn, aTo, 1L);
						aDb.existsInRange(0L, aTo, deviceTypes[i]);
						int count = diaries.size();

						for (int j = 0; j < count; ++j) {
							DailyRecord diary = diaries.get(j);
							// Only diaries that have a stored SyncConfig under their record id
							// produce a device type 9 blob. Diaries without one are skipped.
							SyncConfig config = aDb.getRecord(diary.getRecordId());
							if (config != null) {
								long sc = diary.getDate();
								Date date = new Date(sc * 1000L);
								long dayStart = sc - (date.getHours() * 3600 + date.getMinutes() * 60 + date.getSeconds());
								byte[] bytes = SyncConfig.toJsonString(aCtx, config).getBytes();
								boolean ok = aDb.saveBlob(dayStart, deviceTypes[i], bytes, true);
								Date dayDate = new Date(dayStart * 1000L);
								long year = dayDate.getYear() + 1900;
								long month = dayDate.getMonth() + 1;
								long day = dayDate.getDate();
								Logger.logf(TAG, "        DEVDB_CHARTEXINFO --> DB(%s)", getTypeName(deviceTypes[i]));
								Logger.logf(TAG, "        time:%d/%d/%d %d:%d:%d, len:%d, DB_RET:%s", year, month, day, dayDate.getHours(), dayDate.getMinutes(), dayDate.getSeconds(), bytes.length, ok ? "T" : "F");
							}
						}

						Logger.log(TAG, ">>> TRACE_GRAPHINFO >>>");
						ArrayList<BlobRecord> records = aDb.listSummaries(0L, aTo, deviceTypes[i]);
						int recCount = records.size();
						Date fromDate = new Date(0L);
						long fromYear = fromDate.getYear() + 1900;
						long fromMonth = fromDate.getMonth() + 1;
						long fromDay = fromDate.getDate();
						Date toDate = new Date(aTo * 1000L);
						long toYear = toDate.getYear() + 1900;
						int toMonth = toDate.getMonth();
						long toDay = toDate.getDate();
						Logger.logf(TAG, "        NETDB_CHARTEXINFO (count:%d) FM DB(%s) ... %d/%d/%d %d:%d:%d~%d/%d/%d %d:%d:%d", recCount, getTypeName(deviceTypes[i]), fromYear, fromMonth, fromDay, fromDate.getHours(), fromDate.getMinutes(), fromDate.getSeconds(), toYear, (long) (toMonth + 1), toDay, toDate.getHours(), toDate.getMinutes(), toDate.getSeconds());

						for (int j = 0; j < recCount; ++j) {
							BlobRecord rec = records.get(j);
							if (rec.data != null) {
								String text = new String(rec.data);
								SyncConfig.fromJsonString(new SyncConfig(), text);
							}
						}

						Logger.log(TAG, "<<< TRACE_GRAPHINFO <<<");
						int packed = packRecords(aDb, deviceTypes[i], mbgn, aTo, 0L);
						if (packed != 0) {
							Logger.log(TAG, "    ======== PACK GRAPHINFO ======");
							Logger.logf(TAG, "    NETDB_GRAPHINFO DATA COUNT:%d", packed);
							Logger.log(TAG, "    ==============================");
						}

						aDb.existsInRange(0L, aTo, deviceTypes[i]);
						break;
					}
					case 3850: {
						// Each workout is saved as its own device type 10 blob at its start time.
						// Since group size 1 still counts as grouped, packRecords then wraps each
						// one in a one-record container under 3850.
						ArrayList<ExerciseSummary> workouts = aDb.getRecordsInRange(mbgn, aTo, 1L);
						aDb.existsInRange(0L, aTo, deviceTypes[i]);
						int count = workouts.size();

						for (int j = 0; j < count; ++j) {
							ExerciseSummary workout = workouts.get(j);
							long workoutTime = workout.getTime();
							byte[] bytes = ExerciseSummary.toJson(aCtx, workout).getBytes();
							aDb.existsInRange(workoutTime, workoutTime, deviceTypes[i]);
							boolean ok = aDb.saveBlob(workoutTime, deviceTypes[i], bytes, true);
							Date date = new Date(workoutTime * 1000L);
							long year = date.getYear() + 1900;
							long month = date.getMonth() + 1;
							long day = date.getDate();
							Logger.logf(TAG, "        DEVDB_WORKOUTINFO --> DB(%s)", getTypeName(deviceTypes[i]));
							Logger.logf(TAG, "        time:%d/%d/%d %d:%d:%d, len:%d, DB_RET:%s", year, month, day, date.getHours(), date.getMinutes(), date.getSeconds(), bytes.length, ok ? "T" : "F");
						}

						Logger.log(TAG, ">>> TRACE_WORKOUTINFO >>>");
						ArrayList<BlobRecord> records = aDb.listSummaries(0L, aTo, deviceTypes[i]);
						int recCount = records.size();
						Date fromDate = new Date(0L);
						long fromYear = fromDate.getYear() + 1900;
						long fromMonth = fromDate.getMonth() + 1;
						long fromDay = fromDate.getDate();
						Date toDate = new Date(aTo * 1000L);
						long toYear = toDate.getYear() + 1900;
						long toMonth = toDate.getMonth() + 1;
						long toDay = toDate.getDate();
						Logger.logf(TAG, "        NETDB_WORKOUTINFO (count:%d) FM DB(%s) ... %d/%d/%d %d:%d:%d~%d/%d/%d %d:%d:%d", recCount, getTypeName(deviceTypes[i]), fromYear, fromMonth, fromDay, fromDate.getHours(), fromDate.getMinutes(), fromDate.getSeconds(), toYear, toMonth, toDay, toDate.getHours(), toDate.getMinutes(), toDate.getSeconds());

						for (int j = 0; j < recCount; ++j) {
							BlobRecord rec = records.get(j);
							if (rec.data != null) {
								String text = new String(rec.data);
								ExerciseSummary.fillFromJson(new ExerciseSummary(), text);
							}
						}

						Logger.log(TAG, "<<< TRACE_WORKOUTINFO <<<");
						int packed = packRecords(aDb, deviceTypes[i], mbgn, aTo, 0L);
						if (packed != 0) {
							Logger.log(TAG, "    ======== PACK WORKOUT ======");
							Logger.logf(TAG, "    NETDB_WORKOUT DATA COUNT:%d", packed);
							Logger.log(TAG, "    ============================");
						}

						aDb.existsInRange(0L, aTo, deviceTypes[i]);
						break;
					}
					case 3852: {
						// Weight data is rebuilt as a whole and always saved at time 0 under 3852,
						// not at a per-entry time.
						String weightJson = new DataManager(null).buildDayJson();
						byte[] bytes = weightJson.getBytes();
						aDb.existsInRange(0L, aTo, serverTypes[i]);
						boolean ok = aDb.saveBlob(0L, serverTypes[i], bytes, true);
						Date date = new Date(0L);
						long year = date.getYear() + 1900;
						long month = date.getMonth() + 1;
						long day = date.getDate();
						Logger.logf(TAG, "weightToString() ... %s", weightJson);
						Logger.logf(TAG, "        NETDB_WEIGHT --> DB(%s)", getTypeName(serverTypes[i]));
						Logger.logf(TAG, "        time:%d/%d/%d %d:%d:%d, len:%d, DB_RET:%s", year, month, day, date.getHours(), date.getMinutes(), date.getSeconds(), bytes.length, ok ? "T" : "F");
						break;
					}
					case 3853:
					case 3854: {
						// Event-log blobs are copied over unchanged. The JSON parse only feeds the
						// log lines, reading evt_count entries of evt_k, usr_k and care_k.
						ArrayList<BlobRecord> records = aDb.listSummaries(0L, aTo, deviceTypes[i]);
						int count = records.size();
						Logger.log(TAG, ">>> NETDB_EVTLOG_HEALTH >>>");
						Date fromDate = new Date(0L);
						long fromYear = fromDate.getYear() + 1900;
						long fromMonth = fromDate.getMonth() + 1;
						long fromDay = fromDate.getDate();
						Date toDate = new Date(aTo * 1000L);
						long toYear = toDate.getYear() + 1900;
						int toMonth = toDate.getMonth() + 1;
						int toDay = toDate.getDate();
						Logger.logf(TAG, "        move to NETDB_EVTLOG_HEALTH (count:%d) FM DB(%s) ... %d/%d/%d %d:%d:%d~%d/%d/%d %d:%d:%d", count, getTypeName(serverTypes[i]), fromYear, fromMonth, fromDay, fromDate.getHours(), fromDate.getMinutes(), fromDate.getSeconds(), toYear, (long) toMonth, (long) toDay, toDate.getHours(), toDate.getMinutes(), toDate.getSeconds());

						for (int j = 0; j < count; ++j) {
							BlobRecord rec = records.get(j);
							if (rec.data != null) {
								Date recDate = new Date(rec.time * 1000L);
								long year = recDate.getYear() + 1900;
								long month = recDate.getMonth() + 1;
								long day = recDate.getDate();
								String text = new String(rec.data);

								try {
									JSONObject json = new JSONObject(text);
									int evtCount = json.optInt("evt_count");

									for (int k = 0; k < evtCount; ++k) {
										String evtKey = String.format("evt_%d", k);
										String usrKey = String.format("usr_%d", k);
										String careKey = String.format("care_%d", k);
										String evt = json.optString(evtKey);
										long userId = json.optLong(usrKey);
										long careId = json.optLong(careKey);
										EventRecord event = new EventRecord();
										event.fromJson(evt);
										event.setLongValue(userId);
										Logger.logf(TAG, "    %s (usr_id:%d)(care_id:%d)", evtKey, userId, careId);
										Logger.logf(TAG, "    %d/%d/%d %d:%d:%d - eventData ...= %s", year, month, day, recDate.getHours(), recDate.getMinutes(), recDate.getSeconds(), event.toJson());
									}
								} catch (Exception e) {
								}

								// The copy happens even when parsing threw, because the catch is
								// empty. Its last argument is false, unlike every other saveBlob
								// call here.
								aDb.saveBlob(rec.time, serverTypes[i], rec.data, false);
							}
						}

						aDb.existsInRange(0L, aTo, deviceTypes[i]);
						Logger.log(TAG, "<<< NETDB_EVTLOG_HEALTH <<<");
						break;
					}
					default:
						break;
				}
			}
		}

		return cut;
	}

	/**
	 * Moves the blobs of device type aType whose times fall in the window-aligned range up to aEnd
	 * into server type toServerType(aType). It returns the number of blobs listed, including any
	 * with null data, not the number saved.
	 */
	public static int packRecords(DataStore aDb, int aType, long aBgn, long aEnd, long aLatestTime) {
		int realType = toServerType(aType);
		int groupSize = getTypeInterval(aType);
		boolean grouped = false;
		// Every entry in typeIntervals is non-zero, so every device type packs grouped. The
		// ungrouped unpacking branch runs only when aType is a server type or unknown.
		if (groupSize != 0) {
			grouped = true;
		}

		int offset = getTimeOffset(aType, aBgn);
		long bgn = getProperRecordTime(aType, aBgn, aEnd, offset, true);
		ArrayList<BlobRecord> dbrcs = aDb.listSummaries(bgn, aEnd, aType);
		int sz = dbrcs.size();
		byte[] obuf = null;
		BlobRecord brc = null;
		int bcnt = 0;

		for (int i = 0; i < sz; ++i) {
			brc = dbrcs.get(i);
			if (brc.data != null) {
				if (grouped) {
					// collect records into one packed blob until the group is full
					obuf = appendRecord(obuf, brc.time, brc.data);
					++bcnt;
					// A container is saved, timed by its first record, once it holds groupSize
					// records. For example, 23 heart-rate blobs with group 10 give containers of
					// 10, 10 and, after the loop, 3.
					if (bcnt >= groupSize) {
						long ofs = getRecordTime(obuf, 0);
						getRecordCount(obuf);
						aDb.saveBlob(ofs, realType, obuf, true);
						obuf = null;
						bcnt = 0;
					}
				} else {
					int rc = getRecordCount(brc.data);

					for (int j = 0; j < rc; ++j) {
						long ets = getRecordTime(brc.data, j);
						byte[] payload = getRecordPayload(brc.data, j);
						// aLatestTime filters only the ungrouped branch; every caller shown passes
						// 0.
						if (ets >= aLatestTime) {
							aDb.saveBlob(ets, realType, payload, true);
						}
					}
				}
			}
		}

		// The last, partly filled group is saved here, so no records are lost when the count is
		// not a multiple of groupSize.
		if (grouped) {
			if (obuf != null) {
				long firstTime = getRecordTime(obuf, 0);
				getRecordCount(obuf);
				aDb.saveBlob(firstTime, realType, obuf, true);
			}
		}

		return sz;
	}

	/**
	 * Holds one 4-hour window as 240 per-minute totals. Each total is a 2-byte big-endian value,
	 * which accounts for 480 bytes. The stored record is 482 bytes: a version byte, a kind byte,
	 * then the totals.
	 */
	public static class MinuteBuffer {

		public long startTime;
		public byte kind;
		public byte[] data = new byte[480];

		public MinuteBuffer() {
			this.reset();
		}

		/**
		 * Adds aVal to the counter for minute aSec / 60. An offset of 3725 s, for example, lands
		 * in minute 62 at bytes 124–125. It always returns false, so the flush-and-retry step in
		 * addSample never runs.
		 */
		private boolean addToMinute(int aSec, int aVal) {
			int idx = aSec / 60;
			int b = idx * 2;
			long ov = readBigEndian(2, this.data, b);
			ov += aVal;
			writeBigEndian(ov, 2, this.data, b);
			return false;
		}

		private boolean parseRecord(long atime, byte[] aRecord) {
			int sz = aRecord.length;
			// Accepts 2 to 482 bytes and ignores the version byte. Only the bytes present are
			// copied, so a short record leaves the rest of data as it was.
			if (sz >= 2 && sz <= 482) {
				this.startTime = atime;
				byte vn = aRecord[0];
				sz = aRecord.length;
				if (sz > 0) {
					this.kind = aRecord[1];

					for (int i = 2; i < sz; ++i) {
						this.data[i - 2] = aRecord[i];
					}
				}

				return true;
			} else {
				return false;
			}
		}

		private byte[] toRecordBytes() {
			byte[] obs = new byte[482];
			obs[0] = getEncodeVersion();
			obs[1] = this.kind;

			for (int i = 2; i < obs.length; ++i) {
				obs[i] = this.data[i - 2];
			}

			return obs;
		}

		/**
		 * Adds one sample to the window that contains aSecond. When the sample falls in a
		 * different window, the current one is flushed first. Zero values are added like any other
		 * value.
		 */
		public void addSample(DataStore aDb, int aType, long aSecond, int aValue) {
			int offset = getTimeOffset(aType, aSecond);
			long b = getProperRecordTime(aType, aSecond, 0L, offset, false);
			if (b != this.startTime) {
				this.flush(aDb, aType);
				// The kind byte is taken below from the seconds of the first sample in a new window.
				this.reset();
			}

			// A startTime of 0 marks an empty buffer. It is first filled from any blob already
			// stored for this exact window; when several exist, the last one with data wins.
			if (this.startTime == 0L) {
				ArrayList<BlobRecord> dbrcs = aDb.listSummaries(b, b, aType);
				MinuteBuffer orms = null;
				int sz = dbrcs.size();

				for (int i = 0; i < sz; ++i) {
					BlobRecord brc = dbrcs.get(i);
					if (brc.data != null) {
						MinuteBuffer rms = new MinuteBuffer();
						rms.parseRecord(b, brc.data);
						orms = rms;
						this.copyFrom(rms);
					}
				}

				if (orms == null) {
					this.setHeader(b, (byte) ((int) (aSecond % 60L)));
				}
			}

			if (this.addToMinute(offset, aValue)) {
				this.flush(aDb, aType);
				this.setHeader(b, (byte) ((int) (aSecond % 60L)));
				this.addToMinute(offset, aValue);
			}
		}

		public void copyFrom(MinuteBuffer aBuf) {
			this.startTime = aBuf.startTime;
			this.kind = aBuf.kind;

			for (int i = 0; i < 480; ++i) {
				this.data[i] = aBuf.data[i];
			}

		}

		public void reset() {
			this.setHeader(0L, (byte) 0);
		}

		/**
		 * Sets the window start and kind and clears all 240 counters. reset uses start 0, which
		 * flush treats as nothing to save.
		 */
		public void setHeader(long aStartTime, byte aKind) {
			this.startTime = aStartTime;
			this.kind = aKind;

			for (int i = 0; i < 480; ++i) {
				this.data[i] = 0;
			}

		}

		public void flush(DataStore aDb, int aType) {
			// An empty buffer (start 0) is never written. A non-empty one always writes all 482
			// bytes, even when every counter is zero.
			if (this.startTime != 0L) {
				byte[] obs = this.toRecordBytes();
				if (obs != null) {
					aDb.saveBlob(this.startTime, aType, obs, true);
				}

			}
		}
	}

	/**
	 * Holds one window as a list of 4-byte entries: a minute index, then a 3-byte value. There is
	 * room for 240 entries in 960 bytes. The stored record is a version byte, a count byte, then
	 * count entries.
	 */
	public static class EntryBuffer {

		public long startTime;
		public int count;
		public byte[] data = new byte[960];

		public EntryBuffer() {
			this.reset();
		}

		private boolean addToEntries(int aSec, int aVal) {
			int idx = aSec / 60;
			int rc = 0;
			// getEntryCount gives the minute of the first entry, so minutes before it are dropped.
			// The same minute adds to the first entry's value. Any later minute appends a new
			// entry, even if that minute already has one.
			if (idx < this.getEntryCount()) {
				return false;
			} else if (idx == this.getEntryCount()) {
				if (aVal != 0) {
					// With no entries yet, a non-zero value creates the first entry. A zero value
					// is ignored.
					if (this.count == 0) {
						this.data[0] = (byte) (idx & 255);
						writeBigEndian(aVal, 3, this.data, 1);
						this.count = 1;
					} else {
						long ov = readBigEndian(3, this.data, 1);
						ov += aVal;
						writeBigEndian(ov, 3, this.data, 1);
					}
				}

				return false;
			} else {
				rc = 4 * this.count;
				this.data[rc] = (byte) (idx & 255);
				writeBigEndian(aVal, 3, this.data, rc + 1);
				++this.count;
				return false;
			}
		}

		private boolean parseRecord(long atime, byte[] aRecord) {
			int sz = aRecord.length;
			Logger.logf(TAG, "--> transDBFmtToInterData (DB rec. len:%d)", sz);
			// Accepts 2 to 962 bytes. The entry count comes from the second byte, and the version
			// byte is ignored.
			if (sz >= 2 && sz <= 962) {
				this.startTime = atime;
				byte ds = aRecord[0];
				this.count = aRecord[1] & 255;
				sz = aRecord.length;

				for (int i = 2; i < sz; ++i) {
					this.data[i - 2] = aRecord[i];
				}

				return true;
			} else {
				return false;
			}
		}

		private byte[] toRecordBytes() {
			// An empty buffer gives null, so flush writes nothing. Otherwise the size is 2 + 4 ×
			// count; 3 entries give 14 bytes.
			if (this.count == 0) {
				return null;
			} else {
				int sz = 1 + 1 + 4 * this.count;
				byte[] obs = new byte[sz];
				obs[0] = getEncodeVersion();
				obs[1] = (byte) (this.count & 255);

				for (int i = 2; i < sz; ++i) {
					obs[i] = this.data[i - 2];
				}

				return obs;
			}
		}

		public void addSample(DataStore aDb, int aType, long aSecond, int aValue) {
			// Zero values are skipped before any window change, so a zero never causes a flush.
			if (aValue != 0) {
				int offset = getTimeOffset(aType, aSecond);
				long b = getProperRecordTime(aType, aSecond, 0L, offset, false);
				if (b != this.startTime) {
					this.flush(aDb, aType);
					this.reset();
				}

				if (this.startTime == 0L) {
					ArrayList<BlobRecord> dbrcs = aDb.listSummaries(b, b, aType);
					EntryBuffer orms = null;
					long maxEntryCount = -1L;
					int sz = dbrcs.size();

					for (int i = 0; i < sz; ++i) {
						BlobRecord brc = dbrcs.get(i);
						if (brc.data != null) {
							EntryBuffer rms = new EntryBuffer();
							rms.parseRecord(b, brc.data);
							orms = rms;
							// Among stored blobs for the window, the one whose getEntryCount is
							// largest is loaded. On a tie the later one wins.
							long ns = rms.getEntryCount();
							if (ns >= maxEntryCount) {
								maxEntryCount = (long) rms.getEntryCount();
								this.copyFrom(rms);
							}
						}
					}

					if (orms == null) {
						this.setHeader(b);
					}
				}

				if (this.addToEntries(offset, aValue)) {
					this.flush(aDb, aType);
					this.setHeader(b);
					this.addToEntries(offset, aValue);
				}

			}
		}

		public void copyFrom(EntryBuffer aBuf) {
			this.startTime = aBuf.startTime;
			this.count = aBuf.count;

			for (int i = 0; i < 960; ++i) {
				this.data[i] = aBuf.data[i];
			}

		}

		/**
		 * Returns the minute byte of the first entry, not the number of entries; it is 0 while the
		 * buffer is empty.
		 */
		public int getEntryCount() {
			return this.count > 0 ? this.data[0] : 0;
		}

		public void reset() {
			this.setHeader(0L);
		}

		public void setHeader(long aStartTime) {
			this.startTime = aStartTime;
			this.count = 0;

			for (int i = 0; i < 960; ++i) {
				this.data[i] = 0;
			}

		}

		public void flush(DataStore aDb, int aType) {
			if (this.startTime != 0L) {
				byte[] obs = this.toRecordBytes();
				if (obs != null) {
					aDb.saveBlob(this.startTime, aType, obs, true);
				}

			}
		}
	}

	/**
	 * Same scheme as EntryBuffer, but each entry is 3 bytes: a minute index and a 2-byte value.
	 * That gives 240 entries in 720 bytes and a stored record of 2 + 3 × count bytes.
	 */
	public static class RecordBuffer {

		public long startTime;
		public int count;
		public byte[] data = new byte[720];

		public RecordBuffer() {
			this.reset();
		}

		/**
		 * As in EntryBuffer: earlier minutes are dropped, and the first entry's minute
		 * accumulates. Later minutes append a new entry. The method always returns false.
		 */
		private boolean addToRecords(int aSec, int aVal) {
			int idx = aSec / 60;
			int rc = 0;
			if (idx < this.getRecordCount()) {
				return false;
			} else if (idx == this.getRecordCount()) {
				if (aVal != 0) {
					if (this.count == 0) {
						this.data[0] = (byte) (idx & 255);
						writeBigEndian(aVal, 2, this.data, 1);
						this.count = 1;
					} else {
						long ov = readBigEndian(2, this.data, 1);
						ov += aVal;
						writeBigEndian(ov, 2, this.data, 1);
					}
				}

				return false;
			} else {
				rc = 3 * this.count;
				this.data[rc] = (byte) (idx & 255);
				writeBigEndian(aVal, 2, this.data, rc + 1);
				++this.count;
				return false;
			}
		}

		private boolean parseRecord(long atime, byte[] aRecord) {
			int sz = aRecord.length;
			if (sz >= 2 && sz <= 722) {
				this.startTime = atime;
				byte ds = aRecord[0];
				this.count = aRecord[1] & 255;
				sz = aRecord.length;

				for (int i = 2; i < sz; ++i) {
					this.data[i - 2] = aRecord[i];
				}

				return true;
			} else {
				return false;
			}
		}

		private byte[] toRecordBytes() {
			if (this.count == 0) {
				return null;
			} else {
				int sz = 1 + 1 + 3 * this.count;
				byte[] obs = new byte[sz];
				obs[0] = getEncodeVersion();
				obs[1] = (byte) (this.count & 255);

				for (int i = 2; i < sz; ++i) {
					obs[i] = this.data[i - 2];
				}

				return obs;
			}
		}

		public void addSample(DataStore aDb, int aType, long aSecond, int aValue) {
			if (aValue != 0) {
				int offset = getTimeOffset(aType, aSecond);
				long b = getProperRecordTime(aType, aSecond, 0L, offset, false);
				if (b != this.startTime) {
					this.flush(aDb, aType);
					this.reset();
				}

				if (this.startTime == 0L) {
					ArrayList<BlobRecord> dbrcs = aDb.listSummaries(b, b, aType);
					RecordBuffer orms = null;
					long maxCount = -1L;
					int sz = dbrcs.size();

					for (int i = 0; i < sz; ++i) {
						BlobRecord brc = dbrcs.get(i);
						if (brc.data != null) {
							RecordBuffer rms = new RecordBuffer();
							rms.parseRecord(b, brc.data);
							orms = rms;
							long ns = rms.getRecordCount();
							if (ns >= maxCount) {
								maxCount = rms.getRecordCount();
								this.copyFrom(rms);
							}
						}
					}

					if (orms == null) {
						this.setHeader(b);
					}
				}

				if (this.addToRecords(offset, aValue)) {
					this.flush(aDb, aType);
					this.setHeader(b);
					this.addToRecords(offset, aValue);
				}

			}
		}

		public void copyFrom(RecordBuffer aBuf) {
			this.startTime = aBuf.startTime;
			this.count = aBuf.count;

			for (int i = 0; i < 720; ++i) {
				this.data[i] = aBuf.data[i];
			}

		}

		/**
		 * Like getEntryCount, this returns the first entry's minute byte. addSample uses it to
		 * choose among stored blobs.
		 */
		public int getRecordCount() {
			return this.count > 0 ? this.data[0] : 0;
		}

		public void reset() {
			this.setHeader(0L);
		}

		public void setHeader(long aStartTime) {
			this.startTime = aStartTime;
			this.count = 0;

			for (int i = 0; i < 720; ++i) {
				this.data[i] = 0;
			}

		}

		public void flush(DataStore aDb, int aType) {
			if (this.startTime != 0L) {
				byte[] obs = this.toRecordBytes();
				if (obs != null) {
					aDb.saveBlob(this.startTime, aType, obs, true);
				}

			}
		}
	}

	// Stores one sample per second as 4-bit deltas (stored value = delta + 7), 15 marks a missing sample.
	public static class IntervalBuffer {

		/**
		 * startTime is the window start. baseValue is the second offset of the first sample, and
		 * lastValue is the value at that second; lastValue 255 marks an empty buffer. prevValue is
		 * the running value that the next delta is taken from. nibbles holds one nibble per second
		 * after the base: 120 bytes for 240 seconds.
		 */
		public long startTime;
		public int baseValue;
		public int lastValue;
		private int prevValue;
		public byte[] nibbles = new byte[120];

		public IntervalBuffer() {
			this.reset();
		}

		private boolean encodeSample(int aSec, int aVal) {
			// Samples are dropped while the buffer is empty or when they fall before the base
			// second. A repeat of the base second is averaged into the base value; for example, 70
			// and 74 give 72.
			if (this.lastValue == 255) {
				return false;
			} else if (aSec < this.baseValue) {
				return false;
			} else if (aSec == this.baseValue) {
				if (aVal != 0) {
					this.prevValue = this.lastValue = (this.lastValue + aVal) / 2;
				}

				return false;
			} else {
				// Position p = aSec - baseValue goes to byte (p - 1) / 2, with odd positions in
				// the low nibble and even ones in the high nibble. So p 1 is byte 0 low, p 2 is
				// byte 0 high, and p 3 is byte 1 low.
				boolean bh = (aSec - this.baseValue) % 2 != 0;
				int index = (aSec - this.baseValue - 1) / 2;
				int nibble;
				if (aVal != 0) {
					int delta = aVal - this.prevValue;
					// A change of more than 7 cannot fit in a nibble. Returning true makes
					// addSample flush and start a new record at this sample. Within range, 70
					// followed by 75 stores nibble 12.
					if ((delta >= 0 ? delta : -delta) > 7) {
						return true;
					}

					nibble = delta + 7;
					this.prevValue = aVal;
				} else {
					// A zero value stores 15, meaning no sample, and leaves prevValue alone, so
					// the next delta is still taken from the last real value.
					nibble = 15;
				}

				if (bh) {
					this.nibbles[index] = (byte) (this.nibbles[index] & 240 | nibble & 15);
				} else {
					this.nibbles[index] = (byte) (this.nibbles[index] & 15 | (nibble & 15) << 4);
				}

				return false;
			}
		}

		/**
		 * setHeader fills nibbles with 0xFF, so trailing bytes still at -1 were never written.
		 * Those are left out of the record.
		 */
		private int countUsedBytes() {
			int unused = 0;

			for (int i = 119; i >= 0 && this.nibbles[i] == -1; --i) {
				++unused;
			}

			return 120 - unused;
		}

		private boolean parseRecord(long atime, byte[] aRecord) {
			int sz = aRecord.length;
			// Accepts 2 to 124 bytes. The first byte decides the header: 241 or more means a
			// 4-byte marker/version/base/value header, otherwise a 2-byte base/value header.
			if (sz >= 2 && sz <= 4 + this.nibbles.length) {
				this.startTime = atime;
				// a first byte of 241 or more marks the four-byte header
				boolean iv = false;
				if ((aRecord[0] & 255) >= 241) {
					iv = true;
				}

				byte vlo;
				if (iv) {
					byte vhi = aRecord[1];
					this.baseValue = aRecord[2] & 255;
					vlo = aRecord[3];
				} else {
					this.baseValue = aRecord[0] & 255;
					vlo = aRecord[1];
				}

				this.lastValue = vlo & 255;
				// Replaying every stored delta from the base value rebuilds prevValue, so samples
				// added after loading continue the chain. Nibbles of 15 and 0xFF bytes add
				// nothing.
				this.prevValue = this.lastValue;
				sz = aRecord.length - (iv ? 4 : 2);

				for (int i = 0; i < sz; ++i) {
					this.nibbles[i] = iv ? aRecord[i + 4] : aRecord[i + 2];
					if (this.nibbles[i] != -1) {
						int vlo3 = this.nibbles[i] & 15;
						if (vlo3 != 15) {
							vlo3 -= 7;
							this.prevValue += vlo3;
						}

						vlo3 = (this.nibbles[i] & 240) >> 4;
						if (vlo3 != 15) {
							vlo3 -= 7;
							this.prevValue += vlo3;
						}
					}
				}

				return true;
			} else {
				return false;
			}
		}

		private byte[] toRecordBytes() {
			if (this.lastValue == 255) {
				return null;
			} else {
				int ue = this.countUsedBytes();
				byte[] obs = new byte[4 + ue];
				// -3 is 253 as an unsigned byte, which is at least 241, so parseRecord reads this
				// record through the 4-byte header branch.
				obs[0] = -3;
				obs[1] = getEncodeVersion();
				obs[2] = (byte) (this.baseValue & 255);
				obs[3] = (byte) (this.lastValue & 255);

				for (int i = 0; i < ue; ++i) {
					obs[i + 4] = this.nibbles[i];
				}

				return obs;
			}
		}

		public void addSample(DataStore aDb, int aType, long aSecond, int aValue) {
			int offset = getTimeOffset(aType, aSecond);
			long b = getProperRecordTime(aType, aSecond, 0L, offset, false);
			// Moving to another window flushes and resets first. An empty buffer is then loaded
			// from the stored blob for the window with the highest base; on a tie the later blob
			// wins. With no stored blob, this sample becomes the base.
			if (b != this.startTime) {
				this.flush(aDb, aType);
				this.reset();
			}

			if (this.startTime == 0L) {
				ArrayList<BlobRecord> dbrcs = aDb.listSummaries(b, b, aType);
				IntervalBuffer orms = null;
				long bestBase = -1L;
				int sz = dbrcs.size();

				for (int i = 0; i < sz; ++i) {
					BlobRecord brc = dbrcs.get(i);
					if (brc.data != null) {
						IntervalBuffer rms = new IntervalBuffer();
						rms.parseRecord(b, brc.data);
						orms = rms;
						if (rms.baseValue >= bestBase) {
							bestBase = (long) rms.baseValue;
							this.copyFrom(rms);
						}
					}
				}

				if (orms == null) {
					this.setHeader(b, offset, aValue);
				}
			}

			// After an over-range delta, the retry sample is at the new base second. It therefore
			// goes through the averaging branch and keeps its own value.
			if (this.encodeSample(offset, aValue)) {
				this.flush(aDb, aType);
				this.setHeader(b, offset, aValue);
				this.encodeSample(offset, aValue);
			}
		}

		public void copyFrom(IntervalBuffer aBuf) {
			this.startTime = aBuf.startTime;
			this.baseValue = aBuf.baseValue;
			this.lastValue = aBuf.lastValue;

			for (int i = 0; i < 120; ++i) {
				this.nibbles[i] = aBuf.nibbles[i];
			}

			this.prevValue = aBuf.prevValue;
		}

		public void reset() {
			this.setHeader(0L, 0, 255);
		}

		public void setHeader(long aStartTime, int aBase, int aLast) {
			// A zero aLast leaves every field as it was. An empty buffer given a zero first sample
			// stays empty, and encodeSample then drops the sample.
			if (aLast != 0) {
				this.startTime = aStartTime;
				this.baseValue = aBase;
				this.lastValue = aLast;

				for (int i = 0; i < 120; ++i) {
					this.nibbles[i] = -1;
				}

				this.prevValue = aLast;
			}
		}

		/**
		 * Emits one entry per stored second, type 1004, with the value in duration. Decoding
		 * starts at startTime + baseValue and walks the bytes low nibble first. For example, start
		 * 960, base 40, value 70 and byte 0x8C give 1000:70, 1001:75 and 1002:76. A whole 0xFF
		 * byte skips two seconds, and a nibble of 15 skips one.
		 */
		private boolean buildEntries(ArrayList<TrackRecord> aEntries) {
			if (this.lastValue == 255) {
				return false;
			}

			TrackRecord e = new TrackRecord();
			e.time = this.startTime + this.baseValue;
			e.type = 1004;
			e.duration = this.lastValue;
			aEntries.add(e);
			int feat = this.lastValue;
			int ue = this.countUsedBytes();
			int sec = this.baseValue + 1;

			for (int i = 0; i < ue; ++i) {
				if (this.nibbles[i] == -1) {
					sec += 2;
				} else {
					int vl = this.nibbles[i] & 15;
					if (vl != 15) {
						vl -= 7;
						feat += vl;
						e = new TrackRecord();
						e.time = this.startTime + sec;
						e.type = 1004;
						e.duration = feat;
						aEntries.add(e);
					}

					++sec;
					vl = (this.nibbles[i] & 240) >> 4;
					if (vl != 15) {
						vl -= 7;
						feat += vl;
						e = new TrackRecord();
						e.time = this.startTime + sec;
						e.type = 1004;
						e.duration = feat;
						aEntries.add(e);
					}

					++sec;
				}
			}

			return true;
		}

		/**
		 * Decodes exactly as buildEntries does, but writes time and heart rate into HeartRateEntry
		 * objects. It returns false and adds nothing for an empty buffer.
		 */
		private boolean buildUiEntries(ArrayList<HeartRateEntry> aEntries) {
			if (this.lastValue == 255) {
				return false;
			}

			HeartRateEntry e = new HeartRateEntry();
			e.setTime(this.startTime + this.baseValue);
			e.setHeartRate(this.lastValue);
			aEntries.add(e);
			int feat = this.lastValue;
			int ue = this.countUsedBytes();
			int sec = this.baseValue + 1;

			for (int i = 0; i < ue; ++i) {
				if (this.nibbles[i] == -1) {
					sec += 2;
				} else {
					int vl = this.nibbles[i] & 15;
					if (vl != 15) {
						vl -= 7;
						feat += vl;
						e = new HeartRateEntry();
						e.setTime(this.startTime + sec);
						e.setHeartRate(feat);
						aEntries.add(e);
					}

					++sec;
					vl = (this.nibbles[i] & 240) >> 4;
					if (vl != 15) {
						vl -= 7;
						feat += vl;
						e = new HeartRateEntry();
						e.setTime(this.startTime + sec);
						e.setHeartRate(feat);
						aEntries.add(e);
					}

					++sec;
				}
			}

			return true;
		}

		public void flush(DataStore aDb, int aType) {
			// Nothing is written while the window start is 0 or the buffer is empty (lastValue
			// 255).
			if (this.startTime != 0L) {
				byte[] obs = this.toRecordBytes();
				if (obs != null) {
					aDb.saveBlob(this.startTime, aType, obs, true);
				}

			}
		}
	}
}
