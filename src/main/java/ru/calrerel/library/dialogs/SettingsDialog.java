/*
 * Hosts two settings tabs, general setup and storage, in a ViewPager inside a dialog of fixed
 * size. onCreateView builds a FragmentPagerItemAdapter over SettingsFragment and
 * StorageSettingsFragment and links a TabLayout to the pager. onActivityCreated sets the window to
 * the settings_width and settings_height dimension resources, in pixels.
 */
package ru.calrerel.library.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.fragments.SettingsFragment;
import ru.calrerel.library.fragments.StorageSettingsFragment;

public class SettingsDialog extends DialogFragment {

    private ViewPager viewPager;
    private FragmentPagerItemAdapter pagerAdapter;

    @Override
    public void onActivityCreated(Bundle arguments) {
        super.onActivityCreated(arguments);

        int width = this.getResources().getDimensionPixelSize(R.dimen.settings_width);
        int height = this.getResources().getDimensionPixelSize(R.dimen.settings_height);

        this.getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = inflater.inflate(R.layout.settings, null);
        // Using the child fragment manager makes the tab fragments children of this dialog, so
        // they follow the dialog's lifecycle rather than the activity's.
        FragmentManager fm = this.getChildFragmentManager();

        FragmentPagerItems.Creator builder = FragmentPagerItems.with(getActivity());
        // The order of the add calls sets the tab order: setup first, storage second.
        builder.add(R.string.settings_tab_setup, SettingsFragment.class);
        builder.add(R.string.settings_tab_storage, StorageSettingsFragment.class);
        FragmentPagerItems pages = builder.create();

        pagerAdapter = new FragmentPagerItemAdapter(fm, pages);
        viewPager = view.findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);

        // The tab titles come from the adapter's page titles, which are the string resources
        // passed to the builder.
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }
}
