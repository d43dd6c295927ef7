/*
 * Keeps up to ten numbered GPS EPO data files in a "gps_epo" subdirectory, checks whether they
 * still cover the next few days, and downloads the whole set again in order when they do not.
 * checkCacheValidity is the entry point. It wraps the saved files as FileSource objects, keeps
 * those overlapping a window that starts now, and adds up their covered time. If that time is too
 * short, it deletes the files and downloads files 1 to 10, each with an MD5 companion. The
 * download callbacks drive that chain through shared fields that reset clears, and getEpoSegments
 * returns the in-memory segments overlapping a requested period.
 */
package com.pelvador.ilib.epo;

import android.content.Context;
import android.net.Uri;

import app.log.Logger;
import app.util.CommonUtils;
import app.util.ProgressTracker;

import com.pelvador.ilib.download.FileDownloader;
import com.pelvador.ilib.download.FileDownloader.DownloadTask;
import com.pelvador.ilib.epo.Almanac.FileSource;
import com.pelvador.ilib.epo.Almanac.MemorySource;
import com.pelvador.ilib.epo.Almanac.Source;
import com.pelvador.ilib.epo.GpsTimeUtils.TimeSpan;
import com.pelvador.ilib.error.StatusOnlyException;
import com.pelvador.ilib.net.v2.NetSdk;
import com.pelvador.ilib.net.v2.NetUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import android.util.ArrayMap;

public class EpoManager {
	private static final String TAG = "h";

	/**
	 * Sorts by the number inside the name. FILE_PREFIX "EPO_GPS_3_" is 10 characters and ".DAT" is
	 * 4, so "EPO_GPS_3_10.DAT" yields 10. Sorting this way puts 10 after 9, where text order would
	 * put it after 1. A name outside that pattern would make parseInt throw.
	 */
	private static final Comparator<File> fileOrder = new Comparator<File>() {
		@Override
		public int compare(File lhs, File rhs) {
			String lName = lhs.getName();
			String rName = rhs.getName();
			int start = 10;
			return Integer.parseInt(lName.substring(start, lName.length() - 4)) - Integer.parseInt(rName.substring(start, rName.length() - 4));
		}
	};

	private static EpoManager instance;
    private static int requestCounter = 0;

	private final File epoDir;
	/**
	 * Maps a file name to its wrapper, so unchanged files are reused between checks. It is
	 * refilled from disk by getEpoFiles and added to as each download finishes.
	 */
	private ArrayMap<String, FileSource> cachedFiles = new ArrayMap<>();
	/**
	 * 86400 * 3 = 259200 seconds, the span the saved files must cover from now.
	 */
	private int validitySeconds = 86400 * 3;
	private EpoListener listener;
	private FileDownloader downloader;
	/**
	 * Set after an HTTP 400 so the next pair of URLs carries a freshly generated device id. It is
	 * cleared again as soon as those URLs are built.
	 */
	private boolean refreshDeviceId;
	/**
	 * Counts failures in a row. Any finished task sets it back to zero, and five failures end the
	 * download chain.
	 */
	private int failCount;
	/**
	 * Tracks overall progress across all ten files, from 0 to 27648 * 10 = 276480 bytes.
	 */
	private ProgressTracker progress;
	private String deviceId;

	private EpoManager(Context context, File epoDir) {
		NetSdk.init(context);
		this.epoDir = new File(epoDir, "gps_epo");
	}

	/**
	 * Returns null while no instance exists and the context is null. A second call with a
	 * different directory still returns the first instance.
	 */
	public static EpoManager getInstance(Context context, File epoDir) {
		if (instance == null) {
			synchronized (EpoManager.class) {
				if (instance == null && context != null) {
					instance = new EpoManager(context, epoDir);
				}
			}
		}
		return instance;
	}

