/*
 * Shows a non-cancelable progress dialog while it carries out one social-network command chosen by
 * the "m_reqCmdId" argument: reading the user's profile, listing friends (optionally matched to
 * accounts through a server query), publishing a story with a photo, or publishing a recorded
 * workout with its route. onCreateDialog restores saved state, starts a one-second tick timer and,
 * when idle, either reuses a session that already has the needed permission or logs in;
 * performAction then starts the request. Each outcome is sent through postResultMessage or
 * postErrorMessage to the handler, which waits until the fragment is resumed. Errors then show a
 * MessageDialog, and results go to a ShareResultListener before the dialog is dismissed. The
 * status field decides whether onActivityResult feeds the login session or the pending request.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.log.Logger;
import app.util.CommonUtils;
import com.google.android.gms.maps.model.LatLng;
import com.pelvador.ilib.net.v2.ApiError;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.UserApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilib.net.v2.ByteXor;
import com.pelvador.ilib.net.v2.NetAccessToken;
import com.pelvador.ilib.share.sns.ActivityContent;
import com.pelvador.ilib.share.sns.SnsPhoto;
import com.pelvador.ilib.share.sns.ShareStoryContent;
import com.pelvador.ilib.share.sns.SnsException;
import com.pelvador.ilib.share.sns.SnsManager;
import com.pelvador.ilib.share.sns.SnsPerson;
import com.pelvador.ilib.share.sns.SnsRequest;
import com.pelvador.ilib.share.sns.SnsSession;
import com.pelvador.ilib.share.sns.SnsClient;
import com.pelvador.ilib.share.sns.SnsType;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.ExerciseSummary;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.history.RouteLoader;
import com.pelvador.ilife.ui.workout.TrackPoint;
import com.pelvador.ilife.ui.workout.WorkoutFormatter;
import com.pelvador.ilife.util.PathSimplifier;
import com.pelvador.ilife.widget.MessageDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the confirm listener of its child MessageDialog and as the loader callbacks for the
 * workout route loader, which is registered on the activity under id 604.
 */
public class SnsShareFragment extends DialogFragment implements MessageDialog.MessageDialogListener, LoaderManager.LoaderCallbacks<ArrayList<TrackPoint>>{
    private static final String TAG=SnsShareFragment.class.getSimpleName();

    /**
     * The result object depends on the command: a PersonResponse for the profile, a list of
     * FriendItem for TYPE_FRIENDS, a list of SnsPerson for TYPE_MY_FRIENDS, the original JSON
     * string after a successful publish, and null for cancels and for codes echoed back from the
     * message dialog.
     */
    public interface ShareResultListener{
        void onShareResult(int reqCmdId, int resultCode, Object result);
    }

    /**
     * Command ids passed as "m_reqCmdId". Publishing commands need permission kind 1 and the rest
     * need kind 0. TYPE_NONE, or any other value not handled here, reaches the last branch of
     * performAction and yields RESULT_ERROR.
     */
    public static int TYPE_NONE=0,TYPE_ABOUT_ME=1,TYPE_FRIENDS=2, TYPE_MY_FRIENDS=3 , TYPE_PUBLISH_POST=4, TYPE_WORKOUT_LOAD=5;

    /**
     * The result codes given to ShareResultListener also serve as error codes for
     * showMessageDialog. Server result values are passed on unchanged as error codes too, so the
     * error codes are not limited to this list.
     */
    public static int RESULT_OK=0,RESULT_ERROR=1,RESULT_LOGIN_REQUIRED=2,RESULT_NETWORK_ERROR=3,RESULT_PUBLISH_ERROR=4,RESULT_CANCELLED=5,RESULT_UNAVAILABLE=6;
    /**
     * Posted when the publish JSON cannot be turned into story content. It has no entry in
     * showMessageDialog's table, so the generic error text is shown.
     */
    public static int ARG_ERROR_CODE=20;
    /**
     * Used only through postNetworkError, when a friends reply lacks its "data" array. Code 100
     * also falls back to the generic error text.
     */
    public static int ERROR_TIMEOUT=100;
    /**
     * Apart from its name, its only use here is as a key in showMessageDialog's table, where code
     * 1000 selects the login-canceled text. The handler's re-post delays use a literal 1000.
     */
    public static int DELAY_MS=1000;
    /**
     * Counted down once per tick: a new dialog starts at 180 and gets until a request begins, and
     * performAction then resets the count to 90. For example, after performAction, 90 one-second
     * ticks bring it to 0, and the handler then posts RESULT_LOGIN_REQUIRED.
     */
    private static int DEFAULT_TIMEOUT_SECONDS=180;
    private static int SHORT_TIMEOUT_SECONDS=90;

    private static int MSG_RESULT=1, MSG_ERROR=2, MSG_TICK =3;

    /**
     * Saved across recreation, so a recreated dialog starts a login only from STATE_IDLE, and
     * onActivityResult can tell whether a login or a request is waiting for an activity result.
     */
    private static int STATE_IDLE=0,STATE_LOGIN_PENDING=1,STATE_REQUEST_PENDING =2;

