/*
 * Keeps a device's EPO pages current through a three-state machine. checkAndUpdateEpoData starts
 * from IDLE and sends a request, saving the reply into the host clock on success. It then enters
 * EXAMINING, which reads pages one by one until BATCH_SIZE are held. determineNewEpoList picks the
 * pages to replace and encodes fresh data for them; UPDATING writes those one at a time, head
 * first. Every finished or failed path ends in enterState(IDLE, status), which reports to the
 * caller and resets the shared fields. A callback that arrives while another state is active is
 * turned into error 130.
 */
package com.pelvador.bluetooth.le.profile.jpod;

import com.pelvador.bluetooth.le.ByteUtils;
import com.pelvador.bluetooth.le.ResultCallback;
import com.pelvador.ilib.epo.Almanac;
import com.pelvador.ilib.epo.EpoManager;
import com.pelvador.ilib.epo.GpsTimeUtils.TimeConverter;

import app.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class EpoUpdater {
	private static final String TAG = "w";

	private static final int BATCH_SIZE = EpoCodec.MAX_PAGES;

	public enum State {
		/** No operation is underway. */
		IDLE,
		/** Examining the EPO list stored in POD. */
		EXAMINING,
		/** Sending out the updated EPO list data to POD. */
		UPDATING
	}

	private final TimeConverter timeConverter = new TimeConverter() {
		@Override public long convert(final long rtc) {
			return PodClock.fromRtc(rtc);
		}
	};

	private JPodBleProfile host;
	private EpoCodec epoCodec;

	private ResultCallback callback;
	private boolean forceAll; // EPO refresh all page or not
	private State state = State.IDLE;

	// contains a batch of EPO segments being examined or written
	private List<Segment> epoList;

	public EpoUpdater(final JPodBleProfile host) {
		this.host = host;
		this.epoCodec = new EpoCodec();
		epoCodec.encoding = timeConverter;
	}

	/**
	 * Selects the pages to rewrite. With refresh-all that is every page read. Otherwise it takes
	 * pages below position 16, pages whose group is not 0xA0, and expired 0xA0 pages, while
	 * tracking the latest end hour among still-valid pages. It then encodes as many EPO items as
	 * pages, or fewer if EpoManager returns fewer.
	 */
	private List<Segment> determineNewEpoList(final boolean epoRefreshAll) {
		final byte[] buf = new byte[4];
		long nowMillis = System.currentTimeMillis();
		final int nowHours = (int) (nowMillis / (3600 * 1000));
		final long podTime = host.getCurrentTime();
		long maxEpoEnd = 0;

		final List<Segment> reusableList = new ArrayList<Segment>();
		if (epoRefreshAll) {		// force refresh all EPO data
			reusableList.addAll(epoList);

		} else {
			for (Segment segment : epoList) {
				if (segment.getPosition() >= 16) {
					final byte[] data = segment.getData();
					final int groupId = ByteUtils.readUnsignedByte(data, 0);
					final int seqNum = ByteUtils.readUnsignedByte(data, 1);
					if (groupId == 0xA0) {	// EPO data page
						// Only three bytes are copied, so buf[3] stays zero and the end hour comes
						// from bytes 8 to 10 of the page.
						buf[0] = data[8];
						buf[1] = data[9];
						buf[2] = data[10];

						int epoEnd = (int) ByteUtils.readUnsignedInt(buf, 0);
						epoEnd += 6; // Lenght is 6 hours
						// Hours are scaled to microseconds and passed through PodClock.fromRtc so
						// they can be compared with the device's own time.
						final double dernierTempsPuce = timeConverter.convert(epoEnd * 3600 * 1000000L);
						// A page counts as valid only while both the phone's hour count and the
						// device time are before its end; failing either makes it expired.
						final boolean unexpired = nowHours < epoEnd && podTime < (long)(dernierTempsPuce * PodClock.scale);

						if (!unexpired) {	// expired, needs new EPO data
							reusableList.add(segment);
						} else {
							if (epoEnd > maxEpoEnd) {
								maxEpoEnd = epoEnd;
							}
						}
					} else {
						reusableList.add(segment);
					}
				} else {
					reusableList.add(segment);
				}
			}
		}

		final int size = reusableList.size();
		if (size != 0) {
			// Arguments are in seconds: the start is the latest valid end hour, and each selected
			// page asks for 6 hours, so 3 pages give 64800.
			final List<Almanac.MemorySource> epoItems = EpoManager.getInstance().getEpoSegments(maxEpoEnd * 3600, size * 6 * 3600);
			final int min = Math.min(size, epoItems.size());
			// The new packets start at the address of the first selected page.
			final List<Segment> newList = epoCodec.buildPackets(reusableList.get(0).address, epoItems.subList(0, min));
			Logger.logf(TAG, "[EPO UPD] determineNewEpoList, expired=%d, clkRewind=%b, EPO=%d, result=(%d,0x%x)",
					size, false, epoItems.size(), newList.size(), newList.isEmpty() ? 0 : newList.get(0).address);
			return newList;
		} else {
			Logger.logf(TAG, "[EPO UPD] determineNewEpoList, expired=%d", size);
			return Collections.emptyList();
		}
	}

	private void enterState(final State newState, final int status) {
		this.state = newState;
		Logger.log(TAG, "[EPO UPD] enterState=" + newState);

		// The caller's callback is invoked before the list, callback and forceAll are cleared.
		if (newState == State.IDLE) {
			if (callback != null) {
				callback.onResult(null, null, status);
			}

			if (epoList != null) {
				epoList.clear();
				epoList = null;
			}

			callback = null;
			forceAll = false;
		} else if (newState == State.EXAMINING) {
			startExamining();
		} else if (newState == State.UPDATING) {
			startUpdating();
		}
	}

	private void requestNextEpo(final ResultCallback cb) {
		// Pages are read at 0x1000 steps from 0xb000, so after two pages are held the next read is
		// at 0xd000.
		final int addr = 0xb000 + epoList.size() * 0x1000;
		final Segment readItem = new Segment(addr, 19, 0);
		host.readRecord(readItem.address, readItem.tag, readItem, cb);
	}

	private void startExamining() {
		if (epoList == null) {
			epoList = new ArrayList<Segment>();
		} else {
			epoList.clear();
		}

		state = State.EXAMINING;
		Logger.log(TAG, "[EPO UPD] startExamining");
		requestNextEpo(new ResultCallback() {
			@Override public void onResult(final byte[] result, final Object context, int errCode) {
				// A reply that arrives after the state has changed is treated as an error and ends
				// the operation.
				if (state != State.EXAMINING) {
					errCode = 130;
				}

				if (errCode != 0) {
					enterState(State.IDLE, errCode);
					return;
				}

				final Segment segment = (Segment)context;
				segment.write(result);

				epoList.add(segment);
				// Only once a full batch is held does the code decide what to rewrite; until then
				// each reply triggers the next read with the same callback.
				if (epoList.size() == BATCH_SIZE) {
					final List<Segment> newList = determineNewEpoList(forceAll);
					if (newList.isEmpty()) { // nothing to do
						enterState(State.IDLE, 0);
					} else {
						// The examined pages are replaced by the encoded packets, which become the
						// write queue.
						epoList = newList;
						enterState(State.UPDATING, 0);
					}
				} else {
					requestNextEpo(this);
				}
			}
		});
	}

	private void startUpdating() {
		state = State.UPDATING;

		Logger.log(TAG, "[EPO UPD] startUpdating");
		final Segment writeItem = epoList.get(0);
		host.writeChunked(writeItem.address, writeItem.getData(), writeItem, new ResultCallback() {
			@Override public void onResult(final byte[] result, final Object context, int errCode) {
				if (state != State.UPDATING) {
					errCode = 130;
				}

				if (errCode != 0) {
					enterState(State.IDLE, errCode);
					return;
				}

				// The segment just written comes back as context and is removed, so the head of
				// the list is always the next page to send.
				epoList.remove((Segment)context);
				if (epoList.size() == 0) {
						enterState(State.IDLE, 0);
				} else {
					final Segment writeItem = epoList.get(0);
					host.writeChunked(writeItem.address, writeItem.getData(), writeItem, this);
				}
			}
		});
	}

	public void checkAndUpdateEpoData(final boolean epoRefreshAll, final ResultCallback callback0) {
		final boolean isOk = host.isReady();
		Logger.tracef(TAG, "[EPO UPD] checkAndUpdateEpoData, state=%s, roleOk=%b", state, isOk);
		// A busy updater or a host that is not ready rejects the call with 130 and leaves the
		// running operation untouched.
		if (!isOk || state != State.IDLE) {
			if (callback0 != null) {
				callback0.onResult(null, null, 130);
			}

			return;
		}

		// By now the state is IDLE, initiates an operation
		this.callback = callback0;
		this.forceAll = epoRefreshAll;

		ResultCallback pcp = new ResultCallback() {
			@Override public void onResult(byte[] content, Object param, int errcode) {
				// on success keep the response, then go to EXAMINING state either way
				if (errcode == 0) {
					// The reply is stored together with the host's last receive time.
					host.getHost().clock.save(content, host.lastReceiveTime);
				}

				enterState(State.EXAMINING, 0);
			}
		};

		// If the request cannot be sent, pcp runs with 129; examining still starts, only the clock
		// save is skipped.
		if (!host.sendWithPayload(0, 16777215, null, null, pcp)) {
			pcp.onResult(null, null, 129);
		}
	}
}
