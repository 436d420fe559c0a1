/*
 * Shows a page, identified by the about_page_id integer resource, in a WebView dialog with loading
 * and error states. onCreateView inflates the layout and binds the views, and onActivityCreated
 * sizes the window. onResume builds a PrayerWebLoader each time the dialog resumes and loads the
 * page. loadCallback switches which of the three containers is visible as the load starts, fails
 * or finishes.
 */
package ru.calrerel.library.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ru.brarevel.library.database.Prayer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.AppActivity;
import ru.calrerel.library.wrappers.PrayerWebLoader;

public class AboutDialog extends DialogFragment {

    private WebView webView;
    private LinearLayout errorContainer;
    private TextView errorMessage;
    private RelativeLayout loadingContainer;

    /**
     * The load callbacks switch which container is visible. On start, the error is hidden and the
     * WebView is kept INVISIBLE, so it stays laid out behind the spinner. On failure, the error
     * text is shown; on finish, the WebView is revealed. The views are bound in onCreateView, so
     * that must run before any of these callbacks fire.
     */
    private PrayerWebLoader.PrayerWebListener loadCallback = new PrayerWebLoader.PrayerWebListener() {
        @Override
        public void onLoadStarted(View view) {
            errorContainer.setVisibility(View.GONE);
            webView.setVisibility(View.INVISIBLE);
            loadingContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadFailed(View view) {
            loadingContainer.setVisibility(View.GONE);
            errorContainer.setVisibility(View.VISIBLE);
            errorMessage.setText(R.string.message_error_load_page);
        }

        @Override
        public void onLoadFinished(View view) {
            loadingContainer.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onActivityCreated(Bundle arguments) {
        super.onActivityCreated(arguments);

        // The window takes 90% of each screen dimension. On tablets it is reshaped from the
        // shorter side: a 2000x1200 screen gives 1800x1080, so minSide is 1080 and the window
        // becomes 864x1080.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.90);

        if (AppActivity.isTablet()){
            int minSide = Math.min(width, height);
            width = Math.round(minSide * 0.80f);
            height = minSide;
        }

        this.getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = inflater.inflate(R.layout.activity_about, null);

        errorContainer = view.findViewById(R.id.error_message_container);
        errorMessage = view.findViewById(R.id.error_message);
        loadingContainer = view.findViewById(R.id.progress_loader_container);
        webView = view.findViewById(R.id.content);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh loader is built on every resume, so the page loads again each time the dialog
        // returns to the foreground.
        PrayerWebLoader prayerLoader = PrayerWebLoader.create(webView);
        prayerLoader.setPadding(R.color.black);
        prayerLoader.setListener(loadCallback);

        Prayer page = new Prayer((long) getResources().getInteger(R.integer.about_page_id));
        prayerLoader.loadPrayer(page);
    }
}
