package com.pelvador.ilib.backup.drive.service;

import android.content.Context;

import com.pelvador.ilib.backup.DriveItem;
import com.pelvador.ilib.backup.drive.client.DriveClient;
import com.pelvador.ilib.backup.drive.error.DriveException;
import com.pelvador.ilib.backup.drive.session.DriveDownloadCallback;
import com.pelvador.ilib.backup.drive.session.DriveFileList;
import com.pelvador.ilib.backup.drive.session.DriveFileResult;
import com.pelvador.ilib.backup.drive.session.DriveSession;
import com.pelvador.ilib.backup.drive.session.DriveUploadResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The in-house Google Drive REST client (Drive API v3) on OkHttp: OAuth code exchange, listing,
 * folder create, multipart upload, media update, download and delete. Every call is asynchronous;
 * the callback runs on OkHttp's thread. HTTP errors come back as DriveException with the HTTP
 * status as code.
 */
public class DriveService {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final DriveService instance = new DriveService();

    private final OkHttpClient http = new OkHttpClient();

    public static DriveService getInstance() {
        return instance;
    }

    /** Calls back with the body on a 2xx answer, else with a DriveException of the status. */
    private interface BodyHandler {
        void onBody(byte[] body) throws Exception;

        void onError(DriveException e);
    }

