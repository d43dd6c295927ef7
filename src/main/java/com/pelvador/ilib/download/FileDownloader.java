/*
 * Downloads a URL on a shared executor into a file or into memory, and reports start, progress,
 * error and finish to a Callback on the thread that built the FileDownloader. enqueue wraps each
 * request in a DownloadTask, or, when both a mirror URL and a checksum type are given, in a
 * MirrorTask. A MirrorTask downloads the file, then fetches the expected checksum from the mirror
 * URL into memory and compares the two. Both task kinds run doDownload on a worker thread, which
 * holds a shared reference-counted partial wake lock while reading, hashes the bytes when asked
 * and posts events through CallbackHandler. The handler hands each event back to its task, whose
 * getCallback sends it either to its own listener or to the MirrorTask it belongs to.
 */
package com.pelvador.ilib.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Logger;

import app.util.CommonUtils;
import app.util.ProgressTracker;

import com.pelvador.ilib.error.StatusException;
import com.pelvador.ilib.error.AuthException;
import com.pelvador.ilib.error.ServerException;
import com.pelvador.ilib.error.StatusOnlyException;
import com.pelvador.ilib.net.v2.NetSdk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.Executor;

public class FileDownloader
{
  private static final String TAG = "a";
  /**
   * Carries one download request; as a Callback it forwards each event to its MirrorTask when it
   * has one, else to its own listener, so handler messages can be dispatched through the task
   * itself.
   */
  public class DownloadTask implements Runnable, FileDownloader.Callback
  {
    // Task type: 0 normal, 1 checksum download, 10 mirror task.
    public int type;
    // State: 1 running, 2 cancelled, 3 finished; it only moves forward.
    private int state;
    public final URL url;
    public final File file;
    /*package*/ String checksum;
    /*package*/ DownloadTask mirror;
    /**
     * Closing a ByteArrayOutputStream has no effect, so the bytes stay readable after doDownload
     * closes it.
     */
    private final ByteArrayOutputStream buffer;
    /**
     * 1 selects MD5, 2 selects SHA1, any other value turns hashing off (see createDigest).
     */
    private final int checksumType;
    // Flag 1: keep the data in memory, flag 2: report progress.
    private int flags;
    /*package*/ Callback listener;
    public boolean isCancel()
    {
      return getState() == 2;
    }
    private DownloadTask(URL srcUrl, File dstFile, int flags, int checksumType, Callback listener)
    {
      this.url = srcUrl;
      this.file  = dstFile;
      this.flags = flags;
      this.checksumType = checksumType;
      this.listener = listener;
      // Example: the checksum sub-task of a MirrorTask has no file and flags 1, so it gets a
      // buffer with 2048 bytes initial capacity; a plain file task gets none.
      this.buffer = (dstFile == null && (flags & 1) != 0) ?
        new ByteArrayOutputStream(2048) : null;
    }
    private Callback getCallback()
    {
      return this.mirror == null ? this.listener : this.mirror;
    }
    // Callback.onProgress(DownloadTask, ProgressTracker)
    @Override
    public void onProgress(DownloadTask who, ProgressTracker data)
    {
      Callback listener = this.getCallback();
      if (listener != null)
        listener.onProgress(who, data);
    }
    // Callback.onStart(DownloadTask)
    @Override
    public void onStart(DownloadTask who)
    {
      Callback listener = this.getCallback();
      if (listener != null)
        listener.onStart(who);
    }
    // Callback.onError(DownloadTask, Exception)
    @Override
    public void onError(DownloadTask who, Exception err)
    {
      Callback listener = this.getCallback();
      if (listener != null)
        listener.onError(who, err);
    }
    // Callback.onFinish(DownloadTask)
    @Override
    public void onFinish(DownloadTask who)
    {
      Callback listener = this.getCallback();
      if (listener != null)
        listener.onFinish(who);
    }
    /**
     * Gives doDownload its destination: a file stream that replaces existing contents, or the
     * memory buffer, which is null when the task has neither a file nor flag 1.
     */
    OutputStream openOutputStream() throws FileNotFoundException
    {
      if (this.file != null)
        return new FileOutputStream(this.file);
      return this.buffer;
    }
    int getState() { synchronized (this) { return this.state; } }
    void setState(int state)
    {
      synchronized (this)
      {
        // Lower values are ignored, so 3 is final and 2 can only give way to 3; e.g. setState(1)
        // on a cancelled task leaves it at 2.
        if (state > this.state) this.state = state;
      }
    }
    // Runnable.run()
    @Override
    public void run()
    {
      FileDownloader.this.doDownload(this);
    }
    @Override
    public String toString()
    {
      return "{" +
        "type=" + this.type +
        ", srcUrl=" + this.url +
        ", file=" + this.file +
        ", chksType=" + this.checksumType +
        ", state=" + this.state + '}';
    }
  }
  /**
   * Runs the origin download and then the checksum download one after the other on the same worker
   * thread, and reports one finish or error for the pair.
   */
  public class MirrorTask extends DownloadTask
  {
    public final DownloadTask[] tasks = new DownloadTask[2];
    /*package*/ MirrorTask(DownloadTask origin, URL url, int flags, Callback listener)
    {
      // It has no URL, file or checksum type of its own; only its two sub-tasks are downloaded.
      super(null, null, flags, 0, listener);
      this.type = 10;
      this.tasks[0] = origin;
      // Sends the origin's events here, so the origin's own listener is bypassed in favour of this
      // task's listener.
      this.tasks[0].mirror = this;
      // Second task loads the expected checksum into memory.
      this.tasks[1] = new DownloadTask(url, null, 1, 0, null);
      this.tasks[1].type = 1;
      this.tasks[1].mirror = this;
    }
    @Override
    public void onFinish(DownloadTask who)
    {
      // Finish events of the sub-tasks also arrive here through getCallback and are dropped; only
      // the finish posted for the pair itself, after the checksum compare, reaches the listener.
      if (who == this && this.listener != null)
      {
        this.listener.onFinish(this);
      }
    }
    @Override
    void setState(int state)
    {
      synchronized (this)
      {
        super.setState(state);
        // Copies each state change to both sub-tasks, so cancelling the pair marks whichever one
        // is running or still waiting.
        for (DownloadTask task : this.tasks)
        {
          task.setState(state);
        }
      }
    }
    @Override
    public void run()
    {
      this.setState(1);
      int status = 0;
      for (DownloadTask task : this.tasks)
      {
        if (task.isCancel())
        {
          status = -2;
          break;
        }
        status = FileDownloader.this.doDownload(task);
        if (status != 0) break;
      }
      // Skipped when cancelled because states only rise: writing 3 would replace 2 and the pair
      // would no longer read as cancelled.
      if (!this.isCancel()) this.setState(3);
      // On -1 the failing sub-task has already reported its error through this task; on -2 nothing
      // more is sent.
      if (status == 0)
      {
        try
        {
          // The mirror's body must match the hex digest exactly apart from letter case; a trailing
          // newline, for instance, makes the compare fail and an error is reported.
          if (this.tasks[0].checksum.equalsIgnoreCase(this.tasks[1].buffer.toString("UTF-8")))
          { FileDownloader.this.handler.onFinish(this); }
          else throw new ServerException();
        }
        catch (Exception err)
        {
          FileDownloader.this.handler.onError(this, err);
        }
      }
    }
  }
  /**
   * Moves callbacks from worker threads onto the looper of the thread that created the downloader,
   * then hands each one back to its task for routing.
   */
  private static class CallbackHandler extends Handler implements FileDownloader.Callback
  {
    CallbackHandler()
    {
      super(Looper.myLooper());
    }
    private static final int MSG_ERROR = 20;
    private static final int MSG_START = 21;
    private static final int MSG_PROGRESS = 22;
    private static final int MSG_FINISH = 23;
    private Message buildMessage(int what, DownloadTask task, Object obj)
    {
      Message msg = this.obtainMessage();
      msg.what = what;
      // Events without a payload carry the task alone, those with one a Pair; handleMessage casts
      // according to this layout by message kind, so onError and onProgress need non-null
      // arguments.
      msg.obj = obj == null ? task : new Pair<DownloadTask, Object>(task, obj);
      return msg;
    }
    @Override
    public void onProgress(DownloadTask task, ProgressTracker data)
    {
      // Posts a new tracker built from data rather than data itself, which the download loop keeps
      // advancing while the message waits.
      this.sendMessage(this.buildMessage(MSG_PROGRESS, task, new ProgressTracker(data)));
    }
    @Override
    public void onStart(DownloadTask task)
    {
      this.sendMessage(this.buildMessage(MSG_START, task, null));
    }
    @Override
    public void onError(DownloadTask task, Exception err)
    {
      this.sendMessage(this.buildMessage(MSG_ERROR, task, err));
    }
    @Override
    public void onFinish(DownloadTask task)
    {
      this.sendMessage(this.buildMessage(MSG_FINISH, task, null));
    }
    @Override
    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
        case MSG_PROGRESS:
        {
          @SuppressWarnings("unchecked") Pair<DownloadTask, ProgressTracker> pair =
            (Pair<DownloadTask, ProgressTracker>) msg.obj;
          // Calling the task's own Callback method makes the MirrorTask-or-listener routing happen
          // here on the looper thread.
          pair.first.onProgress(pair.first, pair.second);
          break;
        }
        case MSG_ERROR:
        {
          @SuppressWarnings("unchecked") Pair<DownloadTask, Exception> pair =
            (Pair<DownloadTask, Exception>) msg.obj;
          pair.first.onError(pair.first, pair.second);
          break;
        }
        case MSG_START:
        {
          DownloadTask task = (DownloadTask) msg.obj;
          task.onStart(task);
          break;
        }
        case MSG_FINISH:
        {
          DownloadTask task = (DownloadTask) msg.obj;
          task.onFinish(task);
          break;
        }
        default:
          break;
      }
    }
  }
  /**
   * Invoked through CallbackHandler on the thread that created the FileDownloader.
   */
  public static interface Callback
  {
    public void onStart(DownloadTask task);
    public void onProgress(DownloadTask task, ProgressTracker data);
    public void onError(DownloadTask task, Exception err);
    public void onFinish(DownloadTask task);
  }
  /**
   * Only onStart is given an empty body; subclasses still supply the other three methods.
   */
  public abstract static class EmptyCallback
    implements Callback
  {
    // Callback.onStart(DownloadTask)
    @Override
    public void onStart(DownloadTask task)
    {
    }
  }
  /**
   * Shared by all instances and taken from NetSdk once, under the class lock, by the first
   * constructor call.
   */
  private static Executor executor;
  /**
   * Created on the first download and shared by this instance's tasks; reference counting lets
   * overlapping downloads each hold and release it.
   */
  private PowerManager.WakeLock wakeLock;
  private CallbackHandler handler;
  /**
   * Needs NetSdk initialized, and should run on the thread meant to receive callbacks, since the
   * handler binds to that thread's looper.
   */
  public FileDownloader()
  {
    if (!NetSdk.isInitialized())
      throw new StatusException("Call NetSdk.initialize() first!");
    if (executor == null)
    {
      synchronized (FileDownloader.class)
      {
        if (executor == null) executor = NetSdk.getExecutor();
      }
    }
    this.handler = new CallbackHandler();
  }
  // Returns 0 on success, -1 on error, -2 when cancelled.
  private int doDownload(DownloadTask task)
  {
    Logger.log(TAG, "[FileDownload] doInBackground, url=" + task.url);
    if (this.wakeLock == null)
    {
      synchronized (this)
      {
        if (this.wakeLock == null)
        {
          PowerManager manager = (PowerManager)
            NetSdk.getAppContext().getSystemService(Context.POWER_SERVICE);
          this.wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
          this.wakeLock.setReferenceCounted(true);
        }
      }
    }
    // Each acquire is matched by the release in finally, whichever path the download leaves by.
    this.wakeLock.acquire();
    InputStream is = null;
    OutputStream os = null;
    MessageDigest digest = this.createDigest(task.checksumType);
    try
    {
      // A task cancelled while queued leaves before connecting; AuthException serves as the cancel
      // signal that leads to the -2 return.
      if (task.isCancel()) throw new AuthException();
      task.setState(1);
      HttpURLConnection conn = (HttpURLConnection) task.url.openConnection();
      int irs = conn.getResponseCode();
      if (irs != HttpURLConnection.HTTP_OK)
        throw new StatusOnlyException(irs);
      // Connection is success, open buffer or binding file.
      final int total = conn.getContentLength();
      os = task.openOutputStream();
      is = conn.getInputStream();
      ProgressTracker tracker = null;
      // getContentLength gives -1 when the length is unknown, and then no progress is reported
      // even with flag 2.
      if (total != -1 && (task.flags & 2) != 0)
        tracker = new ProgressTracker(0L, total);
      final byte[] buffer = new byte[2048];
      while (true)
      {
        final int readed = is.read(buffer);
        if (readed == -1) break;
        // Checked after each read, so a cancel stops at the next chunk and the chunk just read is
        // not written.
        if (task.isCancel()) throw new AuthException();
        if (tracker != null)
        {
          // Report progress.
          tracker.advance(readed);
          // Progress goes out before the chunk is written; e.g. with 5000 bytes total, reads of
          // 2048, 2048 and 904 report 2048, 4096 and 5000.
          this.handler.onProgress(task, tracker);
        }
        // Continue read stream to buffer.
        os.write(buffer, 0, readed);
        if (digest != null)
          digest.update(buffer, 0, readed);
      }
      // Finished, release and notify.
      if (digest != null)
      {
        byte[] hash = digest.digest();
        StringBuilder sb = new StringBuilder();
        // Each byte gives two hex digits, high nibble first; e.g. 0x3A gives "3a" and -1 gives
        // "ff", because the mask keeps the low four bits after the sign-extending shift.
        for (final byte bt : hash) sb.append(Integer.toHexString(((bt >> 4) & 0xF))).append(Integer.toHexString(((bt >> 0) & 0xF)));
        task.checksum = sb.toString();
      }
      task.setState(3);
      this.handler.onFinish(task);
      return 0;
    }
    catch (AuthException cancelErr)
    {
      this.handler.onStart(task);
      return -2;
    }
    catch (Exception err)
    {
      // Non-200 responses, connection errors and file errors end here; the task is marked finished
      // and reports the exception.
      task.setState(3);
      this.handler.onError(task, err);
      return -1;
    }
    finally
    {
      // Close the streams and release the wake lock.
      CommonUtils.closeQuietly(os);
      CommonUtils.closeQuietly(is);
      this.wakeLock.release();
    }
  }
  /**
   * Returns null for unknown types or when the algorithm is unavailable, and doDownload then skips
   * hashing and leaves checksum null.
   */
  private MessageDigest createDigest(int checksumType)
  {
    try
    {
      String algorithm = null;
      switch (checksumType)
      {
        case 1:
        {
          algorithm = "MD5";
          break;
        }
        case 2:
        {
          algorithm = "SHA1";
          break;
        }
      }
      return algorithm == null ? null : MessageDigest.getInstance(algorithm);
    }
    catch (Exception ignore)
    {
    }
    return null;
  }
  /**
   * Returns null without queueing or calling the listener when either URL is malformed; a null or
   * empty mirrorUrl means no mirror.
   */
  public DownloadTask download(@NonNull String url, @NonNull File dest, @Nullable String mirrorUrl, int checksumType, boolean progress, Callback listener)
  {
    try
    {
      // Convert string to url.
      return this.enqueue(
        new URL(url), dest,
        TextUtils.isEmpty(mirrorUrl) ? null : new URL(mirrorUrl),
        checksumType, progress, listener);
    }
    catch (MalformedURLException err)
    {
      return null;
    }
  }
  /**
   * The mirror is used only together with a nonzero checksum type; with a checksum type but no
   * mirror, the digest is still stored in checksum but never compared.
   */
  public DownloadTask enqueue(@NonNull final URL url, @NonNull final File file, @Nullable final URL mirror, final int checksumType, boolean serverProgress, Callback listener)
  {
    DownloadTask task = new DownloadTask(url, file,
      (serverProgress ? 2 : 0),
      checksumType, listener);
    if (mirror != null && checksumType != 0)
    { // New mirror task list, and first item is the origin task.
      task = new MirrorTask(task, mirror,
        (serverProgress ? 2 : 0), listener);
    }
    // Start(Run) this task.
    executor.execute(task);
    return task;
  }
}
