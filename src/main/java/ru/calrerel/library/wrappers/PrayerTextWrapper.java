/*
 * Shows a prayer's HTML in a CalrerelWebView and keeps it in step with audio playback and search.
 * load builds a page from the stored text, with the app stylesheet and search scripts added. When
 * the page finishes, script sends the page's markup to JavascriptBridge.processHTML. That call
 * parses the word timeline (word start times), marks the text loaded, runs queued PostLoadEvents
 * and notifies listeners. Search and global search wait in that queue until loading is done.
 * Selections made in the page come back through the bridge and are turned into audio seeks or
 * EventBus messages. Page scripts are driven through javascript: URLs, with strings escaped by
 * toJsStringLiteral.
 */
package ru.calrerel.library.wrappers;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.brarevel.library.database.Prayer;
import ru.calrerel.library.audio.AudioConnector;
import ru.calrerel.library.events.FileManager;
import ru.calrerel.library.events.MessageEvent;
import ru.calrerel.library.events.PreferenceListener;
import ru.calrerel.library.utils.BrowserSearchScripts;
import ru.calrerel.library.utils.GlobalSearchResultInfo;
import ru.calrerel.library.utils.HtmlStyleBuilder;
import ru.calrerel.library.widgets.CalrerelWebView;

public class PrayerTextWrapper {
    private static final String TAG = "PrayerTextWrapper";
    /**
     * Static, so it holds the prayer last passed to load on any instance.
     */
    private static Prayer mCurrentPrayer;
    private boolean mIsNeedShowSearchData;
    /**
     * Start time of each word, indexed by word number; values are divided by 1000 before they go
     * to the audio service. Set by processHTML.
     */
    private long[] mTimeLine;
    /**
     * Index of the highlighted word, or -1 when none.
     */
    private int mCurrentSelectedWord;
    private List<PrayerTextWrapper.SearchDataItem> mSearchResults = null;
    private CalrerelWebView mWebView;
    private Context mContext;
    /**
     * Actions waiting for processHTML; they run in the order they were added.
     */
    private List<PostLoadEvent> mPostLoadEvents;
    private PrayerTextWrapper.SearchStruct mSearchStruct;
    private List<PrayerTextWrapper.PrayerTextListener> mListeners;
    /**
     * False from load until processHTML's posted Runnable sets it on the handler thread.
     */
    private boolean mIsTextLoaded;
    /**
     * Bound to the thread that builds the wrapper; bridge callbacks post their work through it.
     */
    private Handler mHandler;

