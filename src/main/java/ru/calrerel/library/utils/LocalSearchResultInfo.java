/*
 * Carries one in-text search match as a Parcelable: its text plus start and end positions as ints.
 * Fields are written to and read from the Parcel in the order start, end, text, and both sides
 * must keep that order.
 */
package ru.calrerel.library.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class LocalSearchResultInfo implements Parcelable {

    private int startPosition;
    private int endPosition;
    private String text;

    /**
     * Reads fields in exactly the order writeToParcel writes them; a mismatch would assign the
     * ints wrongly and misread the string.
     */
    protected LocalSearchResultInfo(Parcel in) {
        startPosition = in.readInt();
        endPosition = in.readInt();
        text = in.readString();
    }

    public static final Creator<LocalSearchResultInfo> CREATOR = new Creator<LocalSearchResultInfo>() {
        @Override
        public LocalSearchResultInfo createFromParcel(Parcel in) {
            return new LocalSearchResultInfo(in);
        }

        @Override
        public LocalSearchResultInfo[] newArray(int size) {
            return new LocalSearchResultInfo[size];
        }
    };

    public int getStartPosition() {
        return startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }

    public String getText() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(startPosition);
        parcel.writeInt(endPosition);
        parcel.writeString(text);
    }

    /**
     * Takes text first, unlike the field and parcel order, so callers must not pass the positions
     * ahead of the text.
     */
    public LocalSearchResultInfo(String text, int startPosition, int endPosition) {
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.text = text;
    }
}
