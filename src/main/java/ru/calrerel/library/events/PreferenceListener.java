/*
 * Callback that receives a changed preference value as a plain Object.
 */
package ru.calrerel.library.events;

public interface PreferenceListener {
	void onValueChanged(Object value);
}
