/*
 * Settings screen that reads each control's state from AppPreferences and writes changes back,
 * then posts a numbered MessageEvent so other screens can react. The controls are: font size
 * buttons in steps of 10 within 0 to 100, a night-mode switch that recreates the activity, a
 * highlighting switch, a font spinner, three theme toggles that behave as one choice, and a
 * brightness bar. The brightness bar is set up in onResume; it writes the system brightness
 * setting and the window brightness together, and needs permission to write system settings.
 */
package ru.calrerel.library.fragments;

import android.content.ContentResolver;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SwitchCompat;

import org.greenrobot.eventbus.EventBus;

import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.events.MessageEvent;
import ru.calrerel.library.search.font.FontAdapter;
import ru.calrerel.library.wrappers.AppPreferences;

public class SettingsFragment extends BaseFragment {

    private ContentResolver resolver;
    private SeekBar brightnessBar;
    /**
     * Spinner and adapter are kept as fields because the selection listener maps positions back
     * through the same adapter.
     */
    private Spinner fontSpinner;
    private FontAdapter fontAdapter;

    private void checkWritePermission() {
        // Writing system settings needs this separate grant from API 23 on. The check only warns
        // with a toast and requests nothing; on older versions it is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean modifySettings = Settings.System.canWrite(getActivity());
            if (!modifySettings) {
                Toast.makeText(getActivity(), R.string.settings_permission_denied, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_settings, container, false);
        checkWritePermission();
        brightnessBar = view.findViewById(R.id.sbBrightness);

        Button smallyBtn = view.findViewById(R.id.btnSmally);
        smallyBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Steps down by 10 and stops at 0, e.g. 5 gives 0 rather than -5.
                int fontSize = Math.max(0, AppPreferences.getPrayerTextFontSize() - 10);
                setFontSize(fontSize);
            }
        });

        Button biggestBtn = view.findViewById(R.id.btnBiggest);
        biggestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps up by 10 and stops at 100, e.g. 95 gives 100.
                int fontSize = Math.min(100, AppPreferences.getPrayerTextFontSize() + 10);
                setFontSize(fontSize);
            }
        });
        SwitchCompat nightModeSwitch = view.findViewById(R.id.scNightMode);
        // The checked state is set before the listener is attached, so the initial state does not
        // trigger a save or a recreate.
        nightModeSwitch.setChecked(AppPreferences.isAppNightMode());
        nightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setAppNightMode(isChecked);
                // The activity is recreated so its UI is rebuilt with the new night-mode
                // preference.
                getActivity().recreate();
            }
        });
        SwitchCompat highlightedSwitch = view.findViewById(R.id.scHighlightedText);
        highlightedSwitch.setChecked(AppPreferences.isPrayerTextHighlighting());
        highlightedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setPrayerTextHighlighting(isChecked);
                EventBus.getDefault().post(new MessageEvent(10, isChecked));
            }
        });
        fontAdapter = new FontAdapter(getActivity(), R.layout.font_down_item);
        fontSpinner = view.findViewById(R.id.font_spinner);
        fontSpinner.setAdapter(fontAdapter);
        // Selects the saved font by matching ids and stops at the first match. If no id matches,
        // the spinner keeps its default position.
        for (int i = 0; i < fontAdapter.getCount(); i++) {
            if (fontAdapter.getItem(i).getId().equals(AppPreferences.getPrayerFontType())) {
                fontSpinner.setSelection(i);
                break;
            }
        }
        fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppPreferences.setPrayerFontType(fontAdapter.getItem(position).getId());
                EventBus.getDefault().post(new MessageEvent(23, null));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ToggleButton defTheme = view.findViewById(R.id.theme_default_button);
        ToggleButton whiteTheme = view.findViewById(R.id.theme_white_button);
        ToggleButton blackTheme = view.findViewById(R.id.theme_black_button);
        // Theme index 0, 1 and 2 maps to the default, white and black toggles. Checking one
        // unchecks the other two, and those nested callbacks get isChecked false and do nothing,
        // so only one event is posted per change. The index goes out in the event and is not
        // stored here.
        defTheme.setChecked(AppPreferences.getAppTheme() == 0);
        defTheme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    whiteTheme.setChecked(false);
                    blackTheme.setChecked(false);
                    EventBus.getDefault().post(new MessageEvent(16, 0));
                }
            }
        });
        whiteTheme.setChecked(AppPreferences.getAppTheme() == 1);
        whiteTheme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    defTheme.setChecked(false);
                    blackTheme.setChecked(false);
                    EventBus.getDefault().post(new MessageEvent(16, 1));
                }
            }
        });
        blackTheme.setChecked(AppPreferences.getAppTheme() == 2);
        blackTheme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    defTheme.setChecked(false);
                    whiteTheme.setChecked(false);
                    EventBus.getDefault().post(new MessageEvent(16, 2));
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enabled on every resume, so a failure in an earlier resume does not keep the bar
        // disabled.
        brightnessBar.setEnabled(true);
        int brightness;
        try {
            resolver = getActivity().getContentResolver();
            // Switching to manual mode makes the stored value take effect. Any exception, such as
            // a missing write grant or an unreadable setting, disables the bar and shows 0.
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            brightness = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            brightnessBar.setEnabled(false);
            brightness = 0;
            Log.e("CommonSettings", "Cannot access system brightness");
        }

        // The progress is set before the listener is attached, so the initial value is not written
        // back.
        brightnessBar.setProgress(brightness);
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                try {
                    Settings.System.putInt(resolver,
                            Settings.System.SCREEN_BRIGHTNESS, progress);
                    WindowManager.LayoutParams lp = getActivity().getWindow()
                            .getAttributes();
                    // The system value is on a 0 to 255 scale, while window brightness is a 0 to 1
                    // fraction, e.g. progress 128 gives about 0.502.
                    lp.screenBrightness = (float) progress / 255f;
                    getActivity().getWindow().setAttributes(lp);

                } catch (Exception e) {
                    Log.e("CommonSettings", "Cannot access system brightness");
                }
            }
        });

    }

    /**
     * Stores the new percentage and posts event 22 so readers can refresh their text size.
     */
    public void setFontSize(int fontSizePercent) {
        AppPreferences.setPrayerTextFontSize(fontSizePercent);
        EventBus.getDefault().post(new MessageEvent(22, null));
    }
}
