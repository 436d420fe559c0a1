/*
 * Carries one global search hit, its text and an integer position, between Android components as a
 * Parcelable. The parcel constructor reads the fields in the same order that writeToParcel writes
 * them.
 */
package ru.calrerel.library.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class GlobalSearchResultInfo implements Parcelable {

    private String text;
    private int position;

    /**
     * Must read text and then position, the order writeToParcel uses; changing one order without
     * the other mixes up the fields.
     */
    protected GlobalSearchResultInfo(Parcel in) {
        text = in.readString();
        position = in.readInt();
    }

    /**
     * The platform uses this to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<GlobalSearchResultInfo> CREATOR = new Creator<GlobalSearchResultInfo>() {
        @Override
        public GlobalSearchResultInfo createFromParcel(Parcel in) {
            return new GlobalSearchResultInfo(in);
        }

        @Override
        public GlobalSearchResultInfo[] newArray(int size) {
            return new GlobalSearchResultInfo[size];
        }
    };

    public String getText() {
        return text;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(text);
        parcel.writeInt(position);
    }

    public GlobalSearchResultInfo(String text, int position) {
        this.text = text;
        this.position = position;
    }
}
