/*
 * Wraps a Firebase RemoteMessage so it can travel inside Intents as a Parcelable under the
 * "gcm-content" extra. FcmService builds one per received message and calls toBroadcastIntent or
 * toIntent. Parcelling writes only the wrapped message, and CREATOR rebuilds the wrapper from
 * that. Accessors read the message's data map, IDs and a lazily cached notification view.
 */
package com.pelvador.ilib.gcm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushMessage implements Cloneable, Parcelable {

    public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>() {
        @Override
        public PushMessage createFromParcel(Parcel parcel) {
            // Reads exactly what writeToParcel wrote, the RemoteMessage's own parcel form, and
            // wraps it again; the notification cache is rebuilt later on demand.
            RemoteMessage remoteMessage = RemoteMessage.CREATOR.createFromParcel(parcel);
            return new PushMessage(remoteMessage);
        }

        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }
    };

    public static class NotificationInfo {

        private RemoteMessage.Notification info;

        NotificationInfo(RemoteMessage.Notification info) { this.info = info; }

        public String getBody() { return info.getBody(); }
        public Uri getLink() { return info.getLink(); }
        public String getTitle() { return info.getTitle(); }
    }

    private RemoteMessage message;
    /**
     * Lazy cache filled by getNotification; it is neither parcelled nor copied by the copy
     * constructor.
     */
    private NotificationInfo notification;

    public PushMessage(Bundle bundle) { this(new RemoteMessage(bundle)); }
    PushMessage(RemoteMessage remoteMessage) {
        message = remoteMessage;
    }

    // Shallow copy; the wrapped message is shared.
    public PushMessage(PushMessage other) {
        // The notification cache is not carried over, so the copy rebuilds it on its first
        // getNotification() call.
        message = other.message;
    }

    public static Intent buildReceiveIntent(Bundle bundle) {
        // Sets no package on the Intent, unlike toBroadcastIntent; receivers read the message back
        // from the gcm-content extra.
        Intent intent = new Intent("com.pelvador.gcm.ACTION_RECV_MESSAGE");
        intent.putExtra("gcm-content", new PushMessage(bundle));
        return intent;
    }

    public Intent toBroadcastIntent(Context context) { return toIntent(context, "com.pelvador.gcm.ACTION_RECV_MESSAGE"); }

    Intent toIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.putExtra("gcm-content", this);
        // The extra holds this object as a Parcelable; when the Intent is parcelled, it is rebuilt
        // through CREATOR.
        intent.setPackage(context.getPackageName());    //Restricts delivery to this app's package.
        return intent;
    }

    @Override
    public Object clone() {
        return new PushMessage(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Map<String, String> getData() {
        return message.getData();
    }

    public String getMessage() {
        return getDataOrDefault("message", "");
    }

    public String getDataOrDefault(String key, String defaultValue) {
        // A missing key or a null value yields defaultValue; for example, a message without
        // "message" data makes getMessage() return "".
        String value = getData().get(key);
        return value != null ? value : defaultValue;
    }

    public String getTopic() {
        return getDataOrDefault("topic", "");
    }

    public String getFrom() { return message.getFrom(); }

    public String getId() { return message.getMessageId(); }

    public String getType() { return message.getMessageType(); }

    public NotificationInfo getNotification() {
        // When the message has no notification, the cache stays null, so each call repeats the
        // lookup and returns null again.
        if(notification == null) {
            RemoteMessage.Notification info = message.getNotification();
            notification = info != null ? new NotificationInfo(info) : null;
        }
        return notification;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        sb.append("id=").append(getId());
        sb.append(", type=").append(getType());
        sb.append(", from=").append(getFrom());
        final Map<String, String> data = getData();
        // The data and notification sections are omitted when absent; id, type and from are always
        // printed, as "null" if missing.
        if(data != null) {
            sb.append(", data=").append(data);
        }
        final NotificationInfo notification = getNotification();
        if(notification != null) {
            sb.append(", notification={");
            sb.append("title=").append(notification.getTitle());
            sb.append(", body=").append(notification.getBody());
            sb.append(", link=").append(notification.getLink());
            sb.append('}');
        }
        sb.append('}');
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes only the wrapped message, which is the layout CREATOR reads back.
        message.writeToParcel(parcel, flags);
    }
}
