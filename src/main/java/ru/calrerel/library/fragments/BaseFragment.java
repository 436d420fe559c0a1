/*
 * Base fragment that supplies shared helpers and defaults: a readiness flag, a way to put text
 * into the host's title, and title getters that subclasses override.
 */
package ru.calrerel.library.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import ru.calrerel.library.AppActivity;

public class BaseFragment extends Fragment {

    /**
     * Public and defaulting to false. This class never changes it; subclasses or callers must set
     * it.
     */
    public boolean ready = false;

    public void showMessage(String text) {
        // The host activity must be an AppActivity, or the cast throws.
        AppActivity activity = (AppActivity) getActivity();
        activity.setTitleText(text);
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public String getTitle(){
        return null;
    }

    public String getTitleText(){
        return "FRAGMENT TITLE";
    }

    /**
     * -1 means no title resource. Subclasses return a real string id.
     */
    public int getTitleResId(){
        return -1;
    }
}