	/**
	 * Never returns null: a missing directory or any exception gives an empty array. The
	 * case-insensitive pattern accepts only numbers 1 through 10 with a .DAT extension, so .MD5
	 * files are never listed or deleted here.
	 */
	private File[] listEpoFiles(boolean order) {
		File[] files = null;
		try {
			files = epoDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.matches("(?i)" + FILE_PREFIX + "([1-9]|10)\\.DAT");
				}
			});
			if (order && files != null && files.length != 0) {
				Arrays.sort(files, fileOrder);
			}
		} catch (Exception e) {
			Logger.error(TAG, "getSavedEpoFiles, list failed", e);
			files = null;
		}
		return files == null ? new File[0] : files;
	}

	/**
	 * Reuses the cached id unless renewal is asked for. Each new id consumes the next value of
	 * requestCounter, which becomes its numeric suffix.
	 */
	private String getDeviceId(boolean renew) {
		if (renew || deviceId == null) {
            deviceId = buildDeviceId(getContext(), "", requestCounter++, true);
		}
		return deviceId;
	}

	/**
	 * Is expired
	 *
	 * @param strict Strict checking
	 * @return true if the saved files do not cover the validity period
	 */
	private boolean isExpired(boolean strict) {
		// A strict check reads every file from disk again instead of trusting the cache.
		List<FileSource> sources = getEpoFiles(strict, false);
		if (sources.size() == 0) {
			return true;
		}
		TimeSpan need = new TimeSpan(GpsTimeUtils.currentTime(true), validitySeconds);
		// Only files whose period overlaps the needed window count toward coverage.
		TimeSpan validPeriod = computeCoverage(need, filterValidFiles(need, sources, strict), strict);
		// Coverage must exceed the window by six hours. With the default 259200 seconds, anything
		// under 280800 seconds counts as expired. A start of 0 means no segment was found, because
		// the coverage span was left as constructed.
		boolean expired = validPeriod.from == 0 || validPeriod.duration < validitySeconds + 6 * 60 * 60;
		if (Logger.getInstance().isEnabled()) {
			FileSource first = sources.get(0);
			FileSource last = sources.get(sources.size() - 1);
			TimeSpan firstPeriod = first.getPeriod(true);
			TimeSpan lastPeriod = last.getPeriod(true);
			TimeSpan allVp = new TimeSpan(GpsTimeUtils.gpsToUnixSeconds(validPeriod.from), validPeriod.duration);
			Logger.debug(TAG, "[EPO MGR] 1st file=%s, VP=[%s ~ %s)", first.file.getName(),
					GpsTimeUtils.formatDateTimeUtc(firstPeriod.from), GpsTimeUtils.formatDateTimeUtc(firstPeriod.getEnd()));
			Logger.debug(TAG, "[EPO MGR] end file=%s, VP=[%s ~ %s)", last.file.getName(),
					GpsTimeUtils.formatDateTimeUtc(lastPeriod.from), GpsTimeUtils.formatDateTimeUtc(lastPeriod.getEnd()));
			Logger.debug(TAG, "[EPO MGR] isExpired=%b, MinVP=[%s ~ %s)", expired,
					GpsTimeUtils.formatDateTimeUtc(allVp.from), GpsTimeUtils.formatDateTimeUtc(allVp.getEnd()));
		}
		return expired;
	}

	/**
	 * Deletes only the numbered .DAT files and forgets their wrappers.
	 */
	private void clearCache() {
		for (File f : listEpoFiles(false)) {
			f.delete();
		}
		cachedFiles.clear();
	}

	/**
	 * Leaves listener in place. Dropping downloader is what makes isDownloading return false
	 * again.
	 */
	private void reset() {
		downloader = null;
		progress = null;
		refreshDeviceId = false;
		failCount = 0;
	}

	/**
	 * Downloads file number index, then chains to the next from the callbacks, so files arrive
	 * strictly in order 1 to 10. An index above 10 just ends the chain.
	 */
	private void downloadNextFile(final int index) {
		if (index > MAX_ALMANAC) {
			Logger.info(TAG, "[EPO MGR] downloadNextEpoFile, NOP/END");
			reset();
			return;
		}
		String datName = buildFileName(false, index);
		String md5Name = buildFileName(true, index);
		File file = new File(epoDir, datName);
		String dataUrl = buildUrl(datName, refreshDeviceId);
		String md5Url = buildUrl(md5Name, refreshDeviceId);
		// The renewal is one-shot: it applies only to the two URLs just built.
		refreshDeviceId = false;
		// Created once per chain, so it also marks the whole chain as in progress.
		if (downloader == null) {
			downloader = new FileDownloader();
			progress = new ProgressTracker(0, ALMANAC_FILE_SIZE * MAX_ALMANAC);
		}

		// Passes the data URL, its target file and the MD5 URL. Progress is reported only when a
		// listener is set.
		downloader.download(dataUrl, file, md5Url, 1, listener != null, new FileDownloader.EmptyCallback() {
			@Override
			public void onProgress(DownloadTask task, ProgressTracker t) {
				Logger.verboseFormat(TAG, "[EPO MGR] DL/onProgress, task=%s, progress=%s", task, t);
				if (listener != null && task.type == 0) {
					// Offsets file progress by the files already done. For index 3 at position
					// 1000, this gives 2 * 27648 + 1000 = 56296 of 276480.
					long pos1 = (index - 1) * ALMANAC_FILE_SIZE + t.getPosition();
					progress.setPosition(pos1);
					listener.onProgress(EpoManager.this, task, t, progress);
				}
			}

			@Override
			public void onError(DownloadTask task, Exception e) {
				failCount++;
				Logger.errorFormat(TAG, "[EPO MGR] DL/onError, task=%s, failCount=%d", task, failCount, e);
				// An HTTP 400 is taken as a rejected device id, so the retry asks for a new one.
				if (e instanceof StatusOnlyException && ((StatusOnlyException) e).status == 400) {
					refreshDeviceId = true;
				}
				// Retries the same file until five failures in a row. After that, the listener
				// hears the error and the chain stops without trying later files.
				if (failCount < 5) {
					downloadNextFile(index);
				} else {
					if (listener != null) {
						listener.onDownloadError(EpoManager.this, task, e);
					}
					reset();
				}
			}

			@Override
			public void onFinish(DownloadTask task) {
				Logger.verboseFormat(TAG, "[EPO MGR] DL/onFinished, task=%s", task);
				failCount = 0;
				// Only tasks of type 10, which are mirror tasks, advance the chain. Their first
				// subtask holds the downloaded data file that is added to the cache.
				if (task.type == 10) {
					if (task instanceof FileDownloader.MirrorTask) {
						DownloadTask mainTask = ((FileDownloader.MirrorTask) task).tasks[0];
						if (mainTask != null && mainTask.file != null) {
							FileSource source = new FileSource(mainTask.file);
							TimeSpan vp = source.getPeriod(true);
							Logger.verboseFormat(TAG, "[EPO MGR] Add File=%s, VP=[%s ~ %s)", source.file.getName(),
									GpsTimeUtils.formatDateTimeUtc(vp.from), GpsTimeUtils.formatDateTimeUtc(vp.getEnd()));
							cachedFiles.put(mainTask.file.getName(), source);
							if (listener != null) {
								listener.onFileAdded(EpoManager.this, source);
							}
						}
					}
					// After the tenth file the state is reset before onComplete, so a listener
					// that calls checkCacheValidity from there can start a new chain. Clearing the
					// listener afterwards means a later chain must supply its own.
					if (index == MAX_ALMANAC) {
						reset();
						if (listener != null) {
							listener.onComplete(EpoManager.this);
						}
						listener = null;
					} else {
						downloadNextFile(index + 1);
					}
				}
			}
		});
	}

	private String buildFileName(boolean isMD5, int index) {
		String name = FILE_PREFIX + index + (isMD5 ? EXT_MD5 : EXT_DAT);
		return name;
	}

	private String buildUrl(String fileName, boolean renewDeviceId) {
		// The host comes from a string resource, and each call adds the file name and vendor,
		// project and device-id parameters.
		Uri.Builder builder = Uri.parse(getBaseUrl(getContext())).buildUpon();
		builder.appendPath(fileName);
		builder.appendQueryParameter("vendor", VENDOR);
		builder.appendQueryParameter("project", PROJECT);
		builder.appendQueryParameter("device_id", getDeviceId(renewDeviceId));
		return builder.build().toString();
	}

	private Context getContext() {
		return NetSdk.getAppContext();
	}

	public interface EpoListener {
		void onProgress(EpoManager sh, DownloadTask task, ProgressTracker progress, ProgressTracker total);

		void onFileAdded(EpoManager sh, FileSource source);

		void onDownloadError(EpoManager sh, FileDownloader.DownloadTask downloader, Exception e);

		void onComplete(EpoManager sh);
	}

	/**
	 * Expected size of one data file. It scales progress and is the minimum size a strict check
	 * accepts.
	 */
	private static final long ALMANAC_FILE_SIZE = 27648;
	private static final int MAX_ALMANAC = 10;
	private static final String BASE_URL = "https://wpepodownload.mediatek.com";
	private static final String VENDOR = "YOUR_VENDOR_ID";
	private static final String PROJECT = "YOUR_PROJECT_KEY";
	private static final String FILE_PREFIX = "EPO_GPS_3_";
	private static final String EXT_DAT = ".DAT";
	private static final String EXT_MD5 = ".MD5";

	/** The EPO host comes from a setting (runs point it at the local replacement). */
	private static String getBaseUrl(Context context) {
		return context.getString(com.pelvador.ilife.R.string.epo_server_url);
	}

	/**
	 * @param renewDeviceId Renew device ID
	 * @return the device id sent with download requests
	 */
	private static String buildDeviceId(Context context, String prefix, int index, boolean renewDeviceId) {
		// The platform device id is joined with the package name. When renewal is on, a random
		// long is appended, so the SHA-1 hex result changes on every call. The counter value is
		// appended after the hash.
		String deviceId = CommonUtils.getDeviceId(context) + "/" + context.getPackageName();
		if (renewDeviceId) {
			deviceId = deviceId + new Random().nextLong();
		}
		prefix = prefix != null ? prefix.trim() : "";
		String encoded = NetUtils.sha1String(deviceId);
		return String.format(Locale.US, "%s%s%d", prefix, encoded, index);
	}

	public static EpoManager getInstance() {
		return instance;
	}

	/**
	 * @return is download already, this mean we can't download again
	 */
	public boolean isDownloading() {
		// True from the first file request until reset runs at the end, after five failures, or
		// past the last index.
		return downloader != null;
	}

	/**
	 * Check if saved data is out of date
	 *
	 * @param renew    Delete the saved files before checking
	 * @param listener Download Listener
	 * @return true if the saved data is still valid
	 */
	public synchronized boolean checkCacheValidity(boolean renew, EpoListener listener) {
		boolean pass = true;
		epoDir.mkdirs();
		if (renew) {
			clearCache();
		}
		boolean expired = isExpired(renew);
		boolean downloading = isDownloading();
		Logger.verboseFormat(TAG, "[EPO MGR] checkCacheValidity, renew=%b, expired=%b, downloading=%b", renew, expired, downloading);
		if (expired) {
			pass = false;
			if (!downloading) {
				// Deletes any partial set so the new chain rebuilds files 1 to 10 from scratch.
				clearCache();
				this.listener = listener;
				downloadNextFile(1);
			}
		}
		return pass;
	}

	private List<FileSource> getEpoFiles(boolean strict, boolean logging) {
		File files[] = listEpoFiles(true);
		List<FileSource> sources = new ArrayList<>();
		// The cache is trusted only when its count matches the files on disk. Otherwise every
		// wrapper is rebuilt in numeric order.
		if (strict || cachedFiles.size() != files.length) {
			cachedFiles.clear();
			for (File f : files) {
				FileSource source = new FileSource(f);
				sources.add(source);
				cachedFiles.put(f.getName(), source);
				if (logging) {
					TimeSpan vp = source.getPeriod(true);
					Logger.verboseFormat(TAG, "[EPO MGR] File=%s, VP=[%s ~ %s)", source.file.getName(),
							GpsTimeUtils.formatDateTimeUtc(vp.from), GpsTimeUtils.formatDateTimeUtc(vp.getEnd()));
				}
			}
		} else {
			sources.addAll(cachedFiles.values());
			Collections.sort(sources, new Comparator<FileSource>() {
				@Override
				public int compare(FileSource lhs, FileSource rhs) {
					return fileOrder.compare(lhs.file, rhs.file);
				}
			});
		}
		return sources;
	}

	private List<FileSource> filterValidFiles(TimeSpan vp, List<FileSource> sources, boolean strict) {
		if (sources == null) {
			sources = getEpoFiles(strict, false);
		}
		List<FileSource> validFiles = new ArrayList<>();
		for (FileSource s : sources) {
			// In a strict check, one file below 27648 bytes empties the whole result, which makes
			// the set count as expired.
			if (strict && s.file.length() < ALMANAC_FILE_SIZE) {
				Logger.warn(TAG, "[EPO] EPO file(%s) size(%d) too small!", s.file, s.file.length());
				validFiles.clear();
				break;
			}
			if (s.getPeriod(false).overlaps(vp)) {
				validFiles.add(s);
			}
		}
		return validFiles;
	}

	/**
	 * Sums covered time rather than checking for gaps. The first file counts only its segments
	 * overlapping the window, starting from the first such segment. Middle files count their full
	 * period, and the last file counts only its overlapping segments. A single file is handled
	 * entirely by the first-file branch.
	 */
	private TimeSpan computeCoverage(TimeSpan need, List<FileSource> validSources, boolean strict) {
		if (validSources == null) {
			validSources = filterValidFiles(need, null, strict);
		}
		TimeSpan coverage = new TimeSpan();
		int n = validSources.size();
		for (int i = 0; i < n; i++) {
			FileSource source = validSources.get(i);
			if (i == 0) {
				MemorySource[] segments = source.readOverlapping(need);
				if (segments.length > 0) {
					coverage.copyFrom(segments[0].getPeriod(false));
					for (int j = 1; j < segments.length; j++) {
						coverage.duration += segments[j].getPeriod(false).duration;
					}
				}
			} else if (i == n - 1) {
				MemorySource[] segments = source.readOverlapping(need);
				for (Source s : segments) {
					coverage.duration += s.getPeriod(false).duration;
				}
			} else {
				coverage.duration += source.getPeriod(false).duration;
			}
		}
		return coverage;
	}

	/**
	 * Collect overlapped segments
	 *
	 * @param need  Desired coverage in GPS time
	 * @param valid valid source list. it can be null
	 * @return segments overlapping the desired coverage
	 */
	private List<MemorySource> collectSegments(TimeSpan need, List<FileSource> valid, boolean strict) {
		// A null list means the valid files are read here with the given strictness.
		if (valid == null) {
			valid = filterValidFiles(need, null, strict);
		}
		ArrayList<MemorySource> segments = new ArrayList<>();
		for (FileSource source : valid) {
			Collections.addAll(segments, source.readOverlapping(need));
		}
		return segments;
	}

	/**
	 * Get EPO segments
	 *
	 * @param from       in Unix Time
	 * @param durationMs if zero or negative, the period runs to the end of the current 6-hour block
	 * @return segments overlapping the requested period
	 */
	public synchronized List<MemorySource> getEpoSegments(long from, int durationMs) {
		// A value of zero or less means now in GPS time. Any other value is taken as Unix time and
		// converted.
		if (from <= 0) {
			from = GpsTimeUtils.currentTime(true);
		} else {
			from = GpsTimeUtils.unixToGpsSeconds(from);
		}

		// The default runs to the next six-hour boundary. If from % 21600 is 5000, the duration is
		// 16600.
		if (durationMs <= 0) {
			durationMs = (int) (6 * 60 * 60 - (from % (6 * 60 * 60)));
		}
		TimeSpan need = new TimeSpan(from, durationMs);
		// Uses the non-strict file list, so cached wrappers are reused and small files are not
		// rejected.
		List<MemorySource> segments = collectSegments(need, null, false);

		if (Logger.getInstance().isEnabled()) {
			int size = segments.size();
			if (size == 0) {
				Logger.verbose(TAG, "[EPO MGR] getEpoSegments, segments=0, VP=null");
			} else {
				TimeSpan firstPeriod = segments.get(0).getPeriod(true);
				TimeSpan lastPeriod = segments.get(size - 1).getPeriod(true);
				Logger.verboseFormat(TAG, "[EPO MGR] getEpoSegments, segments=%d, VP=[%s ~ %s)", segments.size(),
						GpsTimeUtils.formatDateTimeUtc(firstPeriod.from), GpsTimeUtils.formatDateTimeUtc(lastPeriod.getEnd()));
			}
		}


		return segments;
	}
}
