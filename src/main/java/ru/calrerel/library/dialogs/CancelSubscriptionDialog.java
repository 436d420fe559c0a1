/*
 * Shows a page inside a WebView dialog, using the activity_cancel_subscription layout and a Prayer
 * built from the literal id 3284. onCreateView binds the error, loading and WebView containers,
 * and onActivityCreated sizes the window. onResume builds a new PrayerWebLoader and starts the
 * load, and loadCallback switches container visibility as the load progresses.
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

public class CancelSubscriptionDialog extends DialogFragment {

    private WebView webView;
    private LinearLayout errorContainer;
    private TextView errorMessage;
    private RelativeLayout loadingContainer;

    /**
     * The callbacks keep exactly one of spinner, error and page in front. The WebView is INVISIBLE
     * rather than GONE during loading, so it keeps its layout size. All the views come from
     * onCreateView.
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

        // On a phone, 90% of each side is used: 1080x1920 gives 972x1728. On a tablet the window
        // is based on the shorter side: 1600x2560 gives 1440x2304, so minSide is 1440 and the
        // window becomes 1152x1440.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.90);

        if (AppActivity.isTablet()) {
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

        View view = inflater.inflate(R.layout.activity_cancel_subscription, null);

        errorContainer = view.findViewById(R.id.error_message_container);
        errorMessage = view.findViewById(R.id.error_message);
        loadingContainer = view.findViewById(R.id.progress_loader_container);
        webView = view.findViewById(R.id.content);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The loader is rebuilt on every resume, so returning to the dialog triggers a new load.
        PrayerWebLoader prayerLoader = PrayerWebLoader.create(webView);
        prayerLoader.setPadding(R.color.black);
        prayerLoader.setListener(loadCallback);

        Prayer page = new Prayer(3284L);
        prayerLoader.loadPrayer(page);
    }
}
