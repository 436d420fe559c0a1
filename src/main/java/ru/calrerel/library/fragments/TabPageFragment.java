package ru.calrerel.library.fragments;

/**
 * Base for the pages of the top tab pager; subclasses override getTabTitleRes, where -1 means no
 * title resource.
 */
public class TabPageFragment extends BaseFragment {

    /**
     * Default for pages without a title resource; callers must treat -1 as no title.
     */
    public int getTabTitleRes() {
        return -1;
    }
}
