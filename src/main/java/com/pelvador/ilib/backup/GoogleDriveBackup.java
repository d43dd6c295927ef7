/*
 * Wraps Google sign-in and a Drive service so the backup code can find a backup folder and then
 * list, upload, download and delete files in it, reporting each outcome as an action code and a
 * result code through callbacks. Construction builds a DriveClient from three config values, loads
 * any saved session and starts sign-in; onSignInResult turns the returned auth code into a
 * session, then keeps and saves it. findFile must succeed first, because it sets remoteFile, which
 * listBackups and upload need; listBackups then fills files, which findFileId and hasFile search.
 * driveSession is reloaded from the saved store when null only in findFile and listBackups, while
 * the other operations use whatever session is held.
 */
package com.pelvador.ilib.backup;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.pelvador.ilib.backup.drive.client.DriveClient;
import com.pelvador.ilib.backup.drive.client.DriveClientFactory;
import com.pelvador.ilib.backup.drive.error.DriveException;
import com.pelvador.ilib.backup.drive.service.DriveService;
import com.pelvador.ilib.backup.drive.session.DriveDownloadCallback;
import com.pelvador.ilib.backup.drive.session.DriveFileList;
import com.pelvador.ilib.backup.drive.session.DriveFileResult;
import com.pelvador.ilib.backup.drive.session.DriveSession;
import com.pelvador.ilib.backup.drive.session.DriveUploadResult;
import com.pelvador.ilib.share.sns.SnsManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The GoogleDriveBackup class is responsible for Google Drive backup operations
 */
class GoogleDriveBackup {
    private final String tag = GoogleDriveBackup.class.getSimpleName();

    /**
     * Last filtered result of listBackups, replaced on every successful listing; while it is null,
     * findFileId returns null, so hasFile is false and upload creates a new file.
     */
    private ArrayList<DriveItem> files;
    /**
     * Backup folder matched by findFile; listBackups compares its id with parentDirName, and its
     * name is compared with each item's parent id and passed as the parent when uploading.
     */
    private DriveItem remoteFile;

    private Activity activity;

    private DriveClient driveClient;
    private DriveSession driveSession;

    /**
     * Set by signIn and told the outcome when onSignInResult later finishes.
     */
    private BackupManager.StatusListener signInListener;

    /**
     * A DriveException while building the client or reading the saved session is only printed, so
     * either field may stay null; sign-in is started in every case.
     */
    GoogleDriveBackup(Activity activity, int reqCode, final BackupManager.StatusListener callback) {
        this.activity = activity;

        ArrayList<DriveClient.DriveScope> scopes = new ArrayList<>();
        scopes.add(DriveClient.DriveScope.DRIVE);
        // The three values are matched to the DriveClient constructor by position: redirect,
        // client id, client secret.
        String[] config = SnsManager.getConfig("backup.googledrive.redirect", "backup.googledrive.ClientId", "backup.googledrive.ClientSecret");
        try {
            this.driveClient = new DriveClient(config[0], config[1], config[2], scopes);
            this.driveSession = DriveClientFactory.getInstance().getSession(activity);
        } catch (DriveException e) {
            e.printStackTrace();
        }

        signIn(activity, reqCode, callback);
    }

    /**
     * Returns the saved session for the current activity, or null when no activity is set or the
     * factory throws.
     */
    private DriveSession getCredential() {
        if (activity == null)
            return null;

        try {
            return DriveClientFactory.getInstance().getSession(activity);
        } catch (DriveException e) {
            // do nothing
        }

        return null;
    }

    /**
     * Walks the last listing, skipping starred items and items whose parent id differs from the
     * folder's name, and returns the name of the first item whose id equals the given value;
     * upload passes that name on as the file to update.
     */
    private String findFileId(String name) {
        if (files == null)
            return null;

        if (remoteFile == null)
            return null;

        for (DriveItem file : files) {
            if (file.isStarred())
                continue;

            // check if file is inside parent folder
            if (file.getParentId().compareTo(remoteFile.getName()) != 0)
                continue;

            if (file.getId().compareTo(name) == 0)
                return file.getName();
        }

        return null;
    }

    void init() {
        DriveClientFactory.getInstance().init(FacebookSdk.getApplicationContext());
    }