    // Builds a quoted JavaScript string literal for use inside a javascript: URL
    private static String toJsStringLiteral(String value) {
        // A null value becomes the text "null".
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 2);
        sb.append('"');
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (Character.isLetterOrDigit(c) || c == ' ') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        sb.append('"');
        return sb.toString();
    }

    // Finds the index of the word spoken at the given time, or -1 if there is none
    private int binarySearch(long[] timeLine, long time) {
        // Returns -1 for a null or empty timeline: with length 0 the loop is skipped and low
        // equals 0.
        if (timeLine == null) {
            Log.d("PrayerTextWrapper", "Binary search array is null");
            return -1;
        } else {
            try {
                int low = 0;
                int high = timeLine.length;

                while (low < high) {
                    int middle = (high - low) / 2 + low;
                    // When middle is 0 and the first start is after the time, the next test reads
                    // index -1 and the exception returns -1.
                    if (middle == 0 && timeLine[middle] < time) {
                        return middle;
                    }

                    // Word i is picked when timeLine[i] <= time < timeLine[i + 1]. Example: {0,
                    // 500, 1200} at time 700 gives 1.
                    if (timeLine[middle - 1] <= time && timeLine[middle] > time) {
                        return middle - 1;
                    }

                    // Trace for {0, 500, 1200} at time 1500: middle 1 moves low to 2, middle 2
                    // moves low to 3, and the loop ends with low at 3.
                    if (timeLine[middle] > time) {
                        high = middle;
                    } else {
                        low = middle + 1;
                    }
                }
                // From the last start on, the last word is picked.
                if (low == timeLine.length) {
                    return low - 1;
                }
            } catch (Exception e) {
                return -1;
            }

            return -1;
        }
    }

    public PrayerTextWrapper(Context context, CalrerelWebView webView) {
        this.mSearchResults = null;
        this.mContext = context;
        this.mWebView = webView;
        this.mHandler = new Handler();
        this.mPostLoadEvents = new ArrayList<>();
        this.mListeners = new ArrayList<>();

        // The page reaches the bridge as window.Android.
        this.mWebView.addJavascriptInterface(new PrayerTextWrapper.JavascriptBridge(), "Android");
        this.mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The markup is sent back only once per load; the bridge sets mIsTextLoaded
                // afterwards.
                if (!PrayerTextWrapper.this.mIsTextLoaded) {
                    PrayerTextWrapper.this.mWebView.loadUrl("javascript:window.Android.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                    PrayerTextWrapper.this.updateFontSize();
                }

            }
        });
        this.mWebView.setOnClickPlayFromPosition(new PreferenceListener() {
            @Override
            public void onValueChanged(Object value) {
                // The page works out the word under the user's selection and passes it to
                // onPlayFromSelection.
                PrayerTextWrapper.this.mWebView.loadUrl("javascript:window.Android.onPlayFromSelection(getWordIndexByUserSelection());");
            }
        });
        this.mWebView.setOnShareFromPosition(new PreferenceListener() {
            @Override
            public void onValueChanged(Object value) {
                // The listener's value is sent back with the word index so that
                // onGetIndexFromSelection can share it.
                PrayerTextWrapper.this.mWebView.loadUrl("javascript:window.Android.onGetIndexFromSelection(" + toJsStringLiteral(value.toString()) + ",getWordIndexByUserSelection());");
            }
        });
    }

    /**
     * Runs the page's search selection and seeks the audio to the result's index, but only when
     * the text is loaded and a search is stored; mIsNeedShowSearchData is set either way.
     */
    private void showSearchData() {
        if (this.mIsTextLoaded && this.mSearchStruct != null && this.mWebView != null) {
            String script = String.format("javascript:selectSearchString(%1$s,%2$d,%3$d);", toJsStringLiteral(this.mSearchStruct.query), this.mSearchStruct.index, this.mSearchStruct.direction);
            this.mWebView.loadUrl(script);
            this.setAudioPosition(this.mSearchStruct.index);
        }

        this.mIsNeedShowSearchData = true;
    }

    public static Prayer getCurrentPrayer() {
        return mCurrentPrayer;
    }

    /**
     * Removing first keeps a listener from being added twice; it then moves to the end of the
     * list.
     */
    public void addPrayerTextListener(PrayerTextWrapper.PrayerTextListener listener) {
        this.removePrayerTextListener(listener);
        this.mListeners.add(listener);
    }

    /**
     * Clears the highlight in the page and forgets the selected word.
     */
    public void clearSelection() {
        this.mWebView.loadUrl("javascript:clearWordHighlighting();");
        this.mCurrentSelectedWord = -1;
    }

    public int getCurrentSelectWord() {
        return this.mCurrentSelectedWord;
    }

    /**
     * Waits for the text to load, asks the page for the contexts of the text, and lets
     * onGetContextsResults select the first one ("true"); it then highlights the stored word and
     * seeks the audio to it.
     */
    public void globalSearch(final GlobalSearchResultInfo searchResult) {
        this.runPostEvent(new PrayerTextWrapper.PostLoadEvent() {
            @Override
            public void execute() {
                String text = toJsStringLiteral(searchResult.getText());
                PrayerTextWrapper.this.mWebView.loadUrl("javascript:window.Android.onGetContextsResults(" + text + ",getContexts(" + text + "),\"true\");");
                PrayerTextWrapper.this.setCurrentSelectWord(searchResult.getPosition());
            }
        });
    }

    public void load(Prayer prayer) {
        // Resetting state and dropping queued events means a search requested for the previous
        // prayer never runs on this one.
        this.mIsTextLoaded = false;
        mCurrentPrayer = prayer;
        this.mCurrentSelectedWord = -1;
        this.mIsNeedShowSearchData = false;
        this.mPostLoadEvents.clear();
        Log.d("PrayerTextWrapper", "Start load prayer text ");
        if (mCurrentPrayer == null) {
            Log.e("PrayerTextWrapper", "Prayer can't be nullable value");
        } else {
            Log.d("PrayerTextWrapper", "Trying to load prayer text " + mCurrentPrayer.getId());
            String prayerText = FileManager.loadPrayerText(this.mContext, mCurrentPrayer);
            // When no text is stored, listeners get onPrayerLoadFailed and the view keeps its old
            // page.
            if (prayerText == null) {
                Log.e("PrayerTextWrapper", "No prayer text");
                for (int i = 0; i < this.mListeners.size(); ++i) {
                    PrayerTextWrapper.PrayerTextListener listener = this.mListeners.get(i);
                    if (listener != null) {
                        listener.onPrayerLoadFailed(mCurrentPrayer);
                    }
                }
            } else {
                // The body runs from the first <body> to the first </body>, and the script from
                // the last <script> to the last </script>; both are placed into a new page with
                // the generated stylesheet and the search scripts.
                String body = prayerText.substring(prayerText.indexOf("<body>") + 6, prayerText.indexOf("</body>"));
                String script = prayerText.substring(prayerText.lastIndexOf("<script>") + 8, prayerText.lastIndexOf("</script>"));
                String html = "<html>\n<head>\n<meta http-equiv=Content-Type content=\"text/html; charset=utf-8\">\n" + "<style type=\"text/css\">\n" + HtmlStyleBuilder.buildStyleSheet(this.mContext) + "</style>\n" + "<script type=\"text/javascript\">\n" + BrowserSearchScripts.getScript() + "\n</script>\n" + "<script>\n" + script + "\n</script>\n" + "</head>\n" + "<body>\n" + body + "\n" + "</body>\n" + "</html>";
                this.mWebView.loadDataWithBaseURL("blarg://ignored", html, "text/html", "utf-8", "");
            }
        }
    }

    /** The word's start in the timeline, or -1 for an index outside it. */
    private long wordStartTime(int wordIndex) {
        return wordIndex > -1 && wordIndex < this.mTimeLine.length ? this.mTimeLine[wordIndex] : -1L;
    }

    /**
     * Sends the index through the same bridge method as a page selection, so playback starts at
     * that word's start time.
     */
    public void playFromWord(int wordIndex) {
        this.mWebView.loadUrl("javascript:window.Android.onPlayFromSelection(" + wordIndex + ");");
    }

    /**
     * Runs at once when the text is loaded; otherwise the event is queued for processHTML.
     */
    private void runPostEvent(PrayerTextWrapper.PostLoadEvent event) {
        if (this.mIsTextLoaded) {
            event.execute();
        } else {
            this.mPostLoadEvents.add(event);
        }

    }

    /**
     * Matches by reference and removes every copy; --i re-checks the element that shifted into the
     * freed slot.
     */
    public void removePrayerTextListener(PrayerTextWrapper.PrayerTextListener listener) {
        for (int i = 0; i < this.mListeners.size(); ++i) {
            if (this.mListeners.get(i) == listener) {
                this.mListeners.remove(i);
                --i;
            }
        }

    }

    /**
     * The search is stored only when it runs, so a call made during loading takes effect after
     * processHTML.
     */
    public void search(final String query, final int index, final int direction) {
        this.runPostEvent(new PrayerTextWrapper.PostLoadEvent() {
            @Override
            public void execute() {
                PrayerTextWrapper.this.mSearchStruct = new SearchStruct();
                PrayerTextWrapper.this.mSearchStruct.query = query;
                PrayerTextWrapper.this.mSearchStruct.index = index;
                PrayerTextWrapper.this.mSearchStruct.direction = direction;
                PrayerTextWrapper.this.showSearchData();
            }
        });
    }

    /**
     * Called with a playback time; the page is scripted only when the word changes, and a time
     * before the first start (-1) changes nothing.
     */
    public void selectWordFromTime(int time) {
        if (!this.mIsTextLoaded) {
            Log.e("PrayerTextWrapper", "Can't select word, because prayer no loaded");
        } else if (this.mTimeLine == null) {
            Log.e("PrayerTextWrapper", "Timeline can't be nullable value");
        } else {
            int wordIndex = this.binarySearch(this.mTimeLine, time);
            if (wordIndex != this.mCurrentSelectedWord && wordIndex > -1) {
                String script = "javascript:selectWord(" + wordIndex + "," + "false" + ")";
                this.mWebView.loadUrl(script);
                this.mCurrentSelectedWord = wordIndex;
            }

        }
    }

    /**
     * Any failure, such as a missing timeline or an index outside it, is only logged. Example: a
     * start of 1500 is passed as 1.5.
     */
    public void setAudioPosition(int wordIndex) {
        try {
            long startTime = this.mTimeLine[wordIndex];
            AudioConnector.getService().updatePosition(mCurrentPrayer, (float) startTime / 1000.0F);
        } catch (Exception e) {
            Log.e("PrayerTextWrapper", "Can't seek audio to wordindex=" + wordIndex);
        }

    }

    /**
     * Highlights the word and seeks the audio to its start.
     */
    public void setCurrentSelectWord(int wordIndex) {
        String script = "javascript:selectWord(" + wordIndex + "," + "false" + ")";
        this.mWebView.loadUrl(script);
        this.setAudioPosition(wordIndex);
    }

    public void updateFontSize() {
        int fontSize = AppPreferences.getPrayerTextFontSize();
        // The page applies the size and reports back through onChangeFontSize, which only logs.
        this.mWebView.loadUrl("javascript:window.Android.onChangeFontSize(setFontsize(" + fontSize + "))");
    }

    /**
     * Methods called from page script run outside the main thread, so any work on the view or the
     * listeners is posted to mHandler.
     */
    private class JavascriptBridge {
        private JavascriptBridge() {
        }

        @JavascriptInterface
        public void onChangeFontSize(String result) {
            Log.d("PrayerTextWrapper", "Change font size successfully");
        }

        @JavascriptInterface
        public void onGetContextsResults(String searchQuery, String resultsJson, String selectFirst) {
            Log.i("PrayerTextWrapper", "onGetContextsResults q = " + searchQuery + "r = " + resultsJson);
            // Only the exact text "true" selects the first result.
            final Boolean isSelectFirst = selectFirst.equals("true");
            com.google.gson.GsonBuilder jsonBuilder = new com.google.gson.GsonBuilder();
            Type listType = (new com.google.gson.reflect.TypeToken<List<PrayerTextWrapper.SearchDataItem>>() {}).getType();
            // Gson fills context, index and direction from the JSON.
            PrayerTextWrapper.this.mSearchResults = jsonBuilder.create().fromJson(resultsJson, listType);

            for (int i = 0; i < PrayerTextWrapper.this.mSearchResults.size(); ++i) {
                PrayerTextWrapper.SearchDataItem item = PrayerTextWrapper.this.mSearchResults.get(i);
                item.searchQuery = searchQuery;
                // Case-insensitive position of the query in its context, or -1: for the context
                // "And the Lord said" and the query "lord" it is 8.
                item.wordIndexInContext = item.context.toLowerCase().indexOf(searchQuery.toLowerCase());
                item.wordLength = searchQuery.length();
            }

            PrayerTextWrapper.this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    String script;
                    PrayerTextWrapper.SearchDataItem firstItem;
                    // The page selection and the listener calls happen on the handler thread; the
                    // listeners get the list even when it is empty.
                    if (isSelectFirst && PrayerTextWrapper.this.mSearchResults.size() > 0) {
                        firstItem = PrayerTextWrapper.this.mSearchResults.get(0);
                        script = String.format("javascript:selectSearchString(%1$s,%2$d,%3$d);", toJsStringLiteral(firstItem.searchQuery), firstItem.index, firstItem.direction);
                        PrayerTextWrapper.this.mWebView.loadUrl(script);
                    }

                    for (int i = 0; i < PrayerTextWrapper.this.mListeners.size(); ++i) {
                        PrayerTextWrapper.PrayerTextListener listener = PrayerTextWrapper.this.mListeners.get(i);
                        if (listener != null) {
                            listener.onSearchResults(PrayerTextWrapper.this.mSearchResults);
                        }
                    }

                }
            });
        }

        @JavascriptInterface
        public void onGetIndexFromSelection(final String selectionText, String wordIndexText) {
            // An index outside the timeline (-1 with no word selected) shares nothing; parseInt
            // throws on text that isn't a number.
            final int wordIndex = Integer.parseInt(wordIndexText);
            Log.d("PrayerTextWrapper", "onGetIndexFromSelection");
            PrayerTextWrapper.this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (PrayerTextWrapper.this.mTimeLine != null && PrayerTextWrapper.this.wordStartTime(wordIndex) > -1L) {
                        // Goes out on the default EventBus, carrying the selected text, the
                        // current prayer and the word index.
                        EventBus.getDefault().post(new MessageEvent(37, PrayerTextWrapper.this.new WordSelection(selectionText, PrayerTextWrapper.mCurrentPrayer, wordIndex)));
                    }

                }
            });
        }

        @JavascriptInterface
        public void onPlayFromSelection(String wordIndexText) {
            // parseInt throws on text that isn't a number; nothing is posted then.
            final int wordIndex = Integer.parseInt(wordIndexText);

            PrayerTextWrapper.this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (PrayerTextWrapper.this.mTimeLine != null) {
                        // An index outside the timeline returns -1, so nothing plays.
                        long startTime = PrayerTextWrapper.this.wordStartTime(wordIndex);
                        if (startTime > -1L) {
                            AudioConnector.getService().playAtPosition(PrayerTextWrapper.mCurrentPrayer, (float) startTime / 1000.0F);
                        }
                    } else {
                        Log.e("PrayerTextWrapper", "Can't play from selection word because timeline not exists");
                    }
                }
            });
        }

        @JavascriptInterface
        public void processHTML(String html) {
            PrayerTextWrapper.this.mCurrentSelectedWord = -1;
            // The greedy group runs to the last ")" on the same line as the match, since "." stops
            // at a line break.
            Pattern timeLinePattern = Pattern.compile("var aData = Array\\((.*)\\)");
            Matcher matcher = timeLinePattern.matcher(html);
            // Without a match, mTimeLine keeps whatever value it had before.
            if (matcher.find()) {
                String timeLineText = matcher.group(1);
                String[] times = timeLineText.split(",");
                PrayerTextWrapper.this.mTimeLine = new long[times.length];
                synchronized (PrayerTextWrapper.this.mTimeLine) {
                    for (int i = 0; i < times.length; ++i) {
                        try {
                            // Entries that don't parse are stored as 0: "0,500, 1200" gives {0,
                            // 500, 0}, because of the space before 1200.
                            PrayerTextWrapper.this.mTimeLine[i] = Long.parseLong(times[i]);
                        } catch (NumberFormatException e) {
                            PrayerTextWrapper.this.mTimeLine[i] = 0L;
                        }
                    }
                }
            }

            PrayerTextWrapper.this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Queued events run before the listeners are told, and the queue is cleared
                    // after they run.
                    PrayerTextWrapper.this.mIsTextLoaded = true;

                    for (int i = 0; i < PrayerTextWrapper.this.mPostLoadEvents.size(); ++i) {
                        PrayerTextWrapper.this.mPostLoadEvents.get(i).execute();
                    }

                    PrayerTextWrapper.this.mPostLoadEvents.clear();
                    Log.d("PrayerTextWrapper", "Text for prayer " + PrayerTextWrapper.mCurrentPrayer.getId() + " loaded");

                    for (int i = 0; i < PrayerTextWrapper.this.mListeners.size(); ++i) {
                        PrayerTextWrapper.PrayerTextListener listener = PrayerTextWrapper.this.mListeners.get(i);
                        if (listener != null) {
                            listener.onPrayerLoaded(PrayerTextWrapper.mCurrentPrayer);
                        }
                    }

                }
            });
        }

        @JavascriptInterface
        public void playHighlightUpdate(Integer position) {
        }
    }

    /**
     * The last search applied, kept for showSearchData.
     */
    private class SearchStruct {
        String query;
        int index;
        int direction;

        private SearchStruct() {
        }
    }

    public interface PrayerTextListener {
        void onPrayerLoaded(Prayer prayer);

        void onPrayerLoadFailed(Prayer prayer);

        void onSearchResults(List<PrayerTextWrapper.SearchDataItem> results);
    }

    /**
     * One search hit: context, index and direction come from the page's JSON, and the other fields
     * are filled in by onGetContextsResults.
     */
    public class SearchDataItem {
        public Integer wordIndexInContext;
        public String context;
        public Integer wordLength;
        public Integer index;
        public Integer direction;
        public String searchQuery;

        public SearchDataItem() {
        }
    }

    /**
     * Payload of the selection message sent by onGetIndexFromSelection.
     */
    public class WordSelection {
        public String text;
        public long wordIndex;
        public Prayer prayer;

        public WordSelection(String text, Prayer prayer, long wordIndex) {
            this.text = text;
            this.prayer = prayer;
            this.wordIndex = wordIndex;
        }
    }

    /**
     * An action deferred by runPostEvent until the page text is loaded.
     */
    private interface PostLoadEvent {
        void execute();
    }
}
