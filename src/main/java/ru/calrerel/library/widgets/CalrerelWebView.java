/*
 * A WebView, with JavaScript on and caching off, that replaces the text selection bar with its own
 * menu of copy, play-from-position and share actions. Each action asks the page for the selected
 * text by loading a javascript: URL. That script calls back into the SelectionBridge object
 * registered as CustomWebView, tagging the request with a random id. The bridge looks up the
 * callback stored under that id, runs it with the text on the uiHandler thread, then finishes the
 * action mode. actionMode is shared state: it is set when an action is chosen, read by the bridge
 * and cleared when the mode is destroyed.
 */
package ru.calrerel.library.widgets;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.math.BigInteger;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.events.PreferenceListener;

public class CalrerelWebView extends WebView {

    /**
     * Obtained once in the constructor and used by copySelection.
     */
    private ClipboardManager clipboard;

    public CalrerelWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Needed because the selected text is read by the injected script's call to
        // getSelectionText.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Hardware layer on KitKat and later, software layer before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.setBackgroundColor(Color.TRANSPARENT);
        // The page reaches the bridge as window.CustomWebView; the script in evaluateSelection
        // depends on this exact name.
        addJavascriptInterface(new SelectionBridge(), "CustomWebView");

        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Receives the selected text when the play-from-position item is chosen.
     */
    public void setOnClickPlayFromPosition(PreferenceListener listener) {
        this.playFromPositionCallback = listener;
    }

    /**
     * Receives the selected text when the share item is chosen.
     */
    public void setOnShareFromPosition(PreferenceListener listener) {
        this.shareCallback = listener;
    }

    /**
     * The caller's callback is not used; every selection gets this view's own menu. With no
     * parent, no mode starts and null is returned.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {

        ViewParent parent = getParent();
        if (parent == null) {
            return null;
        }
        return parent.startActionModeForChild(this, new ActionModeCallback());
    }

    /**
     * Builds the menu from actions_prayer_text and sends item clicks to the three actions.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            Log.i("EWebView", "Action Item Clicked");
            // Stored so the bridge can finish this mode after the selection callback runs.
            actionMode = mode;

            if (item.getItemId() == R.id.menu_copy) {
                copySelection(actionMode);
            }

            if (item.getItemId() == R.id.menu_play_from_position) {
                playFromPosition(actionMode);
            }

            if (item.getItemId() == R.id.menu_share_prayer) {
                shareFromPosition(actionMode);
            }

            // Returns true for every item, so unknown items are consumed too.
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Log.i("EWebView", "Create Action Mode");

            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.actions_prayer_text, menu);

            // Makes each item show on the bar itself rather than in an overflow menu.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            return true;

        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Log.i("EWebView", "Action Mode Destroy");
            // Clearing actionMode here stops the bridge from finishing a mode that has already
            // ended.
            actionMode = null;
            clearFocus();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            Log.i("EWebView", "Prepare Action Mode");
            return true;
        }


    }

    private PreferenceListener playFromPositionCallback;
    private PreferenceListener shareCallback;
    /**
     * Bound to the looper of the thread that constructs the view; the bridge posts its callbacks
     * through it so they run on that thread.
     */
    private Handler uiHandler = new Handler();
    private ActionMode actionMode;

    public void playFromPosition(ActionMode mode) {
        actionMode = mode;
        evaluateSelection(playFromPositionCallback);
    }

    public void shareFromPosition(ActionMode mode) {
        actionMode = mode;
        evaluateSelection(shareCallback);
    }

    // Asks the page for the selected text; the answer arrives in SelectionBridge.onGetSelection under this id
    private void evaluateSelection(final PreferenceListener listener) {

        // A 32-bit random id from a Random seeded with the current time. Two requests in the same
        // millisecond get the same seed and so the same id, and the later put replaces the earlier
        // callback.
        BigInteger selectionId = new BigInteger(32, new Random(System.currentTimeMillis()));
        pendingCallbacks.put(selectionId, listener);
        // The id travels as a decimal string and is rebuilt with new BigInteger in the bridge.
        this.loadUrl("javascript:window.CustomWebView.onGetSelection(\"" + selectionId.toString() + "\",getSelectionText());");

    }

    public void copySelection(ActionMode mode) {
        actionMode = mode;

        evaluateSelection(new PreferenceListener() {
            @Override
            public void onValueChanged(Object value) {
                // value is the selected text passed on by the bridge.
                ClipData clip = ClipData.newPlainText("EWebView", value.toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), "Текст был скопирован", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Consumes every key long press, so it has no default effect.
        return true;
    }

    // Filled on the UI thread and read by the page bridge on its own thread.
    private Map<BigInteger, PreferenceListener> pendingCallbacks = new ConcurrentHashMap<BigInteger, PreferenceListener>();

    /**
     * Its methods are called by page JavaScript on a thread other than the UI thread.
     */
    private class SelectionBridge {

        @JavascriptInterface
        public void onGetSelection(String selectionId, String selectedText) {

            // A string that is not a decimal number throws here.
            final BigInteger key = new BigInteger(selectionId);
            final PreferenceListener listener = pendingCallbacks.get(key);

            if (listener != null) {
                // Posting moves both the callback and the finish of the action mode onto the
                // handler's thread, where views must be touched.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onValueChanged(selectedText);
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                    }
                });
            }
            // The id is removed whether or not a callback was found, so each id is answered at
            // most once.
            pendingCallbacks.remove(key);

        }

    }

}
