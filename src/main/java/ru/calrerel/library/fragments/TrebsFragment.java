/*
 * Shows a fixed web page inside a WebView, with a progress bar and a toolbar share action. Every
 * link opens in the same WebView. When the page history allows going back, the host's toolbar gets
 * a back icon that steps back through the history; otherwise the host clears the icon. Sharing
 * sends the current URL after making sure it carries the fixed partner query parameter.
 */
package ru.calrerel.library.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;

import java.lang.ref.WeakReference;

import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.ToolbarController;

public class TrebsFragment extends BaseFragment {

    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Weak, so this fragment does not keep the host's toolbar alive; it holds null if the host is
     * not a ToolbarController.
     */
    private WeakReference<Toolbar> toolbarRef;

    public static BaseFragment newInstance() {
        return new TrebsFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Toolbar toolbar = getContext() instanceof ToolbarController ? ((ToolbarController) getContext()).getToolbar() : null;
        toolbarRef = new WeakReference<>(toolbar);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never called and the share item does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.trebs, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.trebs_online, container, false);
        progressBar = view.findViewById(R.id.loader);
        webView = view.findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                // Checked again on each page load, so the back icon appears or disappears as the
                // history changes. The else branch casts the context, so it relies on the host
                // being a ToolbarController, as the non-null toolbar implies.
                Toolbar toolbar = toolbarRef.get();
                if (toolbar != null) {
                    if (webView.canGoBack()) {
                        toolbar.setNavigationIcon(R.mipmap.back);
                        toolbar.setNavigationOnClickListener(v -> webView.goBack());
                    } else {
                        if (getContext() != null) {
                            ((ToolbarController) getContext()).clearNavigationIcon();
                        }
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads the link here and returns true, so navigation stays in this WebView
                // instead of going to another app.
                view.loadUrl(url);
                return true;
            }

        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100.
                progressBar.setProgress(newProgress);
            }
        });
        webView.loadUrl("https://zapiski.elitsy.ru?partner=audiolitera");
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_trebs_share) {
            if (getActivity() != null) {
                //На тот случай если пользователь переходил по ссылкам: вернуть параметр partner.
                String shareUrl = webView.getUrl();
                String partner = Uri.parse(shareUrl).getQueryParameter("partner");
                if (!("audiolitera".equals(partner))) {
                    shareUrl = Uri.parse(shareUrl).buildUpon()
                            .appendQueryParameter("partner", "audiolitera")
                            .build().toString();
                }
                StringBuilder strBuilder = new StringBuilder(shareUrl);
                // Drops the slash that ends the path before the query, if there is one.
                int pathEnd = strBuilder.indexOf("/?");
                // Only the first "/?" is affected, e.g. "a/?x=1" becomes "a?x=1".
                if (pathEnd >= 0) {
                    strBuilder.deleteCharAt(pathEnd);
                }
                ShareCompat.IntentBuilder shareCompat = ShareCompat.IntentBuilder.from(getActivity());
                shareCompat.setType("text/plain");
                shareCompat.setChooserTitle("Поделиться");
                shareCompat.setText(strBuilder.toString());
                shareCompat.startChooser();
            }
            // Returns true when the share item was handled and false for other items, so other
            // handlers can still process them.
            return true;
        }
        return false;
    }

    @Override
    public int getTitleResId() {
        // Replaces the base class's -1 with this screen's title string.
        return R.string.top_tab_layout_trebs;
    }
}
