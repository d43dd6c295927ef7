/*
 * Implements the Facebook side of the SNS request interface: it publishes photo, story and fitness
 * content through a Facebook share dialog, and reads the user's profile, friends and profile
 * picture through Graph API and image requests. Each read first checks the stored login through
 * checkLoginPermission and reports any failure to the ResponseCallback instead of throwing.
 * Publishing opens a ShareDialog whose result arrives through a CallbackManager, so the host must
 * forward its activity results to onActivityResult after calling publish. Graph responses pass
 * through constructResponse and toSnsException, which turn SDK errors into SnsException codes.
 */
package com.pelvador.ilib.share.sns.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.ImageRequest;
import com.facebook.internal.ImageResponse;
import com.facebook.internal.ImageDownloader;
import com.facebook.FacebookServiceException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookAuthorizationException;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.pelvador.ilib.share.sns.ActivityContent;
import com.pelvador.ilib.share.sns.ShareContent;
import com.pelvador.ilib.share.sns.SnsPhoto;
import com.pelvador.ilib.share.sns.SnsPhotoContent;
import com.pelvador.ilib.share.sns.ShareStoryContent;
import com.pelvador.ilib.share.sns.SnsException;
import com.pelvador.ilib.share.sns.SnsManager;
import com.pelvador.ilib.share.sns.SnsPerson;
import com.pelvador.ilib.share.sns.SnsRequest;
import app.util.ActivityLauncher;
import app.util.DateTimeUtils;
import app.log.Logger;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class FacebookSnsRequest implements SnsRequest
{
	private final static String TAG = "c";

	/**
	 * Shared by all instances and set once per process by the first constructor call.
	 */
	private static String 				appId 				= null;

	/**
	 * Replaced by each publish call, so only the dialog opened most recently receives forwarded
	 * activity results; stays null until the first publish.
	 */
	private 			CallbackManager 		callbackManager 	= null;

	FacebookSnsRequest()
	{
		// Double-checked locking: the outer test avoids taking the class lock once the value is
		// set, and the inner test stops two threads that both passed the outer test from assigning
		// it twice. The choice depends only on whether the package name ends with the given
		// suffix.
		if (appId == null) {
			synchronized (FacebookSnsRequest.class) {
				if (appId == null) {
					appId = (SnsManager.context.getPackageName().endsWith("action.ilife") ? "YOUR_PRIMARY_APP_ID" : "YOUR_SECONDARY_APP_ID");
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // Results that arrive before any share dialog was opened are ignored, because no manager
	    // exists yet to route them.
	    if (callbackManager != null) {
	    	callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void publish(Fragment fragment, ShareContent content, ResponseCallback callback)
	{
		// Both publish overloads wrap their host in an ActivityLauncher, so newShareBuilder can
		// later pick the right ShareDialog constructor for it.
		ActivityLauncher launcher = new ActivityLauncher(fragment);
		sendPublishRequest(launcher, content, callback);
	}

	@Override
	public void publish(Activity activity, ShareContent content, ResponseCallback callback)
	{
		ActivityLauncher launcher = new ActivityLauncher(activity);
		sendPublishRequest(launcher, content, callback);
	}

	@Override
	public void getAboutMe(ResponseCallback callback)
	{
		Logger.d(TAG, "[SNS:FB] sendGetAboutMeRequest");
		
		// Permission 0 is the level every read in this class asks for; a missing, expired or
		// under-permitted login is reported through the callback with no request sent.
		SnsException error = checkLoginPermission(0);
		if (error != null) {
			Logger.w(TAG, "[SNS:FB] sendGetAboutMeRequest, please re-login first");
			
			if (callback != null) callback.onComplete(new PersonResponse(this, error));
			return;
		}

		// The login check passed, so a current token is expected here; its user ID makes this the
		// same request as getPersonInfo for the signed-in user.
		AccessToken profile = AccessToken.getCurrentAccessToken();
		getPersonInfo(profile.getUserId(), callback);
	}

	@Override
	public void getPersonInfo(final String userId, final ResponseCallback callback)
	{
		Logger.d(TAG, "[SNS:FB] sendGetPersonInfoRequest, userId=" + userId);

		// An empty or null ID fails with code 8 before the login check runs, which also keeps
		// isHexId from seeing a null string.
		SnsException error = (TextUtils.isEmpty(userId) ? new SnsException(8, "No user ID") : checkLoginPermission(0));
		if (error != null) {
			Logger.w(TAG, "[SNS:FB] sendGetPersonInfoRequest, please re-login first");

			if (callback != null) callback.onComplete(new PersonResponse(this, error));
			return;
		}

		boolean isHexId = isHexId(userId);
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// The signed-in user is queried as "me" rather than by ID; any other ID is used as the
		// Graph node directly.
		String nodeId = (userId.equals(accessToken.getUserId()) ? "me" : userId);

		GraphRequest request = GraphRequest.newGraphPathRequest(accessToken, nodeId, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				Logger.d(TAG, "[SNS:FB] sendGetPersonInfoRequest/onCompleted, resp=" + response);

				// constructResponse may return null if reflection fails, and that null is still
				// passed to the callback below.
				PersonResponse snsResponse = constructResponse(response, PersonResponse.class);
				boolean isPhotoDlNeeded = false;
				if (snsResponse != null && snsResponse.error == null) {
					JSONObject json = response.getJSONObject();

					snsResponse.person = constructSnsPerson(userId, json, 1);
					// Only IDs made wholly of hex digits get a profile-picture download, and only
					// when someone is listening for the result.
					isPhotoDlNeeded = (isHexId && callback != null);
					Logger.d(TAG, "[SNS:FB] Facebook user profile=" + snsResponse.person + ", isPhotoDlNeeded=" + isPhotoDlNeeded);
				}
				// The callback fires here with the profile alone; when a picture is fetched, it
				// fires a second time later with the same response object, now carrying the image
				// or an error.
				if (callback != null) callback.onComplete(snsResponse);

				if (isPhotoDlNeeded) {
					fetchUserPhoto(snsResponse.person.id, true, snsResponse, callback);
				}
			}
		});
		// Runs the request synchronously, so this method blocks the calling thread until the Graph
		// call completes.
		request.executeAndWait();
	}

	@Override
	public void getMyFriends(int type, final ResponseCallback callback)
	{
		Logger.d(TAG, "[SNS:FB] sendGetMyFriendsRequest, type=" + type);

		SnsException error = checkLoginPermission(0);
		if (error != null) {
			Logger.w(TAG, "[SNS:FB] sendGetMyFriendsRequest, please re-login first");

			if (callback != null) callback.onComplete(new FriendsResponse(this, error));
			return;
		}

		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		String nodeId;
		int accountType;
		// Type 1 asks for taggable friends (account type 2), type 2 for invitable friends (account
		// type 4), and any other value for plain friends (account type 1); the chosen account type
		// is stamped on every returned person.
		if (type == 1) {
			nodeId = "me/taggable_friends";
			accountType = 2;
		}
		else if (type == 2) {
			nodeId = "me/invitable_friends";
			accountType = 4;
		}
		else {
			nodeId = "me/friends";
			accountType = 1;
		}
		final int personType = accountType;

		GraphRequest request = GraphRequest.newGraphPathRequest(accessToken, nodeId, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				Logger.d(TAG, "[SNS:FB] sendGetMyFriendsRequest/onCompleted, resp=" + response);

				FriendsResponse snsResponse = constructResponse(response, FriendsResponse.class);
				if (snsResponse != null && snsResponse.error == null) {
					JSONObject json = response.getJSONObject();

					// A response with no "data" array yields an empty list rather than null,
					// because constructSnsPersons always returns a list.
					JSONArray dataArray = (json != null ? json.optJSONArray("data") : null);
					snsResponse.friends = constructSnsPersons(dataArray, personType);

					Logger.d(TAG, "[SNS:FB] My Facebook friends=" + Arrays.toString(snsResponse.friends.toArray()));
				}
				if (callback != null) callback.onComplete(snsResponse);
			}
		});
		request.executeAndWait();
	}

	/**
	 * Valid content needs a sport type, a summary that reports itself valid, and a positive start
	 * time with an end time not before it; equal start and end times pass.
	 */
	private static boolean checkFitnessParams(ActivityContent content)
	{
		// Check sport type
		if (content.getType() == null) {
			Logger.w(TAG, "[SNS:FB] checkFitnessParams, no sport type!");
			return false;
		}

		// Check summary
		ActivityContent.ActivitySummary summary = content.getSummary();
		if (summary == null || !summary.isValid()) {
			Logger.w(TAG, "[SNS:FB] checkFitnessParams, invalid summary data!");
			return false;
		}

		// Check basic time info
		long startTime = content.getStartTime();
		long endTime = content.getEndTime();
		if (startTime <= 0 || endTime < startTime) {
			Logger.w(TAG, "[SNS:FB] checkFitnessParams, invalid time range!");
			return false;
		}

		return true;
	}

	private static SnsPerson constructSnsPerson(String userId, JSONObject json, int accountType)
	{
		Logger.d(TAG, "constructSnsPerson, json=" + json);

		String name = json.optString("name");
		String genderStr = json.optString("gender");
		// The JSON "id" wins over the passed ID; the passed ID is used only when the JSON has no
		// "id" field.
		String uid = json.optString("id", userId);
		// Only the exact strings "male" and "female" map to 1 and 0; a missing field comes back
		// from optString as "" and, like any other value, gives -1.
		int gender = (genderStr.equals("male") ? 1 : (genderStr.equals("female") ? 0 : -1));
		SnsPerson person = new SnsPerson(uid, name, gender, accountType);
		// Passing null as the fallback leaves locale and email null, not empty, when the fields
		// are absent.
		person.locale = json.optString("locale", null);
		person.email = json.optString("email", null);
		return person;
	}

	private static List<SnsPerson> constructSnsPersons(JSONArray friends, int accountType)
	{
		List<SnsPerson> friendList = new ArrayList<>();
		// Null entries, entries that are not objects, and persons without a user ID are all
		// dropped, so the list can be shorter than the array.
		if (friends != null) for (int i = 0; i < friends.length(); i++) {
			if (friends.isNull(i)) {
				continue;
			}

			JSONObject json = friends.optJSONObject(i);
			if (json == null) {
				continue;
			}

			SnsPerson person = constructSnsPerson(null, json, accountType);
			if (person != null && person.hasUserId()) {
				friendList.add(person);
			}
		}
		return friendList;
	}

	static SnsException toSnsException(Exception error)
	{
		if (error == null) {
			return null;
		}

		String errorMsg = error.toString();
		// Order matters: a cancellation is code 1 whatever its message, any authorization error or
		// message mentioning "OAuthException" is code 2, a service error is code 3, and everything
		// else uses the constructor with no code.
		if (error instanceof FacebookOperationCanceledException) {
			return new SnsException(1, errorMsg, error);
		}
		else if (error instanceof FacebookAuthorizationException || errorMsg.contains("OAuthException")) {
			return new SnsException(2, errorMsg, error);
		}
		else if (error instanceof FacebookServiceException) {
			return new SnsException(3, errorMsg, error);
		}

		return new SnsException(errorMsg, error);
	}

	/**
	 * Only the story's photos are carried over; the result goes down the same path as direct photo
	 * content.
	 */
	private SnsPhotoContent toPhotoContent(ShareStoryContent story)
	{
		SnsPhotoContent.Builder builder = new SnsPhotoContent.Builder();
		builder.setPhotos(story.getPhotos());
		return builder.build();
	}

	private SnsException checkLoginPermission(int perm)
	{
		Logger.d(TAG, "[SNS:FB] checkLoginPermission, perm=" + perm);

		// The login state comes from the FbSession singleton rather than from the SDK's current
		// token, and the checks run in a fixed order: not logged in gives code 6, expired gives 2,
		// and a missing permission gives 7.
		FbSession profile = FbSession.getInstance();
		FbToken fbToken = (FbToken)profile.getSession();
		Logger.d(TAG, "[SNS:FB] Last login=" + fbToken);
		if ((fbToken == null || fbToken.getUserId() == null)) {
			Logger.w(TAG, "[SNS:FB] Not login!");
			return new SnsException(6, "Not login!");
		}
		else if (fbToken.isExpired()) {
			Logger.w(TAG, "[SNS:FB] Login has expired!");
			return new SnsException(2, "Login has expired!");
		}
		else if (!fbToken.hasPermission(perm)) {
			Logger.w(TAG, "[SNS:FB] Permission denied or leaked!");
			return new SnsException(7, "Permission denied or leaked!");
		}
		return null;
	}
	
	/**
	 * Builds any Response subclass through its public (SnsRequest, SnsException) constructor,
	 * passing a null error on success; a class without that constructor makes this return null.
	 */
	private <T extends Response> T constructResponse(GraphResponse response, Class<T> type)
	{
		T snsResponse;
		FacebookRequestError error = response.getError();
		try {
			Class<?>[] paramTypes = new Class<?>[]{SnsRequest.class, SnsException.class};
			Constructor<T> constructor = type.getConstructor(paramTypes);
			snsResponse = (error == null ? constructor.newInstance(this, null) : constructor.newInstance(this, toSnsException(error.getException()))
					);
		} catch (Exception e) {
			Logger.e(TAG, "constructResponse, error", e);
			snsResponse = null;
		}
		return snsResponse;
	}

	/**
	 * Turns the share dialog's three outcomes into a PublishResponse: an error goes through
	 * toSnsException, success carries the post ID, and cancel becomes code 3. The tag only labels
	 * log lines and may be null.
	 */
	class ShareCallback implements FacebookCallback<Sharer.Result>
	{
		final String tag;
		final ResponseCallback callback;

		ShareCallback(String tag, ResponseCallback callback)
		{
			this.tag = tag;
			this.callback = callback;
		}

		@Override
		public void onError(FacebookException error) {
			if (tag != null) {
				Logger.d(TAG, tag + "/onError, error=" + error);
			}
			if (callback != null) {
				PublishResponse response = new PublishResponse(FacebookSnsRequest.this, toSnsException(error));
				callback.onComplete(response);
			}
		}

		@Override
		public void onSuccess(Sharer.Result result) {
			if (tag != null) {
				Logger.d(TAG, tag + "/onSuccess, postId=" + result.getPostId());
			}
			if (callback != null) {
				PublishResponse response = new PublishResponse(FacebookSnsRequest.this, result.getPostId());
				callback.onComplete(response);
			}
		}

		@Override
		public void onCancel() {
			if (tag != null) {
				Logger.d(TAG, tag + "/onCancel");
			}
			if (callback != null) {
				PublishResponse response = new PublishResponse(FacebookSnsRequest.this, new SnsException(3, "Cancelled"));
				callback.onComplete(response);
			}
		}
	}

	private ShareDialog newShareBuilder(ActivityLauncher launcher, String logTag, ResponseCallback callback)
	{
		ShareDialog builder;
		
		// A support fragment is preferred, then a framework fragment, then the activity, so the
		// share result comes back to whichever host started it.
		if (launcher.getSupportFragment() != null) {
			builder = new ShareDialog(launcher.getSupportFragment());
		}
		else if (launcher.getFragment() != null) {
			builder = new ShareDialog(launcher.getFragment());
		}
		else {
			builder = new ShareDialog(launcher.getActivity(false));
		}
		// A new manager is created each time and stored in the shared field, which is why
		// onActivityResult has to be forwarded after publish.
		callbackManager = CallbackManager.Factory.create();
		builder.registerCallback(callbackManager, new ShareCallback(logTag, callback));
		
		return builder;
	}

	private void sendPublishRequest(ActivityLauncher launcher, ShareContent content, ResponseCallback callback)
	{
		Logger.d(TAG, "[SNS:FB] sendPublishRequest");
		
		// Story content is converted to photo content first; content of any other type is rejected
		// with code 11, and no dialog is shown.
		if (content instanceof SnsPhotoContent) {
			sendPhotoPublish(launcher, (SnsPhotoContent) content, callback);
		}
		else if (content instanceof ShareStoryContent) {
			sendPhotoPublish(launcher, toPhotoContent((ShareStoryContent) content), callback);
		}
		else if (content instanceof ActivityContent) {
			sendFitnessPublish(launcher, (ActivityContent) content, callback);
		}
		else {
			if (callback != null) {
				SnsException error = new SnsException(11, "Unsupported content type");
				callback.onComplete(new PublishResponse(this, error));
			}
		}
	}

	private void sendPhotoPublish(ActivityLauncher launcher, SnsPhotoContent content, ResponseCallback callback)
	{
		Logger.d(TAG, "[SNS:FB] sendPublishRequest@Photo, content=" + content);

		List<SnsPhoto> photoList = content.getPhotos();
		// A null or empty photo list fails with code 8 before a dialog is built.
		if (photoList == null || photoList.size() == 0) {
			Logger.w(TAG, "[SNS:FB] sendPublishRequest@Photo" + ", empty content!");
			if (callback != null) {
				SnsException error = new SnsException(8, "Content is empty!");
				callback.onComplete(new PublishResponse(this, error));
			}
			return;
		}
		
		SharePhotoContent.Builder builder = new SharePhotoContent.Builder();
		for (SnsPhoto p : photoList) {
			Bitmap bitmap = p.getBitmap();
			Uri imageUrl = p.getImageUrl();
			SharePhoto.Builder photoBuilder = new SharePhoto.Builder().setCaption(p.getCaption()).setUserGenerated(p.isCameraPhoto());
			// A bitmap wins over a URL; a photo that has neither is still added, with only its
			// caption and camera flag.
			if (bitmap != null) {
				photoBuilder.setBitmap(bitmap);
			}
			else if (imageUrl != null) {
				photoBuilder.setImageUrl(imageUrl);
			}
			builder.addPhoto(photoBuilder.build());
		}
		
		ShareDialog shareBuilder = newShareBuilder(launcher, "[SNS:FB] sendPublishRequest@Photo", callback);
		shareBuilder.show(builder.build());
	}
	
	private void sendFitnessPublish(ActivityLauncher launcher, ActivityContent content, ResponseCallback callback)
	{
		Logger.d(TAG, "[SNS:FB] sendPublishRequest@Fitness, content=" + content);
		
		if (!checkFitnessParams(content)) {
			Logger.w(TAG, "[SNS:FB] Invalid fitness content!");
			
			if (callback != null) {
				SnsException error = new SnsException(8, "Invalid fitness content!");
				callback.onComplete(new PublishResponse(this, error));
			}
			return;
		}
		
		ActivityContent.ActivityType type = content.getType();
		ActivityContent.ActivitySummary summary = content.getSummary();
		long startTime = content.getStartTime();
		long endTime = content.getEndTime();
		Date startDate = new Date(startTime);
		Date endDate = new Date(endTime);
		String title = content.getTitle();
		String description = content.getDescription();
		String message = content.getMessage();
		String imageUrl = content.getImageUrl();
		String contentUrl = content.getUrl();
		boolean metricUnit = content.isMetricUnit();
		List<String> taggedPeople = content.getPeople();
		List<ActivityContent.TrackPoint> trackPoints = content.getDataPoints();
		
		// An empty image URL falls back to the shared base URL, so og:image is normally set.
		if (TextUtils.isEmpty(imageUrl)) {
			imageUrl = ShareContent.getBaseUrl();
		}

		final ShareOpenGraphObject.Builder props = new ShareOpenGraphObject.Builder();
		props.putString("og:type", "fitness.course");
		// A missing title becomes an empty string, so og:title is always present.
		props.putString("og:title", (title != null ? title : ""));
		if (!TextUtils.isEmpty(description)) {
			props.putString("og:description", description);
		}
		if (!TextUtils.isEmpty(imageUrl)) {
			props.putString("og:image", imageUrl);
		}
		if (!TextUtils.isEmpty(contentUrl)) {
			props.putString("og:url", contentUrl);
		}
		if (summary.duration > 0) {
			props.putDouble("fitness:duration:value", summary.duration);
			props.putString("fitness:duration:units", "s");
		}
		if (summary.distance > 0) {
			// The distance is divided by 1000 and labelled km, so it is taken as metres: 5000
			// gives 5.0 km, or 3.106856 mi after the miles factor.
			float distanceInKm = summary.distance / 1000.0f;
			String unit;

			if (metricUnit) {
				unit = "km";
			}
			else {
				distanceInKm *= 0.6213712f;
				unit = "mi";
			}
			props.putDouble("fitness:distance:value", distanceInKm);
			props.putString("fitness:distance:units",	unit);
		}
		if (summary.speed > 0) {
			props.putDouble("fitness:speed:value", summary.speed);
			props.putString("fitness:speed:units", "m/s");
		}
		if (summary.pace > 0) {
			props.putDouble("fitness:pace:value", summary.pace);
			props.putString("fitness:pace:units", "s/m");
		}
		if (summary.calories > 0) {
			// Integer division by 1000 drops the remainder, so 2500 becomes 2 and anything under
			// 1000 becomes 0.
			props.putInt("fitness:calories", summary.calories / 1000);
		}
		if (trackPoints != null && trackPoints.size() > 0) {
			int index = 0;
			for (ActivityContent.TrackPoint trackPoint : trackPoints) {
				ActivityContent.Coordinates location = trackPoint.location;
				// A point must have a timestamp inside the activity's inclusive start-to-end range
				// and a latitude and longitude; a failing point is logged and skipped without
				// using up an index.
				if (trackPoint.timestamp <= 0 || trackPoint.timestamp < startTime || trackPoint.timestamp > endTime) {
					Logger.w(TAG, "[SNS:FB] Skip invalid track point, timestamp=" + trackPoint.timestamp);
					continue;
				}
				else if (location == null || !location.hasLatLng()) {
					Logger.w(TAG, "[SNS:FB] Skip invalid track point, location=" + location);
					continue;
				}
				else if (index >= 155) {
					break;
				}

				Date date = new Date(trackPoint.timestamp);
				// Locale.US keeps the index in ASCII digits, giving keys such as
				// "fitness:metrics[3]:timestamp" whatever the device locale.
				String dateStr = String.format(Locale.US, "fitness:metrics[%d]:", index++);

				props.putString(dateStr + "timestamp", DateTimeUtils.formatDateTime(date, false));
				props.putDouble(dateStr + "location:latitude", location.latitude);
				props.putDouble(dateStr + "location:longitude", location.longitude);
				if (trackPoint.distance > 0) {
        			// Same conversion as the summary distance, applied to each point's own
        			// distance value.
        			float distanceInKm = trackPoint.distance / 1000.0f;
					String unit;

        			if (metricUnit) {
        				unit = "km";
        			}
        			else {
        				distanceInKm *= 0.6213712f;
        				unit = "mi";
        			}
        			props.putDouble(dateStr  + "distance:value", distanceInKm);
        			props.putString(dateStr + "distance:units", unit);
				}
				if (trackPoint.speed > 0) {
					props.putDouble(dateStr + "speed:value", trackPoint.speed);
					props.putString(dateStr + "speed:units", "m/s");
				}
				if (trackPoint.pace > 0) {
					props.putDouble(dateStr + "pace:value", trackPoint.pace);
					props.putString(dateStr + "pace:units", "s/m");
				}
				if (trackPoint.steps > 0) {
					props.putInt(dateStr + "steps", trackPoint.steps);
				}
				if (trackPoint.calories > 0) {
					props.putInt(dateStr + "calories", trackPoint.calories / 1000);
				}
			}
		}

		String actionType;
		// Only RUNS and BIKES have their own action types; every other activity type is published
		// as a walk.
		switch (type) {
		case RUNS:
			actionType = "fitness.runs";
			break;
		case BIKES:
			actionType = "fitness.bikes";
			break;
		default:
			actionType = "fitness.walks";
			break;
		}

		final ShareOpenGraphAction.Builder action = new ShareOpenGraphAction.Builder();
		action.setActionType(actionType);
		action.putString("start_time", DateTimeUtils.formatDateTime(startDate, false));
		action.putString("end_time", DateTimeUtils.formatDateTime(endDate, false));
		action.putString("message", (message != null ? message : ""));
		// The course object built above is embedded under "fitness:course", and the same name is
		// set as the preview property so the dialog previews it.
		action.putObject("fitness:course", props.build());
		if (taggedPeople != null && taggedPeople.size() != 0) {
			// Tags are copied into a fresh ArrayList to match the builder's list parameter.
			action.putStringArrayList("tags", new ArrayList<>(taggedPeople));
		}

		final ShareOpenGraphContent openGraphContent = new ShareOpenGraphContent.Builder()
				.setAction(action.build())
				.setPreviewPropertyName("fitness:course")
				.build();

		ShareDialog builder = newShareBuilder(launcher, "[SNS:FB] sendPublishRequest@Fitness", callback);
		builder.show(openGraphContent);
	}

	private static int dpToPx(int dp) {
	    // Adding 0.5 before truncating rounds to the nearest pixel: 100 dp at a density of 2.625
	    // gives 262.5 + 0.5 = 263.
	    return (int) ((dp * SnsManager.context.getResources().getDisplayMetrics().density) + 0.5f);
	}

	private static boolean isHexId(String userId)
	{
		// Needs at least one hex digit, so a purely numeric ID such as "12345" passes while an ID
		// containing a letter past "f" does not.
		return userId.matches("[0-9a-fA-F]+");
	}

	private void fetchUserPhoto(final String userId, boolean skipDiskCache, PersonResponse response, final ResponseCallback callback)
	{
		Logger.d(TAG, "[SNS:FB] sendGetUserPhotoRequest, userId=" + userId);

		// Negative sizes are clamped to 0, and any size of 0 or 1 then falls back to 100 dp, so a
		// reset of both fields requests a 100 dp square.
		if (SnsPerson.photoWidth < 0) SnsPerson.photoWidth = 0;
		if (SnsPerson.photoHeight < 0) SnsPerson.photoHeight = 0;
		final int width = (SnsPerson.photoWidth > 1 ? SnsPerson.photoWidth : dpToPx(100));
		final int height = (SnsPerson.photoHeight > 1 ? SnsPerson.photoHeight : dpToPx(100));
		
		final PersonResponse finalResponse = (response != null ? response : new PersonResponse(this, (SnsException) null));
		// If the response already holds a different person, it is replaced with a bare person for
		// the requested ID so that the image is attached to the right user.
		if (finalResponse.person != null && !finalResponse.person.id.equals(userId)) {
			finalResponse.person = new SnsPerson(userId, 1);
		}

		ImageRequest.Builder builder = new ImageRequest.Builder(SnsManager.context, ImageRequest.getProfilePictureUri(userId, width, height));
		// The boolean sets whether cached redirects are allowed; the first call from getPersonInfo
		// passes true.
		ImageRequest.Builder photoRequest = builder.setAllowCachedRedirects(skipDiskCache).setCallerTag(this).setCallback(new ImageRequest.Callback() {
		    @Override
		    public void onCompleted(ImageResponse result) {
	            final Exception exception = result.getError();
	            finalResponse.error = (exception == null ? null : toSnsException(exception));
	            if (finalResponse.error == null) {
	                finalResponse.person.image = result.getBitmap();
	                // A picture served through a cached redirect triggers a second fetch with
	                // cached redirects disallowed, reusing the same response, and the callback
	                // waits for that second result.
	                if (result.isCachedRedirect()) {
	            	    fetchUserPhoto(userId, false, finalResponse, callback);
	            	    return;
	                }
	            }
	            // Reached either with an error set, leaving the person's image unchanged, or after
	            // a fetch that did not come from a cached redirect.
	            if (callback != null) callback.onComplete(finalResponse);
		    }
		});
		ImageDownloader.downloadAsync(photoRequest.build());
	}
}
