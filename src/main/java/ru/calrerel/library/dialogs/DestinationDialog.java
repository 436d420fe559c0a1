/*
 * Lets the user choose where downloads go, internal storage (mode 1) or the SD card (mode 2), and
 * shows the free space of each. The OK button reads the checked radio button. If the remember box
 * is checked, it stores that choice as the default download mode in AppPreferences. It then passes
 * the mode to the PreferenceListener set through setDestinationListener and dismisses the dialog.
 * This class extends the platform android.app.DialogFragment.
 */
package ru.calrerel.library.dialogs;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.events.FileManager;
import ru.calrerel.library.events.PreferenceListener;
import ru.calrerel.library.wrappers.AppPreferences;

public class DestinationDialog extends DialogFragment {

    private RadioGroup destinationGroup;
    private CheckBox rememberCheckBox;
    private Button okButton;
    private PreferenceListener listener;

    /**
     * Free space for each target as returned by FileManager, filled in onCreateView and formatted
     * for the two labels.
     */
    private Long sdSpace;
    private Long internalSpace;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = inflater.inflate(R.layout.select_destination, null);

        destinationGroup = view.findViewById(R.id.rgDownloadMode);
        rememberCheckBox = view.findViewById(R.id.cbRemember);
        okButton = view.findViewById(R.id.btnOK);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    int selected = destinationGroup.getCheckedRadioButtonId();
                    // Stays null when no radio button is checked, and null is then passed on to
                    // the preference and the listener.
                    Integer mode = null;

                    // download modes: 1 - internal storage, 2 - SD card
                    if (selected == R.id.rbInternal)
                        mode = 1;
                    if (selected == R.id.rbSD)
                        mode = 2;

                    // dontRemember holds the inverse of the checkbox, so the default is saved only
                    // when the box is checked.
                    Boolean dontRemember = !rememberCheckBox.isChecked();
                    if (!dontRemember)
                        AppPreferences.setDefaultDownloadMode(mode);

                    // The listener gets the mode whether or not it was remembered; with no
                    // listener set, a click only dismisses the dialog.
                    listener.onValueChanged(mode);
                }

                dismiss();
            }
        });

        TextView tvSDAvailabled = view.findViewById(R.id.tvSDAvailabled);
        TextView tvInternalAvailabled = view.findViewById(R.id.tvInternalAvailabled);

        // The second argument uses the same numbering as the radio choice: 2 for the SD card and 1
        // for internal storage.
        sdSpace = FileManager.getAvailableSpace(getActivity(), 2);
        internalSpace = FileManager.getAvailableSpace(getActivity(), 1);
        tvSDAvailabled.setText(
                String.format("%1$s %2$s",
                        getString(R.string.dest_available),
                        FileManager.formatFileSize(sdSpace)));

        tvInternalAvailabled.setText(
                String.format("%1$s %2$s",
                        getString(R.string.dest_available),
                        FileManager.formatFileSize(internalSpace)));

        RadioButton rbExternal = view.findViewById(R.id.rbSD);
        RadioButton rbInternal = view.findViewById(R.id.rbInternal);

        // When FileManager reports 0 for the SD card, the SD option is disabled and internal
        // storage is preselected, so OK yields mode 1 unless the user changes nothing else.
        if (sdSpace == 0) {
            rbExternal.setEnabled(false);
            rbInternal.setChecked(true);
        }

        return view;
    }

    public void setDestinationListener(PreferenceListener listener) {
        this.listener = listener;
    }
}
