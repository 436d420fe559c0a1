/*
 * A Material TabLayout that lets a TabSelectionListener block tab clicks. wrapTabViews walks the
 * SlidingTabIndicator child, reads the click listener already set on each TabView from View's
 * private fields by reflection, and replaces it with tabClickInterceptor. The interceptor reads
 * the TabView's private tab field and passes the tab's tag to the listener. It then either
 * forwards the click to the saved listener or records the tab in vetoedTab, which the selectTab
 * override skips once. wrapTabViews has to run after the tabs exist, and tabs added later are not
 * wrapped.
 */
package ru.calrerel.library.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;

    public class SearchTabLayout extends TabLayout {

    /**
     * Holds the listener read from the last TabView wrapped; every wrapped tab forwards to this
     * single listener.
     */
    private View.OnClickListener originalClickListener;
    /**
     * Set by the interceptor when a click is blocked, and cleared by selectTab when that tab's
     * selection is skipped.
     */
    private TabLayout.Tab vetoedTab;

    public SearchTabLayout(Context context) {
        super(context);
    }

    /**
     * Return false to block the click; the argument is the clicked tab's tag, which may be null.
     */
    public interface TabSelectionListener {
        boolean allowTabClick(Object tag);
    }

    private TabSelectionListener tabSelectionListener;

    /**
     * Reads View.mListenerInfo, then its mOnClickListener, by reflection. On a missing class or
     * field, or on denied access, it logs the cause and returns null.
     */
    private View.OnClickListener getListenerFromView(View tabView) {

        Field listenerInfoField = null;
        Object listenerInfo = null;

        View.OnClickListener listener = null;

        try {
            listenerInfoField = Class.forName("android.view.View").getDeclaredField("mListenerInfo");
            if (listenerInfoField != null) {
                listenerInfoField.setAccessible(true);
                listenerInfo = listenerInfoField.get(tabView);
            }

            Field onClickListenerField = Class.forName("android.view.View$ListenerInfo").getDeclaredField("mOnClickListener");
            if (onClickListenerField != null && listenerInfo != null) {
                listener = (View.OnClickListener) onClickListenerField.get(listenerInfo);
            }

        } catch (NoSuchFieldException e) {
            Log.e("Reflection", "No Such Field.");
        } catch (IllegalAccessException e) {
            Log.e("Reflection", "Illegal Access.");
        } catch (ClassNotFoundException e) {
            Log.e("Reflection", "Class Not Found.");
        }

        return listener;

    }

    /**
     * Reads mOnClickListener directly from View; returns null and logs on any of the three caught
     * reflection failures.
     */
    private View.OnClickListener getLegacyClickListener(View tabView) {

        Field onClickListenerField = null;
        View.OnClickListener listener = null;

        try {
            onClickListenerField = Class.forName("android.view.View").getDeclaredField("mOnClickListener");
            if (onClickListenerField != null)
                listener = (View.OnClickListener) onClickListenerField.get(tabView);
        } catch (NoSuchFieldException e) {
            Log.e("Reflection", "No Such Field.");
        } catch (IllegalAccessException e) {
            Log.e("Reflection", "Illegal Access.");
        } catch (ClassNotFoundException e) {
            Log.e("Reflection", "Class Not Found.");
        }

        return listener;

    }

    public View.OnClickListener getOriginalClickListener(View tabView) {

        // API level 14 is the point at which the lookup switches between the two field layouts.
        if (Build.VERSION.SDK_INT >= 14) {
            return getListenerFromView(tabView);
        } else {
            return getLegacyClickListener(tabView);
        }

    }

    /*
        Choosing between original click listener and tab selection listener
     */

    private View.OnClickListener tabClickInterceptor = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Field tabObjectField = null;
            TabLayout.Tab tabObject = null;

            try {
                // Finds the private tab field on TabView by name. If the lookup fails, tabObject
                // stays null and the click is forwarded unchanged.
                tabObjectField = Class.forName("com.google.android.material.tabs.TabLayout$TabView")
                        .getDeclaredField("tab");
                if (tabObjectField != null) tabObjectField.setAccessible(true);
                tabObject = (TabLayout.Tab) tabObjectField.get(v);

                getOriginalClickListener(v);

            } catch (NoSuchFieldException e) {
                Log.e("Reflection", "No Such Field.");
            } catch (IllegalAccessException e) {
                Log.e("Reflection", "Illegal Access.");
            } catch (ClassNotFoundException e) {
                Log.e("Reflection", "Class Not Found.");
            }

            // With no selection listener set, or no tab found, every click goes to the saved
            // listener.
            if (tabObject != null && tabSelectionListener != null) {
                if (tabSelectionListener.allowTabClick(tabObject.getTag())) {
                    if (originalClickListener != null) {
                        originalClickListener.onClick(v);
                    }
                } else {
                    // Material's TabView selects its tab itself once this listener returns.
                    vetoedTab = tabObject;
                }
            } else {
                if (originalClickListener != null) {
                    originalClickListener.onClick(v);
                }
            }

        }
    };

    /*
       Wrapping hierarchical structure of views to find views with SlidingTabIndicator class
       and TabView inside with particular click listeners
     */

    public void wrapTabViews () {

        // Each direct child is cast to ViewGroup; a child of any other type makes the cast throw.
        for (int i = 0; i < this.getChildCount(); i++) {
            ViewGroup parentLayout = (ViewGroup) this.getChildAt(i);
            if (parentLayout.getClass().getSimpleName().equals("SlidingTabIndicator")) {
                for (int j = 0; j < parentLayout.getChildCount(); j++) {
                    View tabView = parentLayout.getChildAt(j);
                    Class tabViewClass = tabView.getClass();
                    if (tabViewClass.getSimpleName().equals("TabView")) {

                        Log.d("A", tabViewClass.getName());

                        // Read before replacing it, since setOnClickListener overwrites it.
                        originalClickListener = getOriginalClickListener(tabView);
                        tabView.setOnClickListener(tabClickInterceptor);

                    }
                }
            }
        }

    }

    /**
     * The check compares by identity, so only the exact Tab object stored by the interceptor is
     * skipped; any other tab is selected normally.
     */
    @Override
    public void selectTab(TabLayout.Tab tab) {
        // Skips the one selection that follows a vetoed click.
        if (tab != null && tab == vetoedTab) {
            // Cleared so that later selections of the same tab go through.
            vetoedTab = null;
            return;
        }
        super.selectTab(tab);
    }

    public void setTabSelectionListener(TabSelectionListener listener) {
        tabSelectionListener = listener;
    }



    public SearchTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

}
