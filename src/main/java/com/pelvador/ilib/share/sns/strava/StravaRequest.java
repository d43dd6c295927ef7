/*
 * Carries out Strava data requests for a logged-in session: publishing an activity, fetching the
 * athlete's own profile, and refusing friend or other-user lookups with code 11. When an activity
 * has track points, publishing writes a gzipped GPX file to a private temp directory, uploads it
 * and then deletes it. Without track points it creates a manual activity from the summary fields.
 * Each HTTP call goes through OkHttp with the session's access token, and buildException maps
 * failed responses to SnsException codes. Results are posted to the caller's callback through the
 * handler borrowed from the auth provider.
 */
package com.pelvador.ilib.share.sns.strava;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import app.util.ActivityLauncher;
import app.util.CommonUtils;
import app.util.DateTimeUtils;
import app.log.Logger;

import com.pelvador.ilib.StorageUtils;
import com.pelvador.ilib.epo.GpxWriter;
import com.pelvador.ilib.share.sns.ActivityContent;
import com.pelvador.ilib.share.sns.ActivityContent.ActivitySummary;
import com.pelvador.ilib.share.sns.ActivityContent.TrackPoint;
import com.pelvador.ilib.share.sns.ShareContent;
import com.pelvador.ilib.share.sns.SnsException;
import com.pelvador.ilib.share.sns.SnsManager;
import com.pelvador.ilib.share.sns.SnsPerson;
import com.pelvador.ilib.share.sns.SnsRequest;

import okhttp3.Call;
import okhttp3.Callback;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Strava profile resource provider.
 */
class StravaRequest implements SnsRequest {
    private static final String TAG = "c";

    // System reference.
    private Handler handler;
    // Instances.
    private StravaSession session;

    /**
     * Constructor.
     */
    StravaRequest(StravaSession loginSession) {
        session = loginSession;

        // Borrows the login client's handler so request results arrive on the same thread as login
        // results. This needs the provider's login client to be a StravaAuthProvider, or the cast
        // throws.
        handler = ((StravaAuthProvider) SvProvider.getInstance().getLoginProvider()).handler;
    }

