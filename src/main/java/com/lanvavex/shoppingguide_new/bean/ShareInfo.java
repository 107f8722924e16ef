/*
 * Holds four strings that, in the code here, are set only by the Parcel constructor and read
 * through getters.
 */
package com.lanvavex.shoppingguide_new.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a web page asks to share, parsed from its JSON (keys url, title, message, imgUrl).
 * Parcelable, so it can travel in a Bundle.
 */
public class ShareInfo implements Parcelable {
    private String url;
    private String title;
    private String message;
    private String imgUrl;

    /**
     * Reads the four strings in exactly the order writeToParcel writes them. Adding or reordering
     * a field means changing both methods together, or values land in the wrong fields.
     */
    protected ShareInfo(Parcel in) {
        url = in.readString();
        title = in.readString();
        message = in.readString();
        imgUrl = in.readString();
    }

    /**
     * Parcelable requires this static field named CREATOR; the platform calls it to rebuild
     * instances and arrays from a Parcel.
     */
    public static final Creator<ShareInfo> CREATOR = new Creator<ShareInfo>() {
        @Override
        public ShareInfo createFromParcel(Parcel in) {
            return new ShareInfo(in);
        }

        @Override
        public ShareInfo[] newArray(int size) {
            return new ShareInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(imgUrl);
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getImgUrl() {
        return imgUrl;
    }
}
