/*
 * In-memory map from prayer id to a TaggedValue, so one state is kept per prayer and putting again
 * replaces it.
 */
package ru.calrerel.library.audio;

import java.util.HashMap;

import ru.brarevel.library.database.Prayer;

public class PrayerStateStore {

    private HashMap<Long, TaggedValue> states = new HashMap<>();

    public void putState(Prayer prayer, TaggedValue state) {
        // Keyed by id, so different Prayer objects with the same id share one entry.
        states.put(prayer.getId(), state);
    }

    public void removeState(Prayer prayer) {
        if (states.get(prayer.getId()) == null) {
            return;
        }
        states.remove(prayer.getId());
    }

    public TaggedValue getState(Prayer prayer) {
        return states.get(prayer.getId());
    }
}