    /**
     * On success, result 32 means the folder was found and stored in remoteFile, and 30 means no
     * non-starred folder had that id; all results use action code 4.
     */
    void findFile(String backupId, final FileListCallback callback) {
        // callbacks receive an action code and a result code
        if (driveSession == null) {
            DriveSession session = getCredential();
            if (session == null) {
                // 46 is the same code that a 400 or 401 Drive error yields below.
                callback.onResult(4, 46);
                return;
            }

            driveSession = session;
        }

        DriveService.getInstance().listFolders(activity, driveSession, driveClient, new DriveFileList.DriveFileListCallback() {
            @Override
            public void onSuccess(DriveFileList result) {
                for (DriveItem resultFile : result.files) {
                    if (resultFile.isStarred())
                        continue;

                    if (resultFile.getId().compareTo(backupId) == 0) {
                        remoteFile = resultFile;
                        callback.onResult(4, 32);
                        return;
                    }
                }

                // not found
                callback.onResult(4, 30);
            }

            // Only a bad request or unauthorized error maps to 46; every other Drive error maps to
            // 33.
            @Override
            public void onError(DriveException e) {
                int responseCode = 4;
                int error = 33;
                final int code = e.getCode();
                if (code == DriveException.CODE_BAD_REQUEST || code == DriveException.CODE_UNAUTHORIZED) {
                    error = 46;
                }

                callback.onResult(responseCode, error);
            }
        });
    }

    /**
     * Uses the held session without reloading it; action code 2 with 11 on success and 31 on any
     * error.
     */
    void deleteFile(String backupId, final FileListCallback callback) {
        DriveService.getInstance().deleteFile(FacebookSdk.getApplicationContext(), driveSession, driveClient, backupId, new DriveUploadResult.DriveUploadCallback() {
            @Override
            public void onSuccess(DriveUploadResult result) {
                callback.onResult(2, 11);
            }

            @Override
            public void onError(DriveException e) {
                callback.onResult(2, 31);
            }
        });
    }

    /**
     * The callback receives status 11 with the downloaded buffer, or 41 with a null buffer on any
     * error.
     */
    void download(String backupId, final DownloadCallback callback) {

        DriveService.getInstance().downloadFile(FacebookSdk.getApplicationContext(), driveSession, driveClient, backupId, new DriveDownloadCallback() {

            @Override
            public void onSuccess(ByteBuffer byteBuffer) {
                callback.onResult(11, byteBuffer);
            }

            @Override
            public void onError(DriveException e) {
                callback.onResult(41, null);
            }
        });
    }

    /**
     * Reports 4/33 without calling Drive when findFile has not stored a folder whose id equals
     * parentDirName, or when no session can be loaded.
     */
    void listBackups(final String parentDirName, final String sessionId, final FileListCallback callback) {

        // stop if the parent folder has not been found yet
        if (remoteFile == null || remoteFile.getId().compareTo(parentDirName) != 0) {
            callback.onResult(4, 33);
            return;
        }

        if (driveSession == null) {
            DriveSession session = getCredential();
            if (session == null) {
                callback.onResult(4, 33);
                return;
            }

            driveSession = session;
        }

        DriveService.getInstance().listFiles(activity, driveSession, driveClient, new DriveFileList.DriveFileListCallback() {
            @Override
            public void onSuccess(DriveFileList result) {
                // An item is kept only when it is not starred, not a folder, its mime type equals
                // sessionId and its parent id equals the folder's name; for example, with folder
                // name "X" and sessionId "application/zip", a zip file whose parent is "X" is kept
                // and one whose parent is "Y" is dropped.
                ArrayList<DriveItem> backups = new ArrayList<>();
                for (DriveItem resultFile : result.files) {
                    if (resultFile.isStarred())
                        continue;

                    // skip folders
                    if (resultFile.isFolder())
                        continue;

                    // skip files of another mime type
                    if (resultFile.getMimeType().compareTo(sessionId) != 0)
                        continue;

                    // check if file is inside parent folder
                    if (resultFile.getParentId().compareTo(remoteFile.getName()) != 0)
                        continue;

                    backups.add(resultFile);
                }

                // The list is replaced even when empty, so an empty folder makes hasFile false for
                // every id.
                files = backups;

                // The status arrives before the list, so a caller reacting to 11 has not yet
                // received the files.
                callback.onResult(4, 11);
                callback.onFiles(backups);
            }

            @Override
            public void onError(DriveException e) {
                int responseCode = 4;
                int error = 40;
                final int code = e.getCode();
                // Only an internal error maps to 33; any other Drive error maps to 40.
                if (code == DriveException.CODE_INTERNAL) {
                    error = 33;
                }

                callback.onResult(responseCode, error);
            }
        });
    }

    /**
     * Creates a folder with this name: 11 created, 45 an error, under action code 3.
     */
    void createFolder(String name, final FileListCallback callback) {
        DriveService.getInstance().createFolder(activity, driveSession, driveClient, name, new DriveFileResult.DriveFileResultCallback() {
            @Override
            public void onSuccess(DriveFileResult result) {
                callback.onResult(3, 11);
            }

            @Override
            public void onError(DriveException e) {
                callback.onResult(3, 45);
            }
        });
    }

    /**
     * The answer reflects only the last successful listBackups, not the current contents of Drive.
     */
    boolean hasFile(String backupId) {
        return findFileId(backupId) != null;
    }

