/*
 * Parcelable pair of a MIME type string and a Parcelable resource. Instances come only from
 * unparceling through CREATOR. writeToParcel and the private parcel constructor keep the same
 * field order.
 */
package com.pelvador.ilib.net.v2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * describeContents passes on the wrapped resource's flags, so this parcel is reported as holding
 * descriptors only when the resource is.
 */
public class ParcelMimeResource<RESOURCE extends Parcelable> implements Parcelable {

    public static final Creator<ParcelMimeResource> CREATOR = new Creator<ParcelMimeResource>() {
        @Override
        public ParcelMimeResource createFromParcel(Parcel parcel) {
            return new ParcelMimeResource<>(parcel);
        }

        @Override
        public ParcelMimeResource[] newArray(int size) {
            return new ParcelMimeResource[size];
        }
    };

    private final String mimeType;
    private final RESOURCE resource;

    private ParcelMimeResource(Parcel parcel) {
        mimeType = parcel.readString();
        // Resolves the resource class with the class loader of NetSdk's app context; if null was
        // written, the resource comes back null.
        resource = parcel.readParcelable(NetSdk.getAppContext().getClassLoader());
    }

    public String getMimeType() { return mimeType; }
    public RESOURCE getResource() { return resource; }

    @Override
    public int describeContents() {
        return resource != null ? resource.describeContents() : 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Order must match the parcel constructor: the mime type first, then the resource.
        parcel.writeString(mimeType);
        parcel.writeParcelable(resource, flags);
    }
}
