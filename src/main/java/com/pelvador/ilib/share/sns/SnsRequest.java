/*
 * Contract for requests to a social network: publishing share content, asking for permissions,
 * reading the user's profile and friends, and passing on activity results. Each operation has a
 * default that reports error 11 through the callback, so a provider overrides only what it
 * supports. The alias methods forward to one of those defaults. Results arrive as a Response or a
 * subclass carrying the person, friend list or post id, with error set on failure.
 */
package com.pelvador.ilib.share.sns;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public interface SnsRequest {

    class Response {

        public SnsRequest request;

        public SnsException error;

        public Response(SnsRequest request, SnsException error) {
            this.request = request;
            this.error = error;
        }

        @Override
        public String toString() {
            // Prints the request as its class name and hex hash code rather than calling its
            // toString.
            return String.format("{request=%s, error=%s}",
                    request != null ? request.getClass().getSimpleName() + "@" + Integer.toHexString(request.hashCode()) : null, error);
        }
    }

    interface ResponseCallback {

        void onCompleted(Response response);

        /**
         * Callers may use any of the three names; an implementer overrides only onCompleted.
         */
        default void onResponse(Response response) {
            onCompleted(response);
        }

        default void onComplete(Response response) {
            onCompleted(response);
        }
    }

    @Keep
    class PersonResponse extends Response {

        public SnsPerson person;

        public PersonResponse(SnsRequest request, SnsException error) {
            super(request, error);
        }

        public PersonResponse(SnsRequest request, SnsPerson person) {
            super(request, null);
            // A success with no person gets an empty SnsPerson with an empty id and age 0, so
            // readers need no null check.
            this.person = person != null ? person : new SnsPerson(null, 0);
        }

        @Override
        public String toString() {
            return String.format("{%s, person=%s}", super.toString(), person);
        }
    }

    @Keep
    class FriendsResponse extends Response {

        public List<SnsPerson> friends;

        public FriendsResponse(SnsRequest request, SnsException error) {
            super(request, error);
        }

        public FriendsResponse(SnsRequest request, List<SnsPerson> friends) {
            super(request, null);
            // On success a null list becomes an empty one; in the error constructor, friends stays
            // null.
            this.friends = friends != null ? friends : new ArrayList<SnsPerson>();
        }

        @Override
        public String toString() {
            return String.format("{%s, friends=%s}",
                    super.toString(), friends != null ? Arrays.toString(friends.toArray()) : null);
        }
    }

    @Keep
    class PublishResponse extends Response {

        public String postId;

        public PublishResponse(SnsRequest request, SnsException error) {
            super(request, error);
        }

        public PublishResponse(SnsRequest request, String publishId) {
            super(request, null);
            // On success a null id becomes an empty string; in the error constructor, postId stays
            // null.
            this.postId = publishId != null ? publishId : "";
        }

        @Override
        public String toString() {
            return String.format("{%s, postId=%s}", super.toString(), postId);
        }
    }

    /** Reports error 11 (unsupported) for a request type a provider does not serve. */
    static void failUnsupported(SnsRequest request, ResponseCallback callback) {
        if (callback != null) {
            SnsException error = new SnsException(11, "Unsupported operator");
            // Reports through onResponse, which forwards to onCompleted. With no callback the
            // failure is dropped.
            callback.onResponse(new Response(request, error));
        }
    }

    default void publish(Fragment fragment, ShareContent shareContent, ResponseCallback callback) {
        failUnsupported(this, callback);
    }

    default void publish(Activity activity, ShareContent shareContent, ResponseCallback callback) {
        failUnsupported(this, callback);
    }

    /**
     * The fragment, activity, story and activity-share variants all forward to the two publish
     * methods, so overriding those covers every variant.
     */
    default void publishFromFragment(Fragment fragment, ShareContent shareContent, ResponseCallback callback) {
        publish(fragment, shareContent, callback);
    }

    default void publishFromActivity(Activity activity, ShareContent shareContent, ResponseCallback callback) {
        publish(activity, shareContent, callback);
    }

    default void publishStory(Fragment fragment, ShareContent shareContent, ResponseCallback callback) {
        publish(fragment, shareContent, callback);
    }

    default void publishActivity(Fragment fragment, ShareContent shareContent, ResponseCallback callback) {
        publish(fragment, shareContent, callback);
    }

    default void requestPermissions(String permissions, ResponseCallback callback) {
        failUnsupported(this, callback);
    }

    default void requestPermissionFlags(int permissionFlags, ResponseCallback callback) {
        failUnsupported(this, callback);
    }

    /** The profile of the logged-in user. */
    default void getAboutMe(ResponseCallback callback) {
        failUnsupported(this, callback);
    }

    default void requestProfile(ResponseCallback callback) {
        getAboutMe(callback);
    }

    default void sendGetAboutMeRequest(ResponseCallback callback) {
        getAboutMe(callback);
    }

    default void getPersonInfo(String userId, ResponseCallback callback) {
        failUnsupported(this, callback);
    }

    default void getMyFriends(int type, ResponseCallback callback) {
        failUnsupported(this, callback);
    }

    default void sendGetMyFriendsRequest(int type, ResponseCallback callback) {
        getMyFriends(type, callback);
    }

    /**
     * Does nothing by default; handleActivityResult forwards here.
     */
    default void onActivityResult(int requestCode, int resultCode, Intent data) {}

    default void handleActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }
}