    /**
     * Returns without calling the callback when no folder has been found. When findFileId finds no
     * match, a new file named backupId is uploaded under the folder; otherwise the matched file is
     * updated. Both paths report 3/11 on success and 3/45 on error.
     */
    void upload(final String backupId, final String filePath, final String mimeType, final FileListCallback callback) {
        if (remoteFile == null)
            return;

        final File file = new File(filePath);
        final String fileId = findFileId(backupId);
        final DriveService driveService = DriveService.getInstance();
        final Context context = FacebookSdk.getApplicationContext();
        final DriveSession session = driveSession;
        final DriveClient client = driveClient;
        if (fileId == null) {
            // create new file
            driveService.uploadFile(context, session, client, remoteFile.getName(),
                    backupId, file, mimeType, new DriveFileResult.DriveFileResultCallback() {

                        @Override
                        public void onSuccess(DriveFileResult result) {
                            callback.onResult(3, 11);
                        }

                        @Override
                        public void onError(DriveException e) {
                            callback.onResult(3, 45);
                        }
                    });
        } else {
            // update existing file
            driveService.updateFile(context, session, client , fileId, file, mimeType, new DriveFileResult.DriveFileResultCallback() {

                @Override
                public void onSuccess(DriveFileResult result) {
                    callback.onResult(3, 11);
                }

                @Override
                public void onError(DriveException e) {
                    callback.onResult(3, 45);
                }
            });
        }
    }

    /**
     * A null account is dropped; signInListener is told RESULT_OK on success and RESULT_CANCELED
     * on sign-in or session errors.
     */
    void onSignInResult(Task<GoogleSignInAccount> task, int reqCode, int resultCode) {
        // getResult throws ApiException when sign-in failed or was cancelled, which the catch
        // below reports as RESULT_CANCELED.
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);

            if (account == null)
                return;

            // The server auth code is present because signIn requested it; createSession exchanges
            // it through the Drive client.
            String authcode = account.getServerAuthCode();

            DriveService.getInstance().createSession(authcode, driveClient, new DriveSession.SessionCallback() {

                @Override
                public void onSuccess(DriveSession session) {
                    driveSession = session;

                    try {
                        // A failure to save is ignored, so the session still works in memory and
                        // the listener still gets RESULT_OK, but it will not be found by
                        // getCredential later.
                        DriveClientFactory.getInstance().saveSession(activity, driveSession);
                    } catch (Exception e) {
                        // do nothing
                    }

                    if (signInListener != null)
                        signInListener.onStatus(reqCode, Activity.RESULT_OK);
                }

                @Override
                public void onError(DriveException e) {
                    // Session errors arrive on the HTTP thread; the listener is told on the main
                    // thread, where it may show a toast.
                    if (signInListener != null)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                signInListener.onStatus(reqCode, Activity.RESULT_CANCELED);
                            }
                        });
                }
            });
        } catch (ApiException e1) {
            // Unlike the session error path, this report runs on the calling thread without
            // posting to the main looper.
            if (signInListener != null)
                signInListener.onStatus(reqCode, Activity.RESULT_CANCELED);
        }
    }

    /**
     * Replaces the activity used by getCredential, listFolders, listFiles and createFolder, and
     * reports 5/11 at once.
     */
    void setActivity(Activity act, final FileListCallback callback) {
        activity = act;
        callback.onResult(5, 11);
    }

    /**
     * The saved session is looked up through the activity field rather than the parameter; when
     * one exists, the listener gets RESULT_OK at once and no sign-in screen is shown. Otherwise
     * the sign-in intent is started with reqCode, and its result is expected to be passed back to
     * onSignInResult.
     */
    void signIn(Activity activity, int reqCode, final BackupManager.StatusListener callback) {

        signInListener = callback;

        DriveSession session = null;
        try {
            session = DriveClientFactory.getInstance().getSession(this.activity);
            if (session != null) {
                callback.onStatus(reqCode, Activity.RESULT_OK);
                return;
            }
        } catch (DriveException e) {

        }

        DriveClientFactory.getInstance().init(FacebookSdk.getApplicationContext());
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(driveClient.getClientId(), true)
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
        activity.startActivityForResult(mGoogleSignInClient.getSignInIntent(), reqCode);
    }

    void signOut(Activity activity)
    {
        // Sign-out runs only when an account is signed in, and its success and failure listeners
        // do nothing, so no caller learns the outcome; driveSession and the saved session are left
        // as they are.
        if (GoogleSignIn.getLastSignedInAccount(FacebookSdk.getApplicationContext()) != null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(new Scope(DriveClient.DriveScope.APP_FOLDER.getScope()))
                    .build();

            GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
            mGoogleSignInClient.signOut()
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // nothing
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // nothing
                        }
                    });
        }
    }

}
