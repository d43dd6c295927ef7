package com.pelvador.ilib.share.sns;

import android.graphics.Bitmap;
import android.text.TextUtils;

/**
 * Social network service person utility class
 */
public class SnsPerson {

    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 0;

    public final String userId;

    public final String name;

    /**
     * values outside -1..2 are stored as -1
     */
    public final int gender;

    public final int age;

    public String locale;

    public String email;

    public Bitmap image;

    /** The same id as userId, under the name the screens and the Facebook request read. */
    public final String id;

    /** URL of the profile picture, when the network gives one. */
    public String picUrl;

    /** Size asked for profile pictures; 0 or 1 means the default size. */
    public static int photoWidth, photoHeight;

    public SnsPerson(String userId, int age) {
        this(userId, null, -1, age);
    }

    public SnsPerson(String userId, String name, int gender, int age) {
        // userId and name are never null. Missing values become empty strings.
        this.userId = userId != null ? userId : "";
        this.id = this.userId;
        this.name = name != null ? name : "";
        this.gender = gender < -1 || gender > 2 ? -1 : gender;
        // Age counts only with a non-empty user id; otherwise it is 0.
        this.age = userId != null && userId.length() > 0 ? age : 0;
    }

    public boolean hasUserId() {
        return !TextUtils.isEmpty(userId);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("{userId=").append(userId).append(", name=").append(name);
        b.append(", gender=").append(gender).append(", email=").append(email);
        b.append(", locale=").append(locale);
        Bitmap image = this.image;
        b.append(", image=");
        if (image != null)
            b.append(String.format("(%d,%d) %d bytes", image.getWidth(), image.getHeight(), image.getByteCount()));
        else
            b.append(image);
        return b.append("}").toString();
    }
}
