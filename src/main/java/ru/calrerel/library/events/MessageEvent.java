package ru.calrerel.library.events;

import android.view.View;

/**
 * A UI event posted on the EventBus: an int type, its value and, for popups, the anchor view.
 */
public class MessageEvent {

    public final int type;
    public final Object value;
    public final View view;

    /**
     * Events without a popup carry a null view.
     */
    public MessageEvent(int type, Object value) {
        this(type, value, null);
    }

    public MessageEvent(int type, Object value, View view) {
        this.type = type;
        this.value = value;
        this.view = view;
    }
}
