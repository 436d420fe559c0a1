/*
 * Fetches a prayer's HTML from the server with RestClient on a background task. It keeps the body
 * and wraps it in a page with a fixed Roboto style and margins, then loads that page into a
 * WebView. The listener hears onLoadStarted when loading begins, onLoadFailed when the fetch
 * throws or the page URL reports an error, and onLoadFinished when the WebView finishes a page
 * without a failure. loadFailed is shared by the task and the WebViewClient and is reset by each
 * loadPrayer call.
 */
package ru.calrerel.library.wrappers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import ru.brarevel.library.database.Prayer;
import ru.calrerel.library.network.RestClient;
import ru.calrerel.library.utils.AppConfig;

public class PrayerWebLoader {
    private PrayerWebLoader.PrayerWebListener listener;
    private String pageUrl;
    /**
     * Set by the task or by onReceivedError; while it is true, onLoadFinished is suppressed.
     */
    private boolean loadFailed;
    private WebView webView;

    public static PrayerWebLoader create(WebView webView) {
        return new PrayerWebLoader(webView);
    }

    public PrayerWebLoader(WebView webView) {
        this.webView = webView;
        // JavaScript is enabled for the loaded page.
        this.webView.getSettings().setJavaScriptEnabled(true);
        // The page is always fetched from the network.
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        this.webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!PrayerWebLoader.this.loadFailed && PrayerWebLoader.this.listener != null) {
                    PrayerWebLoader.this.listener.onLoadFinished(view);
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only errors for pageUrl count; errors from images or other resources are
                // ignored.
                if (failingUrl.equals(PrayerWebLoader.this.pageUrl)) {
                    PrayerWebLoader.this.loadFailed = true;
                    if (PrayerWebLoader.this.listener != null) {
                        PrayerWebLoader.this.listener.onLoadFailed(view);
                    }
                }

            }

            // Links leading outside the site are opened in an external app
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading the URL; a null URL, or one under
                // the server's address, is loaded in the view.
                if (url != null && !url.startsWith(AppConfig.serverUrl("https://" +  "app-content.example"))) {
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        // No app opens it: the link stays unfollowed.
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Returns this for chaining.
     */
    public PrayerWebLoader setListener(PrayerWebLoader.PrayerWebListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Returns this for chaining and changes nothing.
     */
    public PrayerWebLoader setPadding(int padding) {
        return this;
    }

    /**
     * pageUrl is used only to match failing URLs; the content itself comes from RestClient inside
     * the task.
     */
    public void loadPrayer(Prayer prayer) {
        this.pageUrl = AppConfig.serverUrl(String.format(Locale.getDefault(), "https://" + "app-content.example/api/v2/prayer.php?id=%d&nostyles=1", prayer.getId()));
        this.loadFailed = false;
        if (this.listener != null) {
            this.listener.onLoadStarted(this.webView);
        }

        (new PrayerLoadTask(prayer)).execute();
    }

    public interface PrayerWebListener {
        void onLoadStarted(View view);

        void onLoadFailed(View view);

        void onLoadFinished(View view);
    }

    /**
     * Fetches and wraps the page off the main thread; onPostExecute hands the result to the
     * WebView or reports the failure.
     */
    public class PrayerLoadTask extends AsyncTask<Object, Object, Object> {
        private String html;
        private Prayer prayer;
        private int margin;

        public PrayerLoadTask(Prayer prayer) {
            this.prayer = prayer;
            // 19 px is used for every body margin and for the left and right padding of lists.
            this.margin = 19;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Reset here as well, so the result depends only on this fetch.
            PrayerWebLoader.this.loadFailed = false;
            RestClient restClient = new RestClient();

            try {
                String body;
                String page = "<html>\n<head>\n<style type=\"text/css\">\n@font-face {\n    font-family: Roboto;\n    src: url(\"file:///android_asset/fonts/Roboto-Regular.ttf\")\n}\nbody {\n    font-family: Roboto;\n    font-size: medium;\n    margin-bottom: " + this.margin + "px;\n" + "    margin-top: " + this.margin + "px;\n" + "    margin-left: " + this.margin + "px;\n" + "    margin-right: " + this.margin + "px;\n" + "}\n" + "ul {\n" + "    padding-left: " + this.margin + "px;\n" + "    padding-right: " + this.margin + "px;\n" + "    padding-bottom: " + "0px;\n" + "    padding-top: " + "0px;\n" + "}\n" + "</style>\n" + "</head>";
                page = page + "<body>";
                body = restClient.getPrayerText(this.prayer);
                // The body is cut from the end of the first <body> tag, attributes and all, to the
                // last </body>; a missing </body> throws and is reported as a failure.
                body = body.substring(body.indexOf(">", body.indexOf("<body")) + 1, body.lastIndexOf("</body>"));
                page = page + body + "</body></html>";
                this.html = page;
            } catch (Exception e) {
                e.printStackTrace();
                PrayerWebLoader.this.loadFailed = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (PrayerWebLoader.this.loadFailed) {
                if (PrayerWebLoader.this.listener != null) {
                    PrayerWebLoader.this.listener.onLoadFailed(PrayerWebLoader.this.webView);
                }
            } else {
                // On success the listener's onLoadFinished comes later, from onPageFinished.
                PrayerWebLoader.this.webView.loadDataWithBaseURL(null, this.html, "text/html", "UTF-8", null);
            }

        }
    }
}
