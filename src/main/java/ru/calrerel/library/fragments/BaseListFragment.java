package ru.calrerel.library.fragments;

/**
 * Base for the list screens: their views start transparent until ready (AppActivity fades them in
 * and reports them ready once their view exists).
 */
public class BaseListFragment extends BaseFragment {

    /**
     * Null by default, meaning no title; list screens override it.
     */
    public String getListTitle() {
        return null;
    }
}
