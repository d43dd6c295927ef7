package com.pelvador.ilib.epo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.util.ProgressTracker;

import com.pelvador.host.EpoServer;
import com.pelvador.ilib.download.FileDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/** EPO files are downloaded from the EPO host (the local replacement), cached and checked for validity. */
@RunWith(RobolectricTestRunner.class)
public class EpoCacheTest {

	/** Writes the ten 3-day EPO files (12 six-hour records each) that cover the next 30 days, with their MD5 files. */
	public static void makeEpoFiles(File dir) throws Exception {
		long hour = GpsTimeUtils.currentTime(true) / 3600 / 6 * 6;
		for (int n = 1; n <= 10; n++) {
			byte[] data = new byte[27648];
			for (int r = 0; r < 12; r++) {
				long h = hour + (n - 1) * 72 + r * 6;
				data[r * 2304] = (byte) h;
				data[r * 2304 + 1] = (byte) (h >> 8);
				data[r * 2304 + 2] = (byte) (h >> 16);
			}
			Files.write(new File(dir, "EPO_GPS_3_" + n + ".DAT").toPath(), data);
			String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
			Files.write(new File(dir, "EPO_GPS_3_" + n + ".MD5").toPath(), md5.getBytes(StandardCharsets.US_ASCII));
		}
	}

	@Test
	public void epoFilesAreDownloadedCachedAndValid() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File served = new File(app.getCacheDir(), "epo-host");
		served.mkdirs();
		makeEpoFiles(served);
		EpoServer server = new EpoServer(served).start();
		try {
			EpoManager manager = EpoManager.getInstance(app, app.getFilesDir());
			final boolean[] complete = new boolean[1];
			final File[] cached = new File[1];
			EpoManager.EpoListener listener = new EpoManager.EpoListener() {
				@Override
				public void onProgress(EpoManager sh, FileDownloader.DownloadTask task, ProgressTracker progress, ProgressTracker total) {
				}

				@Override
				public void onFileAdded(EpoManager sh, Almanac.FileSource source) {
					cached[0] = source.file.getParentFile();
				}

				@Override
				public void onDownloadError(EpoManager sh, FileDownloader.DownloadTask downloader, Exception e) {
					throw new AssertionError(e);
				}

				@Override
				public void onComplete(EpoManager sh) {
					complete[0] = true;
				}
			};
			// The renewed cache is empty: the check fails and downloads the files.
			assertFalse(manager.checkCacheValidity(true, listener));
			long deadline = System.currentTimeMillis() + 30000;
			while (!complete[0] && System.currentTimeMillis() < deadline) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			assertTrue(complete[0]);
			assertEquals(10, cached[0].list().length);
			// The cached files cover the next 3 days and 6 hours, so no new download starts.
			assertTrue(manager.checkCacheValidity(false, null));
			assertFalse(manager.isDownloading());
			// The segments for the watch start at the current 6-hour block.
			assertFalse(manager.getEpoSegments(0, 0).isEmpty());
		} finally {
			server.stop();
		}
	}
}