    private void send(Request request, final BodyHandler handler) {
        http.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    byte[] body = response.body().bytes();
                    if (!response.isSuccessful()) {
                        handler.onError(new DriveException(response.code(), new String(body, "UTF-8")));
                        return;
                    }
                    handler.onBody(body);
                } catch (Exception e) {
                    handler.onError(new DriveException(DriveException.CODE_INTERNAL, e.toString()));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                handler.onError(new DriveException(DriveException.CODE_INTERNAL, e.toString()));
            }
        });
    }

    private static Request.Builder authorized(DriveSession session, String url) {
        return new Request.Builder().url(url).header("Authorization", "Bearer " + (session != null ? session.getAccessToken() : ""));
    }

    private static DriveItem toItem(JSONObject json) {
        JSONArray parents = json.optJSONArray("parents");
        return new DriveItem(json.optString("name"), json.optString("id"), parents != null ? parents.optString(0) : null,
                json.optString("mimeType"), json.optBoolean("starred"));
    }

    /** Exchanges the server auth code of a Google sign-in for Drive tokens. */
    public void createSession(String authCode, DriveClient client, final DriveSession.SessionCallback callback) {
        if (authCode == null || client == null) {
            callback.onError(new DriveException(DriveException.CODE_BAD_REQUEST, "No auth code"));
            return;
        }
        FormBody form = new FormBody.Builder()
                .add("code", authCode)
                .add("client_id", client.getClientId() != null ? client.getClientId() : "")
                .add("client_secret", client.getClientSecret() != null ? client.getClientSecret() : "")
                .add("redirect_uri", client.getRedirectUri() != null ? client.getRedirectUri() : "")
                .add("grant_type", "authorization_code")
                .build();
        send(new Request.Builder().url(client.getApiHost() + "/oauth2/v4/token").post(form).build(), new BodyHandler() {
            @Override
            public void onBody(byte[] body) throws Exception {
                JSONObject json = new JSONObject(new String(body, "UTF-8"));
                callback.onSuccess(new DriveSession(json.getString("access_token"), json.optString("refresh_token", null),
                        System.currentTimeMillis() / 1000 + json.optLong("expires_in")));
            }

            @Override
            public void onError(DriveException e) {
                callback.onError(e);
            }
        });
    }

    private void list(DriveSession session, DriveClient client, String query, final DriveFileList.DriveFileListCallback callback) {
        HttpUrl url = HttpUrl.parse(client.getApiHost() + "/drive/v3/files").newBuilder()
                .addQueryParameter("q", query)
                .addQueryParameter("fields", "files(id,name,mimeType,parents,starred)")
                .build();
        send(authorized(session, url.toString()).build(), new BodyHandler() {
            @Override
            public void onBody(byte[] body) throws Exception {
                JSONArray files = new JSONObject(new String(body, "UTF-8")).optJSONArray("files");
                ArrayList<DriveItem> items = new ArrayList<>();
                for (int i = 0; files != null && i < files.length(); i++) {
                    items.add(toItem(files.getJSONObject(i)));
                }
                callback.onSuccess(new DriveFileList(items));
            }

            @Override
            public void onError(DriveException e) {
                callback.onError(e);
            }
        });
    }

    public void listFolders(Context context, DriveSession session, DriveClient client, DriveFileList.DriveFileListCallback callback) {
        list(session, client, "mimeType = '" + FOLDER + "' and trashed = false", callback);
    }

    public void listFiles(Context context, DriveSession session, DriveClient client, DriveFileList.DriveFileListCallback callback) {
        list(session, client, "mimeType != '" + FOLDER + "' and trashed = false", callback);
    }

    public void deleteFile(Context context, DriveSession session, DriveClient client, String fileId, final DriveUploadResult.DriveUploadCallback callback) {
        send(authorized(session, client.getApiHost() + "/drive/v3/files/" + fileId).delete().build(), new BodyHandler() {
            @Override
            public void onBody(byte[] body) {
                callback.onSuccess(new DriveUploadResult(204));
            }

            @Override
            public void onError(DriveException e) {
                callback.onError(e);
            }
        });
    }

    public void downloadFile(Context context, DriveSession session, DriveClient client, String fileId, final DriveDownloadCallback callback) {
        send(authorized(session, client.getApiHost() + "/drive/v3/files/" + fileId + "?alt=media").build(), new BodyHandler() {
            @Override
            public void onBody(byte[] body) {
                callback.onSuccess(ByteBuffer.wrap(body));
            }

            @Override
            public void onError(DriveException e) {
                callback.onError(e);
            }
        });
    }

    private BodyHandler fileResult(final DriveFileResult.DriveFileResultCallback callback) {
        return new BodyHandler() {
            @Override
            public void onBody(byte[] body) throws Exception {
                callback.onSuccess(new DriveFileResult(toItem(new JSONObject(new String(body, "UTF-8")))));
            }

            @Override
            public void onError(DriveException e) {
                callback.onError(e);
            }
        };
    }

    /** Creates a folder with this name (a metadata-only create). */
    public void createFolder(Context context, DriveSession session, DriveClient client, String name, DriveFileResult.DriveFileResultCallback callback) {
        String metadata = "{\"name\":" + JSONObject.quote(name) + ",\"mimeType\":\"" + FOLDER + "\"}";
        send(authorized(session, client.getApiHost() + "/drive/v3/files?fields=id,name,mimeType,parents")
                .post(RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), metadata)).build(), fileResult(callback));
    }

    /** Creates the file under the parent folder with the given title and MIME type. */
    public void uploadFile(Context context, DriveSession session, DriveClient client, String parentId, String title,
                           File file, String mimeType, DriveFileResult.DriveFileResultCallback callback) {
        String metadata;
        try {
            metadata = new JSONObject().put("name", title).put("mimeType", mimeType)
                    .put("parents", new JSONArray().put(parentId)).toString();
        } catch (Exception e) {
            callback.onError(new DriveException(DriveException.CODE_INTERNAL, e.toString()));
            return;
        }
        MultipartBody body = new MultipartBody.Builder().setType(MediaType.parse("multipart/related"))
                .addPart(RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), metadata))
                .addPart(RequestBody.create(MediaType.parse(mimeType), file))
                .build();
        send(authorized(session, client.getApiHost() + "/upload/drive/v3/files?uploadType=multipart&fields=id,name,mimeType,parents")
                .post(body).build(), fileResult(callback));
    }

    /** Replaces the content of an existing file. */
    public void updateFile(Context context, DriveSession session, DriveClient client, String fileId, File file,
                           String mimeType, DriveFileResult.DriveFileResultCallback callback) {
        send(authorized(session, client.getApiHost() + "/upload/drive/v3/files/" + fileId + "?uploadType=media&fields=id,name,mimeType,parents")
                .patch(RequestBody.create(MediaType.parse(mimeType), file)).build(), fileResult(callback));
    }
}