    private Dialog dialog;
    private View rootView;
    /**
     * Background source of MSG_TICK. It is null once cancelled, and every post of a result or
     * error cancels it, so any outcome stops the countdown.
     */
    private Timer timer;

    private int resultCodeLater=-1;
    private int timeoutSeconds;
    /**
     * One of the TYPE_* ids, taken from the arguments or, after recreation, from saved state.
     */
    private int requestCmdId;
    private int status=STATE_IDLE;
    /**
     * Command-specific JSON. For publishing it holds title, description, message, friendIds and
     * filePath, and for a workout load it holds workout_id. After a successful publish it is
     * returned unchanged as the result.
     */
    private String jsonData;
    /**
     * -1 when jsonData has no workout_id. It is saved so that onLoadFinished can query the summary
     * after recreation.
     */
    private long workoutId;
    /** The network shared to: the "share_type" argument, Facebook when none is given. */
    private SnsType snsType=SnsType.FACEBOOK;

    private SnsManager snsManager;
    private SnsClient snsSession;
    /**
     * Set once a publish request is sent. performAction and onLoadFinished return early while it
     * is set, so a re-delivered load or a second performAction does not publish again.
     * onActivityResult also forwards results to it.
     */
    private SnsRequest pendingRequest;
    /**
     * Friend ids in the order they were sent to the server. queryFriendsByFbIds pairs reply entry
     * j with friendUids[j], so this relies on the reply keeping the request order.
     */
    private String friendUids[];
    /**
     * True only between onResume and onPause. The handler holds back results and errors while it
     * is false.
     */
    private boolean resumed;

    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that builds
     * the fragment. Ticks from the Timer thread and network callbacks are therefore all handled on
     * that one thread, including the changes to timeoutSeconds.
     */
    private final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            if(msg.what== MSG_TICK){
                // Because postErrorMessage cancels the timer, the tick that reaches 0 is the last
                // one, and only one login-required error is posted.
                timeoutSeconds--;
                if(timeoutSeconds<=0){
                    postErrorMessage(RESULT_LOGIN_REQUIRED,"", 0);
                }

            }else if(msg.what== MSG_ERROR){
                // Errors and results arriving while paused are re-posted every 1000 ms until
                // onResume sets resumed, so no dialog is shown or dismissed while the fragment is
                // not resumed; once it is destroyed and detached they are dropped.
                if(!resumed){
                    // not resumed yet: try again later
                    if(isAdded()) postErrorMessage(msg.arg1,(String)msg.obj, 1000);
                }else{
                    // The message dialog is created with the error code as its request code.
                    // Pressing OK or cancelling it posts that code as a result, which dispatches
                    // it and closes this fragment.
                    showMessageDialog(msg.arg1,(String)msg.obj);
                }

            }else if(msg.what== MSG_RESULT){
                if(!resumed){
                    // not resumed yet: try again later
                    if(isAdded()) postResultMessage(msg.arg1,msg.obj, 1000);
                }else{
                    // Reached only while resumed, so dismissing the dialog here happens in a state
                    // where the fragment is showing.
                    dispatchResult(msg.arg1,msg.obj);
                }
            }

        }
    };

    /**
     * Can be called repeatedly: after the first call timer is null and later calls do nothing.
     */
    private void cancelTimer(){
        if(timer!=null){
            timer.cancel();
            timer=null;
        }
    }

    /**
     * Reuses the current session when it holds the permission kind for this command and has not
     * expired. Otherwise it registers a login callback, starts the login UI and marks the login as
     * pending. In the callback, error code 3 means the user cancelled and gives RESULT_CANCELLED,
     * any other error gives RESULT_NETWORK_ERROR with the error text, and success fetches the
     * client and session again before acting.
     */
    private void loginToFacebook(){
        snsManager=SnsManager.getInstance(snsType);
        snsSession = snsManager.getClient();
        SnsSession session=snsSession.getSession();
        // The null check comes first because hasPermission calls into the session.
        if(session!=null&&this.hasPermission(requestCmdId, session)&&!session.isExpired()){//go on directly if we have permission and the session is not expired
            performAction(session);
        }else{
            snsSession.setCallback(new SnsSession.SnsCallback() {
                @Override
                public void onResult(SnsSession.SnsResult result) {

                    SnsException err=result.error;
                    if(err==null){
                        snsManager=SnsManager.getInstance(snsType);
                        snsSession = snsManager.getClient();
                        SnsSession session=snsSession.getSession();
                        performAction(session);
                    }else if(err.code!=3){
                        postErrorMessage(RESULT_NETWORK_ERROR,err.toString(), 0);
                    }else{//login canceled
                        postResultMessage(RESULT_CANCELLED,null, 0);
                    }
                }
            });
            snsSession.login(getActivity(), getPermissionKind(requestCmdId));
            // Set after login is started so that onActivityResult forwards the login activity's
            // result to snsSession. performAction later moves the status on to
            // STATE_REQUEST_PENDING.
            status= STATE_LOGIN_PENDING;
        }
    }

    /**
     * Checks the same permission kind that the login asks for, so a reused session satisfies the
     * command that is about to run.
     */
    private boolean hasPermission(int requestCmdId, SnsSession session){
        return session.hasPermissions(getPermissionKind(requestCmdId));
    }

    /**
     * Reduces a loaded track to at most 155 route points for publishing. Points with accuracy -1
     * are dropped first. The path is then simplified with tolerance 10, 20, 30 and so on until the
     * result fits or the tolerance reaches 50000, always keeping the first and last points. Each
     * kept point is built from its original TrackPoint, not from the simplified LatLng.
     */
    private List<ActivityContent.TrackPoint> toRoutePoints(ArrayList<TrackPoint> trackPoints) {
        List<ActivityContent.TrackPoint> points=new ArrayList<>();

        final int npoints=trackPoints.size();
        // An empty track returns an empty list before the simplifier or the retain array is used.
        if(npoints<=0){
            return points;
        }

        //make simplified points
        // remove bad accuracy
        ArrayList<TrackPoint> tp0 = new ArrayList<>();
        for (int i = 0; i < trackPoints.size(); ++i) {
            TrackPoint tp = trackPoints.get(i);
            if (tp.getAccuracy() != -1.0F) {
                tp0.add(tp);
            }
        }
        ArrayList<LatLng> latlngs = new ArrayList<>();
        for (int i = 0; i < tp0.size(); ++i) {
            latlngs.add(tp0.get(i).getLocation());
        }
        long tolerance;
        ArrayList<LatLng> simplified=null;
        int[] indexMap=null;
        final int  MAX_NUM=155;
        // For example, if tolerance 10 leaves 300 points and 20 leaves 140, the loop stops at 20
        // with those 140 points. Each pass builds a fresh indexMap and retain array, because the
        // simplifier fills indexMap.
        for (tolerance = 10; tolerance < 50000; tolerance+= 10) {
            indexMap = new int[npoints];
            boolean[] retain = new boolean[npoints];
            // With a single point both marks fall on index 0.
            retain[npoints-1]=true;//retain the last point
            retain[0]=true;//retain the first point

            simplified = PathSimplifier.simplifyKeepingMarked(latlngs, indexMap, retain, tolerance);
            if (simplified != null && simplified.size() <= MAX_NUM) {
                break;
            }
        }

        // indexMap[i] is the position in tp0 of the i-th kept point, so timestamp, speed and
        // accuracy come from the unsimplified track.
        for(int i=0;i<simplified.size();i++){
            int indx=indexMap[i];
            TrackPoint trackPoint=tp0.get(indx);
            // make converted point
            ActivityContent.TrackPoint routePoint = new ActivityContent.TrackPoint(trackPoint.getTimestamp() * 1000L);
            // Times are multiplied by 1000, the same scale that onLoadFinished applies to the
            // workout's start time and duration.
            if (trackPoint.getAccuracy() != -1.0F) {
                ActivityContent.Coordinates location2 = new ActivityContent.Coordinates(
                        (float) trackPoint.getLatitude(), (float) trackPoint.getLongitude());
                routePoint.location = location2;
                routePoint.speed = (float) trackPoint.getSpeed();
                routePoint.accuracy = trackPoint.getAccuracy();
                points.add(routePoint);
            }
        }


        return points;
    }

    /**
     * Used both to check an existing session and to request permission at login.
     */
    private int getPermissionKind(int requestCmdId){
        // 1 for publishing commands, 0 for reading ones
        if(requestCmdId== TYPE_PUBLISH_POST||requestCmdId== TYPE_WORKOUT_LOAD){
            return 1;
        }else {
            return 0;
        }
    }

    /**
     * Registers loader 604 on the activity's loader manager. When a loader with that id already
     * exists, restartLoader makes the new workoutId take effect instead of re-delivering the old
     * data. onDestroyView destroys the loader again.
     */
    private void startWorkoutLoader(long workoutId){
        Bundle args = new Bundle();
        args.putLong("workoutId", workoutId);
        if (getActivity().getSupportLoaderManager().getLoader(604) == null) {
            getActivity().getSupportLoaderManager().initLoader(604, args, this);
        } else {
            getActivity().getSupportLoaderManager().restartLoader(604, args, this);
        }
    }

    /**
     * Only the command and its JSON are set. Without a "share_type" entry the default network is
     * used.
     */
    public static SnsShareFragment newInstance(int reqCmdId, String jsonData){
        SnsShareFragment fragment=new SnsShareFragment();
        Bundle args = new Bundle();
        args.putInt("m_reqCmdId",reqCmdId);
        args.putString("m_jsonData",jsonData);
        fragment.setArguments(args);
        // Not cancelable, so back or an outside touch cannot dismiss the dialog; it closes only
        // through dispatchResult.
        fragment.setCancelable(false);
        return fragment;

    }

    /**
     * Cancels the countdown before queueing, so a late tick cannot add a login-required error
     * after this one. Fresh posts use delay 0, and the handler re-posts with 1000 ms while not
     * resumed. The long code is narrowed to int to fit in arg1.
     */
    private void postErrorMessage(long errCode, String msg, long delay){
        cancelTimer();
        if(handler!=null){
            Message m=new Message();
            m.what= MSG_ERROR;
            m.arg1=(int)errCode;
            m.obj=msg;
           handler.sendMessageDelayed(m,delay);
        }
    }

    /**
     * Works like postErrorMessage but queues MSG_RESULT, whose object is handed to the listener
     * unchanged.
     */
    private void postResultMessage(int code, Object obj, long delay){
        cancelTimer();
        if(handler!=null){
            Message m=new Message();
            m.what= MSG_RESULT;
            m.arg1=code;
            m.obj=obj;
            handler.sendMessageDelayed(m,delay);
        }
    }

    /**
     * Sends the friend ids to the server and turns the reply into FriendItem entries. A top-level
     * "result" of 0 means success, and each "data" entry with its own result 0 becomes an item.
     * Entries that lack uid, user_name or user_gender are skipped, while a missing icon URL or
     * language still keeps the item. A non-zero top-level result is posted as the error code.
     */
    private void queryFriendsByFbIds(JSONArray jaApps){
        ApiRequest req=UserApiRequest.queryAccounts(jaApps, new ApiRequest.ResponseCallback() {
            @Override
            public void onCompleted(ApiResponse response) {
                if(response.getError()==null){
                    long result=0;
                    JSONObject jsonResponse = response.getJson();

                    // A reply without "result" leaves result at 0, so it is handled as success.
                    try {
                        result=jsonResponse.getLong("result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(result==0){
                        JSONArray jaData=null;

                        // A reply without "data" is reported through postNetworkError, as code
                        // 100.
                        try {
                            jaData=jsonResponse.getJSONArray("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            postNetworkError(e.toString());
                            return;
                        }
                        ArrayList<FriendItem> listDatas=new ArrayList<>();
                        if(jaData!=null&&jaData.length()>0){
                            for(int j=0;j<jaData.length();j++){
                                JSONObject jaInnerData=null;
                                try {
                                    jaInnerData=jaData.getJSONObject(j);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // An entry without its own "result" also counts as 0 and is kept.
                                try {
                                    result=jaInnerData.getLong("result");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    result=0;
                                }

                                if(result==0){
                                    FriendItem item=new FriendItem();
                                    try {
                                        item.iconUrl=jaInnerData.getString("user_icon_url");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        item.appLanguage=jaInnerData.getString("app_lng");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }


                                    // These three fields are required. If one is missing, the item
                                    // is not added, although fields assigned before the failure
                                    // stay on the discarded object.
                                    try {
                                        item.userId=jaInnerData.getLong("uid");
                                        item.userName=jaInnerData.getString("user_name");
                                        // Every item added gets account type 2.
                                        item.thirdPartyId=friendUids[j];
                                        item.accountType=2;
                                        item.gender=PalsHelper.toGenderCode(ByteXor.Gender.fromCode(String.valueOf(jaInnerData.getInt("user_gender"))));
                                        listDatas.add(item);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }

                        // Posted even when no entry qualified, as an empty list.
                        postResultMessage(RESULT_OK, listDatas, 0);

                    }else{
                        postErrorMessage(result,"", 0);
                    }
                }else {
                    ApiError err=response.getError();
                    postErrorMessage(err.resultCode, err.toString(), 0);
                }
            }
        });
        // When queryAccounts returns no request, the error code depends on the stored token: 6
        // when it is missing or invalid, and 10 otherwise. showMessageDialog maps 6,
        // RESULT_UNAVAILABLE, to the network text and 10 to the generic text.
        if(req!=null){
            req.sendAsync();
        }else{

            NetAccessToken nat= NetAccessToken.load();
            if(nat==null||!nat.isValid()){
                postErrorMessage(6, "", 0);
            }else{
                postErrorMessage(10, "", 0);
            }

        }
    }

    /**
     * The parent fragment is asked first, then the activity. If neither implements
     * ShareResultListener the result is dropped, but the dialog is still dismissed. It relies on
     * dialog having been created by onCreateDialog.
     */
    private void dispatchResult(int resultCode, Object results){
        Object parent=this.getParentFragment();
        if(parent instanceof ShareResultListener){
            ((ShareResultListener) parent).onShareResult(requestCmdId,resultCode,results);
        }else {
            parent=this.getActivity();
            if(parent!=null&&parent instanceof ShareResultListener){
                ((ShareResultListener) parent).onShareResult(requestCmdId,resultCode,results);
            }
        }
        dialog.dismiss();
    }

    /**
     * Starts the request for requestCmdId on a logged-in session. It does nothing while a publish
     * is pending, and it cuts the remaining countdown to 90 seconds. The read commands post their
     * results from their callbacks. A workout load only starts the route loader; the actual
     * publish happens in onLoadFinished.
     */
    private void performAction(SnsSession session){

        if(pendingRequest!=null){
            return;
        }

        timeoutSeconds = SHORT_TIMEOUT_SECONDS;

        if(requestCmdId== TYPE_ABOUT_ME){
            session.newRequest().sendGetAboutMeRequest(new SnsRequest.ResponseCallback() {
                @Override
                public void onCompleted(SnsRequest.Response response) {

                    if(response.error==null){
                        Logger.log(TAG,"sendGetAboutMeRequest onCompleted OK ->"+response);
                        // A success is posted only when the person and the picture URL are
                        // present. Otherwise nothing is posted here, and the countdown ends the
                        // wait with RESULT_LOGIN_REQUIRED.
                        if(response instanceof SnsRequest.PersonResponse){
                            SnsRequest.PersonResponse personRes=(SnsRequest.PersonResponse)response;
                            if(personRes.person!=null&&personRes.person.picUrl!=null){
                                Logger.log(TAG,"User Name -> "+personRes.person.name);
                                Logger.log(TAG,"User Gender -> "+personRes.person.gender);
                                postResultMessage(RESULT_OK, personRes, 0);
                            }
                        }
                    }else{
                        Logger.log(TAG,"sendGetAboutMeRequest onCompleted Error -> "+response.error.toString());
                        long errCode;
                        // Error code 2 becomes RESULT_NETWORK_ERROR and any other code becomes
                        // RESULT_ERROR. The friends branches use the same mapping.
                        if(response.error.code==2){
                            errCode= RESULT_NETWORK_ERROR;
                        }else{
                            errCode= RESULT_ERROR;
                        }
                        postErrorMessage(errCode,"", 0);
                    }
                }
            });

        }else if(requestCmdId==TYPE_FRIENDS){
            session.newRequest().sendGetMyFriendsRequest(0,new SnsRequest.ResponseCallback() {
                @Override
                public void onCompleted(SnsRequest.Response response) {
                    if(response.error==null){
                        ArrayList<FriendItem> list=new ArrayList<>();

                        // Each friend becomes an entry with "app_type" "fb" and the friend's id,
                        // and friendUids gets the same ids in the same order for matching the
                        // reply. No friends gives an immediate RESULT_OK with an empty list and no
                        // server call.
                        List<SnsPerson> friends=((SnsRequest.FriendsResponse)response).friends;
                        if(friends!=null&&friends.size()>0){
                            final int size=((SnsRequest.FriendsResponse)response).friends.size();
                            friendUids=new String[size];
                            JSONArray jaApps=new JSONArray();

                            for(int i=0;i<((SnsRequest.FriendsResponse)response).friends.size();i++){
                                SnsPerson person=((SnsRequest.FriendsResponse)response).friends.get(i);
                                Logger.log(TAG,"person " +i+" -> "+person.toString());
                                JSONObject appFriend=new JSONObject();
                                try {
                                    appFriend.put("app_type","fb");
                                    appFriend.put("user_id", person.id);
                                    friendUids[i]=person.id;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                jaApps.put(appFriend);
                            }
                            queryFriendsByFbIds(jaApps);
                        }else{
                            postResultMessage(RESULT_OK, list,0);
                        }

                    }else{
                        Logger.log(TAG,"sendGetMyFriendsRequest onCompleted Error -> "+response.error.toString());
                        long errCode;
                        if(response.error.code==2){
                            errCode=RESULT_NETWORK_ERROR;
                        }else{
                            errCode= RESULT_ERROR;
                        }
                        postErrorMessage(errCode,"", 0);
                    }
                }
            });
        }else if(requestCmdId==TYPE_PUBLISH_POST){
            // All five keys are required. A missing one leaves content null, which is then
            // reported with ARG_ERROR_CODE. The photo is a file URI built from "filePath".
            ShareStoryContent content=null;

            JSONObject jo=null;
            try {
                jo = new JSONObject(jsonData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try{
                String title=jo.getString("title");
                String description=jo.getString("description");
                String message=jo.getString("message");
                List<String> idList=new ArrayList<String>();
                JSONArray ids=jo.getJSONArray("friendIds");
                for(int i=0;i<ids.length();i++){
                    idList.add(ids.getString(i));
                }
                String fileName=jo.getString("filePath");
                File file=new File(fileName);
                Uri imagePath=Uri.fromFile(file);
                SnsPhoto photo=new SnsPhoto.Builder().setImageUrl(imagePath).build();
                content=new ShareStoryContent.Builder().
                        setTitle(title).
                        setDescription(description).
                        setMessage(message).
                        setPeople(idList).
                        setUrl("http://www.fitness-share.example").
                        addPhoto(photo).
                        build();
            }catch (JSONException e){
                e.printStackTrace();
            }

            if(content==null){
                postErrorMessage(ARG_ERROR_CODE,"FB_RESULT_CODE_ARGUMENT_ERROR", 0);
                return;
            }

            session.newRequest();
            // Kept so that onActivityResult can forward the share UI's result and so that a second
            // performAction returns early.
            pendingRequest=session.newRequest();
            pendingRequest.publishStory(this,content,new SnsRequest.ResponseCallback() {
                @Override
                public void onCompleted(SnsRequest.Response response) {
                    if(response.error==null){
                        postResultMessage(RESULT_OK, jsonData,0);
                    }else{
                        Logger.log(TAG,"sendPublishRequest onCompleted Error -> "+response.error.toString());
                        long errCode;
                        // Code 3 is a user cancel and is returned as a result, not shown as an
                        // error.
                        if(response.error.code==3){
                            postResultMessage(RESULT_CANCELLED, null,0);
                        }else{
                            if(response.error.code==2){
                                errCode=RESULT_NETWORK_ERROR;
                            }else{
                                errCode= RESULT_ERROR;
                            }
                            postErrorMessage(errCode,"", 0);
                        }

                        // After any failure or cancel, the image at filePath is deleted. After a
                        // success the file is left in place.
                        try {
                            JSONObject jo=new JSONObject(jsonData);
                            String fileName=jo.getString("filePath");
                            File file=new File(fileName);
                            if(file.exists()){
                                file.delete();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        }else if(requestCmdId== TYPE_MY_FRIENDS){
            // Returns the SnsPerson list directly, with no server lookup, or an empty list when
            // there are none.
            session.newRequest().sendGetMyFriendsRequest(0,new SnsRequest.ResponseCallback() {
                @Override
                public void onCompleted(SnsRequest.Response response) {

                    if(response.error==null){
                        List<SnsPerson> friends=((SnsRequest.FriendsResponse)response).friends;
                        if(friends!=null&&friends.size()>0){
                            for(int i=0;i<((SnsRequest.FriendsResponse)response).friends.size();i++){
                                SnsPerson person=((SnsRequest.FriendsResponse)response).friends.get(i);
                                Logger.log(TAG,"person " +i+" -> "+person.toString());
                            }
                            postResultMessage(RESULT_OK, ((SnsRequest.FriendsResponse)response).friends,0);
                        }else{
                            postResultMessage(RESULT_OK, new ArrayList<SnsPerson>(),0);
                        }

                    }else{
                        Logger.log(TAG,"sendGetMyFriendsRequest onCompleted Error -> "+response.error.toString());
                        long errCode;
                        if(response.error.code==2){
                            errCode=RESULT_NETWORK_ERROR;
                        }else{
                            errCode= RESULT_ERROR;
                        }
                        postErrorMessage(errCode,"", 0);
                    }
                }
            });
        }else if(requestCmdId==TYPE_WORKOUT_LOAD){
           // Without "workout_id" no loader starts, and only the countdown ends the wait.
           workoutId=-1;
           try {
                JSONObject jo = new JSONObject(jsonData);
                workoutId=jo.getLong("workout_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(workoutId!=-1){
                startWorkoutLoader(workoutId);
            }

        }else{
            // An unknown command is returned as a RESULT_ERROR result, not shown as an error
            // dialog.
            Logger.log(TAG,"Not implement ?");
            postResultMessage(RESULT_ERROR, null, 0);
        }
        // Set after the branch so that onActivityResult forwards later activity results to
        // pendingRequest.
        status= STATE_REQUEST_PENDING;
    }

    /**
     * Maps the code to a text through the table; any code not listed falls back to R.string.error.
     * For example, 100 shows the generic text and 6 shows the network text. The dialog lives in
     * the child fragment manager under a fixed tag, so a repeated error finds the existing dialog
     * and does not stack a second one.
     */
    private void showMessageDialog(long code, String msg){
        int errorId=R.string.error;

        int ids[][]={
                {RESULT_LOGIN_REQUIRED, R.string.login_required},
                {RESULT_ERROR, R.string.res_error},
                {RESULT_NETWORK_ERROR, R.string.network_error},
                {RESULT_PUBLISH_ERROR, R.string.publish_error},
                {RESULT_UNAVAILABLE, R.string.network_error},
                {DELAY_MS, R.string.login_canceled}
        };
        for(int k=0;k<ids.length;k++){
            if(ids[k][0]==code){
                errorId=ids[k][1];
                break;
            }
        }

        String text=getString(errorId);

       final FragmentManager fm=getChildFragmentManager();
        MessageDialog dlg=(MessageDialog)fm.findFragmentByTag("DIALOG_MESSAGE");
        if(dlg==null){
            dlg=MessageDialog.newInstance((int)code,R.drawable.ic_warning,
                    getString(R.string.message),
                        text,
                        getString(android.R.string.ok),
                        null);
            dlg.show(fm, "DIALOG_MESSAGE");
        }
    }

    /**
     * Reports the failure under ERROR_TIMEOUT and keeps the message text.
     */
    private void postNetworkError(String errMsg){
        postErrorMessage(ERROR_TIMEOUT,errMsg, 0);
    }

    /**
     * Ticks start at once (delay 0) and then come every 1000 ms. The task only posts to the
     * handler, so the counter is changed on the handler's thread.
     */
    private void startTimeoutTimer(){
        timer=new Timer();
        TimerTask task=new TimerTask() {
            @Override
            public void run() {
                Message m=new Message();
                m.what= MSG_TICK;
                handler.sendMessage(m);
            }
        };
        timer.schedule(task, 0, 1000);
    }

    /**
     * The code of the dismissed message becomes the result code given to the listener, and the
     * fragment then closes.
     */
    @Override
    public void onConfirm(int resultCode){
        postResultMessage(resultCode,null, 0);
    }

    /**
     * Builds the activity post from the stored workout summary and the loaded route, then
     * publishes it. The description includes steps only when the count is above 0. Calories in the
     * description are divided by 1000, so 254000 appears as 254, while the summary keeps the raw
     * value. Type 0 is published as walks and any other type as runs.
     */
    @Override
    public void onLoadFinished(Loader<ArrayList<TrackPoint>> loader, ArrayList<TrackPoint> trackPoints){
        // A load delivered again after publishing must not send a second post.
        if(pendingRequest!=null){//request already sent
            return;
        }
        DataManager dm=new DataManager(getActivity());
        ExerciseSummary es=dm.queryKeyRecord(workoutId);
        WorkoutFormatter fmt=new WorkoutFormatter(getActivity());

        String title=getString(R.string.workout_fb_title);
        String description;
        if(es.getSteps()>0){
            description=String.format("%s:%d%s, %s:%d%s, %s:%s",
                    getString(R.string.steps_title),es.getSteps(), getString(R.string.steps),
                    getString(R.string.calories_title), es.getCalories() / 1000, getString(R.string.calories),
                    getString(R.string.duration_title), fmt.formatTimeWithMarks((int) es.getDuration()));
        }else{
            description=String.format("%s:%d%s, %s:%s",
                    getString(R.string.calories_title), es.getCalories() / 1000, getString(R.string.calories),
                    getString(R.string.duration_title), fmt.formatTimeWithMarks((int) es.getDuration()));
        }

        String comment=es.getShareComment();
        ActivityContent.ActivityType type;
        if(es.getType()==0){
            type=ActivityContent.ActivityType.WALKS;
        }else{
            type=ActivityContent.ActivityType.RUNS;
        }
        ActivityContent.SnsShareContentBuilder builder=new ActivityContent.SnsShareContentBuilder()
                .setType(type)
                .setTitle(title)
                .setDescription(description)
                .setUrl("http://www.fitness-share.example")
                .setMessage(comment);

        List<ActivityContent.TrackPoint> activityTrackPoints = toRoutePoints(trackPoints);
        builder.setTrackPoints(activityTrackPoints);
        long duration=es.getDuration();
        // When there are at least two points in time order, the duration comes from the first and
        // last timestamps of the unfiltered track. Otherwise it stays the summary duration.
        if(trackPoints.size()>=2){
            TrackPoint tp0=trackPoints.get(0);
            TrackPoint tp9=trackPoints.get(trackPoints.size()-1);
            if(tp9.getTimestamp()>=tp0.getTimestamp()){
                duration=tp9.getTimestamp()-tp0.getTimestamp();
            }
        }
        // For example, time 1000 with first and last timestamps 2000 and 2600 gives a duration of
        // 600, a start of 1000000 and an end of 1600000.
        long startTime=(long)(es.getTime())*1000;
        long endTime=((long)es.getTime())*1000+duration*1000;
        builder.setStartTime(startTime);
        builder.setEndTime(endTime);

        ActivityContent.ActivitySummary summary=new ActivityContent.ActivitySummary();
        summary.distance=(float)es.getDistance();
        // Distance, duration and calories of 0 or less are raised to 1.
        if(summary.distance<=0){
            summary.distance=1;
        }
        summary.duration=(int)es.getDuration();
        if(summary.duration<=0){
            summary.duration=1;
        }
        summary.calories=(int)es.getCalories();
        if(summary.calories<=0){
            summary.calories=1;
        }
        // A speed of -1 means none and gives 0; otherwise it is divided by 3600, so 36000 becomes
        // 10. Pace is set only when the speed is positive and the pace is not -1, and is then
        // divided by 1000.
        summary.speed=(es.getAvgSpeed()!=-1)?((float)es.getAvgSpeed()/3600):0;
        if(summary.speed>0&&es.getAvgPace()!=-1){//cal pace
            summary.pace=((float)es.getAvgPace()/1000);
        }
        builder.setSummary(summary);
        builder.setMetric(fmt.isMetric());
        snsManager=SnsManager.getInstance(snsType);
        snsSession = snsManager.getClient();
        // The client and session are fetched again here because this runs from the loader
        // callback, not from performAction's session argument.
        pendingRequest=snsSession.getSession().newRequest();
        pendingRequest.publishActivity(this,builder.build(),new SnsRequest.ResponseCallback() {
            @Override
            public void onCompleted(SnsRequest.Response response) {
                if(response.error==null){
                    postResultMessage(RESULT_OK, jsonData,0);
                }else{
                    Logger.log(TAG,"sendPublishRequest onCompleted Error -> "+response.error.toString());
                    long errCode=RESULT_PUBLISH_ERROR;
                    // Every publish failure, including a cancel, is reported as
                    // RESULT_PUBLISH_ERROR with the error text.
                    postErrorMessage(errCode,response.error.toString(), 0);
                }
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<TrackPoint>> loader){
        //do nothing
    }

    /**
     * A null or empty message leaves the label as the layout defines it.
     */
    public void showStatusText(String msg){
        if(msg!=null&&msg.length()>0){
            rootView.findViewById(R.id.txtLabel).setVisibility(View.VISIBLE);
            TextView txt=(TextView)rootView.findViewById(R.id.txtLabel);
            txt.setText(msg);
            txt.invalidate();
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data){
        super.onActivityResult(reqCode, resCode, data);
        // Login results go to the session and publish results go to the pending request. In
        // STATE_IDLE the result is not forwarded.
        if(status== STATE_LOGIN_PENDING ){
            if(snsSession!=null){
                snsSession.onActivityResult(reqCode,resCode,data);
            }

        }else if(status== STATE_REQUEST_PENDING ){
            if(pendingRequest!=null){
               pendingRequest.handleActivityResult(reqCode, resCode, data);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String text=getActivity().getString(R.string.public_waiting);

        // The arguments are read first, and saved state then overrides the command, the JSON and
        // the rest. The network type is always taken from the arguments.
        Bundle args=getArguments();
        if(args!=null){
            text=args.getString("message");
            requestCmdId=args.getInt("m_reqCmdId");
            jsonData=args.getString("m_jsonData");
            if(args.getSerializable("share_type")!=null){
                snsType=(SnsType)args.getSerializable("share_type");
            }
        }

        if(savedInstanceState!=null){
            timeoutSeconds=savedInstanceState.getInt("m_timeoutSeconds");
            resultCodeLater=savedInstanceState.getInt("m_resultCodeLater");
            requestCmdId=savedInstanceState.getInt("m_reqCmdId");
            status=savedInstanceState.getInt("m_status");
            friendUids=savedInstanceState.getStringArray("m_queryUidByFbIdAry");
            jsonData=savedInstanceState.getString("m_jsonData");
            workoutId=savedInstanceState.getLong("m_workoutID");
        }else{
            // A new dialog gets the full 180-second wait.
            timeoutSeconds=DEFAULT_TIMEOUT_SECONDS;
        }

        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_sns_share, null);
        final int theme=R.style.TransparentProgressDialog;
        dialog = new Dialog(getActivity(),theme);
        dialog.setTitle(null);
        dialog.setContentView(rootView);
        ImageView img=(ImageView)rootView.findViewById(R.id.animClock);
        AnimationDrawable anim=(AnimationDrawable)img.getBackground();
        anim.start();
        showStatusText(text);
        // Without a connection no timer or login is started, and RESULT_PUBLISH_ERROR is shown
        // once the fragment resumes.
        if(!CommonUtils.isNetworkConnected(getActivity())){
            postErrorMessage(RESULT_PUBLISH_ERROR, "", 0);
        }else{
            startTimeoutTimer();
            // A recreated dialog that is already waiting on a login or a request does not start
            // again. It resumes the countdown from the saved seconds and waits for
            // onActivityResult.
            if(status== STATE_IDLE){
                loginToFacebook();
            }
        }
        return dialog;
    }

    @Override
    public Loader<ArrayList<TrackPoint>> onCreateLoader(int id, Bundle args) {
        long workoutId=args.getLong("workoutId");
        return new RouteLoader(getActivity(), workoutId);

    }

    /**
     * Clears the login callback so it cannot reach a destroyed fragment, and stops the ticks and
     * the pending messages.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(snsSession!=null){
            snsSession.setCallback(null);
        }
        cancelTimer();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Destroys the route loader so that a later instance starts a fresh load and no result
        // reaches this fragment's removed view.
        DeviceUtils.destroyLoader(getActivity(), 604);//Route
    }

    @Override
    public void onPause(){
        // From here on, results and errors are re-posted every second instead of being handled.
        super.onPause();
        resumed=false;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Lets held-back messages be handled on their next re-post.
        resumed=true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // The keys match those read in onCreateDialog, so the countdown, command, status, friend
        // ids, JSON and workout id survive recreation.
        super.onSaveInstanceState(outState);
        outState.putInt("m_timeoutSeconds",timeoutSeconds);
        outState.putInt("m_resultCodeLater",resultCodeLater);
        outState.putInt("m_reqCmdId",requestCmdId);
        outState.putString("m_jsonData",jsonData);
        outState.putInt("m_status",status);
        outState.putStringArray("m_queryUidByFbIdAry",friendUids);
        outState.putLong("m_workoutID",workoutId);
    }

    /**
     * A cancelled message dialog ends this fragment the same way as OK, with its request code as
     * the result.
     */
    @Override
    public void onCancel2(int requestCode){

        postResultMessage(requestCode,null, 0);

    }
}
