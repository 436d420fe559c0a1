package ru.calrerel.library.fragments;

import android.os.Bundle;
import android.view.View;

/**
 * Base for the list screens: their views start transparent until ready, and this fades the view
 * in and reports it ready once it has been created.
 */
public class BaseFragment2 extends BaseFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.animate().alpha(1f);
        ready = true;
    }

    public String getTitle3() {
        return null;
    }
}