    /**
     * Dispatch response to registered ResponseCallback.
     */
    private void notifyListener(final ResponseCallback callback, final Response response) {
        // With a null callback the result is dropped silently.
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResponse(response);
                }
            });
        }
    }

    /**
     * Create SnsException when response code indicates failure.
     *
     * @param resp
     *      HTTP response.
     * @param body
     *      Raw response body.
     * @return
     *      SnsException containing processed description, or null when not treated as an error.
     */
    private SnsException buildException(okhttp3.Response resp, String body) throws IOException {
        // Success yields null, and the callers then parse the body themselves.
        if (resp.isSuccessful()) {
            return null;
        }

        // Had an error.
        if (body == null) {
            // The callers shown always pass the body they already read; this fallback reads it
            // only when null is passed.
            body = resp.body().string();
        }
        Strava.BadResponse badResponse = Strava.BadResponse.parse(body);
        // A failed response with neither a message nor causes is checked as an upload result. A
        // non-zero upload id whose error mentions "duplicate of activity" is treated as success,
        // and the GPX caller then reports that upload id.
        if (badResponse == null  ||  (badResponse.message == null  &&  badResponse.causes == null) ) {  // Not error response.
            Strava.Upload upload = Strava.Upload.parse(body);
            if (upload != null  &&  upload.id != 0L  &&  upload.error != null
                    &&  upload.error.contains("duplicate of activity")) {  // Duplicated activity.
                return null;  // Ignoring duplicate, even it is a bad request.
            }
        }

        // The default code is 13. Only the first cause is checked: access_token/invalid gives 2
        // and activity:write_permission/missing gives 7. For example, causes
        // [{field:"access_token", code:"invalid"}] give 2. The raw body becomes the exception
        // message.
        int errCode = 13;
        if (badResponse != null  &&  badResponse.causes != null  &&  badResponse.causes.length != 0) {
            if ("access_token".equalsIgnoreCase(badResponse.causes[0].field)  &&
                "invalid".equalsIgnoreCase(badResponse.causes[0].code)
            ) {
                errCode = 2;
            }
            else if ("activity:write_permission".equalsIgnoreCase(badResponse.causes[0].field)  &&
                "missing".equalsIgnoreCase(badResponse.causes[0].code)
            ) {
                errCode = 7;
            }
        }

        return new SnsException(errCode, body);
    }

    /**
     * Write GPX file.
     *
     * @param trackPoints
     *      Track points.
     * @param gzipped
     *      Gzip GPX file.
     *
     * @return
     *      GPX file.
     */
    private static File writeGpxFile(List<TrackPoint> trackPoints, boolean gzipped) {
        GpxWriter gpxWriter = new GpxWriter("i-gotU Life", 0);
        // Each TrackPoint fills a Location from the previous one, so the loop starts from a blank
        // Location and feeds each sample forward.
        Location prevLocation = new Location("dummy");
        // The name is the current millisecond time plus a suffix, for example "123.gpx.gz" when
        // gzipped.
        String filename = Long.toString(System.currentTimeMillis()) + (gzipped ? ".gpx.gz" : ".gpx");
        try {
            Context context = SnsManager.appContext;
            File tempDir = StorageUtils.getPrivateDir(context, "temp");
            gpxWriter.open(new File(tempDir, filename));

            GpxWriter.TrackSegment currentSegment = gpxWriter.startSegment();
            for (TrackPoint location : trackPoints) {
                Location sample = location.populateLocation(prevLocation);
                currentSegment.addPoint(sample, 0);
                prevLocation = sample;
            }

            // The track is closed before the file is returned; the writer itself is closed in the
            // finally block, on success and failure alike.
            gpxWriter.getTrack().close();
            return gpxWriter.getFile();
        }
        catch (Exception e) {
            // The wrapped exception propagates up to sendPublishRequest, which reports it through
            // the callback.
            throw new SnsException(e);
        }
        finally {
            CommonUtils.closeQuietly(gpxWriter);
        }
    }

    /**
     * Post new activity to Strava.
     *
     * @param activity
     *      Activity content.
     * @param listener
     *      Callback to notify.
     */
    private void sendPublishRequest(ActivityLauncher launcher, ShareContent activity, ResponseCallback listener) {
        Logger.info(TAG, "[SNS:STV] sendPublishRequest");
        // Only ActivityContent can be published; any other content is reported with code 11.
        if (!(activity instanceof com.pelvador.ilib.share.sns.ActivityContent)) {
            SnsException e = new SnsException(11);
            notifyListener(listener, new PublishResponse(this, e));
            return;
        }

        ActivityContent content = (ActivityContent) activity;
        List<TrackPoint> trackPoints = content.getDataPoints();
        try {
            // A non-empty track list selects the GPX upload; a null or empty one selects a manual
            // activity.
            if (trackPoints != null  &&  !trackPoints.isEmpty()) {
                uploadActivityGpx(content, listener);
            }
            else {
                uploadActivity(content, listener);
            }
        }
        catch (Throwable e) {
            // Catches synchronous failures, such as GPX writing or a missing session, that happen
            // before any HTTP callback exists.
            Logger.error(TAG, "[SNS:STV] sendPublishRequest failed", e);
            SnsException se = SnsException.wrapCause(e);
            notifyListener(listener, new PublishResponse(this, se));
        }
    }

    /**
     * Convert to activity.
     */
    private static Strava.Activity toStravaActivity(ActivityContent activityContent) {
        Strava.Activity act = new Strava.Activity();

        Strava.ActivityType actType = toStravaActivityType(activityContent.getType());
        act.type = actType.name();
        act.name = activityContent.getTitle();
        act.description = activityContent.getDescription();
        act.startDateLocal = DateTimeUtils.formatDateOptionalUtc(activityContent.getStartTime(), false);
        // The trainer flag is 1 only for Workout, which comes from TRAINING.
        act.trainer = actType == Strava.ActivityType.Workout
            ? 1 : 0;

        // Optional summary info.
        ActivitySummary activitySummary = activityContent.getSummary();
        // Without a summary, elapsed time and distance keep their defaults.
        if (activitySummary != null) {
            act.elapsedTime = activitySummary.duration;
            act.distance = activitySummary.distance;
        }

        return act;
    }

    /**
     * Convert to GPS activity.
     */
    private static Strava.ActivityGPX toStravaActivityGpx(ActivityContent activityContent) {
        Strava.ActivityGPX act = new Strava.ActivityGPX();

        Strava.ActivityType actType = toStravaActivityType(activityContent.getType());
        act.activityType = actType.name();
        act.name = activityContent.getTitle();
        act.description = activityContent.getDescription();
        // The GPX file is written synchronously here, before the upload starts. The upload
        // callbacks delete it.
        act.file = writeGpxFile(activityContent.getDataPoints(), true);

        act.trainer = actType == Strava.ActivityType.Workout
            ? 1 : 0;

        return act;
    }

    /**
     * Map from activity types to Strava activity types.
     */
    private static Strava.ActivityType toStravaActivityType(ActivityContent.ActivityType activityType) {
        Strava.ActivityType actType;
        // Any type not listed, such as one with no Strava counterpart here, falls back to Run.
        switch (activityType) {
            case WALKS:
                actType = Strava.ActivityType.Walk;
                break;
            case BIKES:
                actType = Strava.ActivityType.Ride;
                break;
            case HIKING:
                actType = Strava.ActivityType.Hike;
                break;
            case ICE_SKATING:
                actType = Strava.ActivityType.IceSkate;
                break;
            case INLINE_SKATING:
                actType = Strava.ActivityType.InlineSkate;
                break;
            case KAYAKING:
                actType = Strava.ActivityType.Kayaking;
                break;
            case TRAINING:
                actType = Strava.ActivityType.Workout;
                break;
            case YOGA:
                actType = Strava.ActivityType.Yoga;
                break;
            default:
                actType = Strava.ActivityType.Run;
        }
        return actType;
    }

    /**
     * Convert to person information.
     *
     * @param athlete
     *      Strava athlete.
     * @return
     *      Person information.
     */
    private static SnsPerson toPersonInfo(Strava.Athlete athlete) {
        if (athlete == null) {
            // A null athlete, for instance from an unparsable body, is reported as code 12.
            throw new SnsException(12);
        }

        String name;
        // Name precedence is username, then first name with ", last name" appended, then last name
        // alone, then empty. First name A and last name B give "A, B".
        if (!TextUtils.isEmpty(athlete.username)) {
            name = athlete.username;
        }
        else if (!TextUtils.isEmpty(athlete.firstname)) {
            name = athlete.firstname;
            if (!TextUtils.isEmpty(athlete.lastname)) {
                name = name +", "+ athlete.lastname;
            }
        }
        else if (!TextUtils.isEmpty(athlete.lastname)) {
            name = athlete.lastname;
        }
        else {
            name = "";
        }
        // Gender is 0 only for sex "F"; any other value, including null, gives 1.
        int gender = "F".equals(athlete.sex)
            ? 0 : 1;

        SnsPerson info = new SnsPerson(Long.toString(athlete.id), name, gender, 0);
        info.picUrl = athlete.profile;
        return info;
    }

    /**
     * Upload activity, without track points.
     */
    private void uploadActivity(ActivityContent activityContent, ResponseCallback listener) {
        Logger.info(TAG, "[SNS:STV] uploadActivity");
        Strava.Activity activity = toStravaActivity(activityContent);

        final ResponseCallback callback = listener;
        // Reads the access token from the session; a null session throws here, and
        // sendPublishRequest reports it.
        Strava.createActivity(session.tokenInfo.accessToken, activity, new Callback() {
            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try {
                    int code = response.code();
                    String body = response.body().string();
                    Logger.debugf(TAG, "[SNS:STV] uploadActivity/onResponse, resp={HTTP%d %s, body=%s}",
                            code, response.message(), body);

                    SnsException exception = buildException(response, body);
                    if (exception != null) {
                        throw exception;
                    }

                    // Result id contains ID of the created activity.
                    Strava.DetailedActivity act = Strava.DetailedActivity.parse(body);
                    // A missing or unparsable activity body is reported as id "0".
                    String actId = act != null
                        ? Long.toString(act.id)
                        : "0";
                    notifyListener(callback, new PublishResponse(StravaRequest.this, actId));
                }
                catch (Exception e) {
                    SnsException se = SnsException.wrapCause(e);
                    notifyListener(callback, new PublishResponse(StravaRequest.this, se));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error(TAG, "[SNS:STV] uploadActivity/onFailure", e);
                SnsException se = SnsException.wrapCause(e);
                notifyListener(callback, new PublishResponse(StravaRequest.this, se));
            }
        });
    }

    /**
     * Upload activity with GPS track points as GPX file.
     */
    private void uploadActivityGpx(ActivityContent activityContent, ResponseCallback listener) {
        Logger.info(TAG, "[SNS:STV] uploadActivityGPX");
        final Strava.ActivityGPX activityGpx = toStravaActivityGpx(activityContent);

        final ResponseCallback callback = listener;
        Strava.uploadGpx(session.tokenInfo.accessToken, activityGpx, new Callback() {
            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try {
                    int code = response.code();
                    String body = response.body().string();
                    Logger.debugf(TAG, "[SNS:STV] uploadActivityGPX/onResponse, resp={HTTP%d %s, body=%s}",
                            code, response.message(), body);

                    SnsException exception = buildException(response, body);
                    if (exception != null) {
                        throw exception;
                    }

                    // The upload id is reported rather than an activity id, including for the
                    // duplicate case that buildException lets through.
                    Strava.Upload upload = Strava.Upload.parse(body);
                    String uploadId = upload != null
                            ? Long.toString(upload.id)
                            : "0";
                    notifyListener(callback, new PublishResponse(StravaRequest.this, uploadId));
                }
                catch (Exception e) {
                    SnsException se = SnsException.wrapCause(e);
                    notifyListener(callback, new PublishResponse(StravaRequest.this, se));
                }
                finally {
                    // The temporary GPX file is deleted whether the response parsed or failed.
                    if (activityGpx != null  &&  activityGpx.file != null) {
                        activityGpx.file.delete();
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error(TAG, "[SNS:STV] uploadActivityGPX/onFailure", e);
                // The file is also deleted on a transport failure, so a temp file is not left
                // behind.
                activityGpx.file.delete();
                SnsException se = SnsException.wrapCause(e);
                notifyListener(callback, new PublishResponse(StravaRequest.this, se));
            }
        });
    }

    //////////////////////////////////
    // SnsRequest.

    @Override
    public void getPersonInfo(String id, ResponseCallback callback) {
        Logger.info(TAG, "[SNS:STV] sendGetPersonInfoRequest, userId=" + id);
        // Only the logged-in athlete's own id is served; any other id gets code 11.
        if (id.equals(session.getAthleteId())) {
            getAboutMe(callback);
        }
        else {
            SnsException e = new SnsException(11);
            notifyListener(callback, new PersonResponse(this, e));
        }
    }

    @Override
    public void getMyFriends(int pageIndex, ResponseCallback callback) {
        // Friend lists are not offered: every page index gets code 11.
        SnsException e = new SnsException(11);
        notifyListener(callback, new FriendsResponse(this, e));
    }

    @Override
    public void publish(Activity activity, ShareContent shareContent, ResponseCallback callback) {
        // Both publish overloads pass a null launcher, because publishing only makes HTTP calls
        // and never starts an activity.
        sendPublishRequest(null, shareContent, callback);
    }

    @Override
    public void publish(Fragment fragment, ShareContent shareContent, ResponseCallback callback) {
        sendPublishRequest(null, shareContent, callback);
    }

    @Override
    public void getAboutMe(final ResponseCallback listener) {
        Logger.info(TAG, "[SNS:STV] sendGetAboutMeRequest");
        final ResponseCallback callback = listener;

        try {
            Strava.fetchAthlete(session.tokenInfo.accessToken, new Callback() {
                @Override
                public void onResponse(Call call, okhttp3.Response response) {
                    try {
                        int code = response.code();
                        String body = response.body().string();
                        Logger.debugf(TAG, "[SNS:STV] sendGetAboutMeRequest/onResponse, resp={HTTP%d %s, body=%s}",
                                code, response.message(), body);
                        // A non-2xx response becomes code 13 with the raw body, without the cause
                        // mapping that buildException applies.
                        if (!response.isSuccessful()) {
                            throw new SnsException(13, body);
                        }

                        SnsPerson person = toPersonInfo(Strava.Athlete.parse(body));
                        notifyListener(callback, new PersonResponse(StravaRequest.this, person));
                    }
                    catch (Exception e) {
                        SnsException se = SnsException.wrapCause(e);
                        notifyListener(callback, new PersonResponse(StravaRequest.this, se));
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.error(TAG, "[SNS:STV] sendGetAboutMeRequest/onFailure", e);
                    SnsException se = SnsException.wrapCause(e);
                    notifyListener(callback, new PersonResponse(StravaRequest.this, se));
                }
            });
        }
        catch (Throwable e) {
            // Catches synchronous failures before the request is queued, such as a null session or
            // token.
            Logger.error(TAG, "[SNS:STV] sendGetAboutMeRequest failed", e);
            SnsException se = SnsException.wrapCause(e);
            notifyListener(callback, new PersonResponse(this, se));
        }
    }

    /**
     * No activity results arrive here, since none of these requests launches an activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Not used.
    }
}
