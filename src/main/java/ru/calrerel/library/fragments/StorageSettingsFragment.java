/*
 * Settings screen for where downloads go: ask every time, internal storage or SD card. On creation
 * it checks the radio button that matches the saved mode and shows the free space of both
 * locations. On pause it writes the checked choice back. The mode codes are 0 for ask, 1 for
 * internal and 2 for SD, and the same 1 and 2 are passed to FileManager.getAvailableSpace to
 * choose the location.
 */
package ru.calrerel.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.events.FileManager;
import ru.calrerel.library.wrappers.AppPreferences;

public class StorageSettingsFragment extends BaseFragment{

    private long sdFreeSpace;
    private long internalFreeSpace;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.storage_settings, container, false);

        pathGroup = view.findViewById(R.id.rgAudioPath);

        RadioButton rbInternal = view.findViewById(R.id.rbInternal);
        RadioButton rbSD = view.findViewById(R.id.rbSD);
        RadioButton rbAskEveryTime = view.findViewById(R.id.rbAskEveryTime);

        int defaultDownloadMode = AppPreferences.getDefaultDownloadMode();
        // A saved mode outside 0 to 2 leaves all three buttons unchecked.
        switch (defaultDownloadMode) {
            case 0:
                rbAskEveryTime.setChecked(true);
                break;
            case 1:
                rbInternal.setChecked(true);
                break;
            case 2:
                rbSD.setChecked(true);
                break;
            default:
                break;
        }

        TextView tvSDAvailabled = view.findViewById(R.id.tvSDAvailabled);
        TextView tvInternalAvailabled = view.findViewById(R.id.tvInternalAvailabled);

        sdFreeSpace = FileManager.getAvailableSpace(getActivity(), 2);
        internalFreeSpace = FileManager.getAvailableSpace(getActivity(), 1);

        tvSDAvailabled.setText(String.format("%1$s %2$s", getString(R.string.dest_available), FileManager.formatFileSize(sdFreeSpace)));
        tvInternalAvailabled.setText(String.format("%1$s %2$s", getString(R.string.dest_available), FileManager.formatFileSize(internalFreeSpace)));

        // When zero free space is reported for the SD card, the option is disabled. A saved mode
        // of 2 stays checked, because the check happened earlier.
        if (sdFreeSpace == 0) {
            rbSD.setEnabled(false);
        }

        return view;
    }

    /**
     * Set in onCreateView and read in onPause, so onPause relies on the view having been created.
     */
    private RadioGroup pathGroup;


    @Override
    public void onPause() {
        super.onPause();

        // Stays null when no button is checked, and in that case the saved mode is left as it was.
        Integer mode = null;
        int id = pathGroup.getCheckedRadioButtonId();

        if (id == R.id.rbAskEveryTime) {
            mode = 0;
        }
        if (id == R.id.rbInternal) {
            mode = 1;
        }
        if (id == R.id.rbSD) {
            mode = 2;
        }

        if (mode != null) {
            AppPreferences.setDefaultDownloadMode(mode);
        }
    }
}
