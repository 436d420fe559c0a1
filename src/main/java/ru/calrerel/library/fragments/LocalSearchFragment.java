/*
 * Searches the HTML body of one prayer for a typed phrase and lists each hit as a short snippet
 * tied to the nearest <a id="wN"> anchor. newInstance packs the query and prayer id into
 * arguments, and onCreateView unpacks them and calls onQueryChanged, which cancels any running
 * SearchTask and starts a new one. The task loads and normalizes the prayer text in the
 * background, reuses it until a different prayer id arrives, and runs search. onPostExecute then
 * posts the hit count on the EventBus and shows either the list or a message. prayerId, pageText
 * and cachedPrayerId are written on the background thread and read by search and the UI callbacks.
 */
package ru.calrerel.library.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

import ru.brarevel.library.database.Prayer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.AppActivity;
import ru.calrerel.library.dividers.LocalSearchDividerDecoration;
import ru.calrerel.library.events.FileManager;
import ru.calrerel.library.events.Formatters;
import ru.calrerel.library.events.MessageEvent;
import ru.calrerel.library.repository.LibraryRepository;
import ru.calrerel.library.search.local.LocalSearchAdapter;
import ru.calrerel.library.search.local.LocalSearchItem;

public class LocalSearchFragment extends SearchPageFragment
{

    /**
     * Set by SearchTask from the Prayer it was given; search uses it to fetch the Prayer for every
     * result item.
     */
    private Long prayerId;
    private RecyclerView recycler;
    private LocalSearchAdapter adapter;
    private List<LocalSearchItem> results;
    private RelativeLayout progressContainer;
    private TextView errorMessage;
    /**
     * Id of the prayer whose text is in pageText; a change of prayer loads that prayer's text.
     */
    private Long cachedPrayerId;
    private String lastQuery;
    /**
     * Body of the loaded prayer with accents stripped, or null when loading returned nothing;
     * reused across queries for the same prayer.
     */
    String pageText = null;

    /**
     * Kept so that a new query can cancel the task still running.
     */
    private SearchTask searchTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.local_search, container, false);

        recycler = view.findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycler.setLayoutManager(layoutManager);


        recycler.setHasFixedSize(true);
        recycler.addItemDecoration(new LocalSearchDividerDecoration(getActivity()));


        errorMessage = view.findViewById(R.id.error_message);
        errorMessage.setVisibility(View.GONE);

        progressContainer = view.findViewById(R.id.progress_loader_container);
        progressContainer.setVisibility(View.GONE);

        String queryString = getArguments().getString("SEARCH_STRING");
        // newInstance stores a missing prayer as -1; that value becomes a null tag, which
        // onQueryChanged treats as nothing to search.
        Long prId = getArguments().getLong("PRAYER_ID");

        if (prId != -1)
        {
            onQueryChanged(queryString, new Prayer(prId));
        }
        else
        {
            onQueryChanged(queryString, null);
        }


        // Shows whatever list the field holds now; the task started above replaces it when it
        // finishes.
        showResults(results);

        return view;
    }


    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    public static LocalSearchFragment newInstance(String query, Prayer prayer)
    {
        Bundle args = new Bundle();
        args.putString("SEARCH_STRING", query);
        // -1 marks that no prayer was given.
        args.putLong("PRAYER_ID", prayer == null ? -1 : prayer.getId());
        LocalSearchFragment fragment = new LocalSearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void showResults(List<LocalSearchItem> results)
    {
        // The list is kept even before the view exists, so onCreateView can show it later; once
        // the view is there, every call builds a new adapter.
        this.results = results;

        if (recycler == null)
        {
            return;
        }

        this.adapter = new LocalSearchAdapter(this, this.results);
        this.recycler.setAdapter(adapter);
    }

    // ищет ближайший якорь <a id="wN"> и возвращает {N, позиция якоря}
    Integer[] findAnchor(String pageText, int offset, boolean reverse)
    {
        // A forward search starts at offset, and a reverse search finds the last anchor starting
        // at or before offset. The number is read between id="w and the next quote, so <a
        // id="w12"> at 100 gives {12, 100}.
        int aPos = (reverse ? pageText.lastIndexOf("<a id=\"w", offset) : pageText.indexOf("<a id=\"w", offset));

        if (aPos < 0)
        {
            return null;
        }

        int end = pageText.indexOf(">", aPos);

        String aTag = pageText.substring(aPos, end);
        int num = Integer.parseInt(aTag.substring(aTag.indexOf("id=\"w") + 5, aTag.indexOf("\"", aTag.indexOf("id=\"w") + 5)));

        return new Integer[]{num, aPos};
    }

    /**
     * Tells whether pos lies inside a tag. The text before pos must hold a '<' with no '>' after
     * it, and the text from pos must reach a '>' before any '<'. The result is that '>' as an
     * offset from pos, else -1; for <a title="amen"> with pos at amen, it is 5.
     */
    int findTagEnd(String pageText, int pos)
    {
        String prefix = pageText.toLowerCase().substring(0, pos);
        String postfix;
        // Only 300 characters after pos are examined, so a longer tag reads as not enclosing pos.
        if (pos + 300 <= pageText.length())
        {
            postfix = pageText.toLowerCase().substring(pos, pos + 300);
        }
        else
        {
            postfix = pageText.toLowerCase().substring(pos);
        }

        if (Pattern.compile("<[^>]*$").matcher(prefix).find() && Pattern.compile("^[^<]*>.*").matcher(postfix).find())
        {
            return postfix.indexOf('>');
        }

        return -1;
    }

    private String replaceRegex(String input, String pattern, String substitution)
    {
        // CASE_INSENSITIVE with UNICODE_CASE makes the [a-zа-я] classes used by callers match
        // capitals too.
        Pattern closePattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        Matcher m = closePattern.matcher(input);
        return m.replaceAll(substitution);
    }

    /** Drops accents and stress marks (NFD, then the combining marks but the breve of й) and composes the rest. */
    static String plainLetters(String text)
    {
        text = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("[\\p{InCombiningDiacriticalMarks}&&[^\\u0306]]", "");
        return Normalizer.normalize(text, Normalizer.Form.NFC);
    }
    /**
     * Returns one item for each place where the whole query starts at an occurrence of its first
     * word. A blank query gives null, and an exception gives the items found so far.
     */
    private ArrayList<LocalSearchItem> search(String pageText, String query)
    {
        String mask = "";

        String word = "", firstWord = "";

        ArrayList<LocalSearchItem> ret = new ArrayList<>();
        Integer[] foundAnchor;

        String source, temp, text;

        int pos, prevPos;

        try
        {
            word = query;
            if (query.trim().length() == 0)
            {
                return null;
            }
            word = query.trim().toLowerCase();

            // Trims non-letters and non-digits at both ends, turns the listed punctuation into
            // spaces and collapses runs of spaces: "  Отче, наш! " becomes "отче наш", with
            // firstWord "отче".
            word = replaceRegex(word, "^[^0-9a-zа-я]+", "");
            word = replaceRegex(word, "[^0-9a-zа-я]+$", "");
            word = replaceRegex(word, "[\\.\\,\\-\\!\\:\\?]+", " ");
            word = replaceRegex(word, "\\s+", " ");

            pos = word.indexOf(' ');

            firstWord = (pos >= 0 ? word.substring(0, pos) : word);

            // The mask has exactly the length of firstWord, so masking a hit shifts no later
            // position.
            for (int i = 0; i < firstWord.length(); i++)
            {
                mask += "$";
            }

            // Matches a tag followed by tag-free text holding firstWord, so each find lands on a
            // text run between tags; the match start is the tag, not the word.
            Pattern firstWordPattern = Pattern.compile("<[^>]+>[^<]*?" + Pattern.quote(firstWord) + "[^<]*?<", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            // Applied to the flattened text after a hit, so the query may run on across tags and
            // punctuation.
            Pattern wordPattern = Pattern.compile("^" + Pattern.quote(word) + ".*", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            String check;
            String stressMark = Character.toString('\u0301');


            // убираем знаки ударения
            text = pageText.replaceAll(stressMark, "");

            source = text.toLowerCase();

            Matcher matcher = firstWordPattern.matcher(text);
            int cutOffset = 0, anchor = 1;
            String realWord;
            int lastAnchorSide = 0, lastAnchorNumber = 0, st, sp, tagEnd;
            while (matcher.find())
            {
                prevPos = matcher.toMatchResult().start();
                pos = text.toLowerCase().indexOf(firstWord, prevPos);
                temp = text.toLowerCase();
                // пропускаем совпадения внутри тегов
                while ((tagEnd = findTagEnd(temp, pos)) >= 0)
                {
                    // Each step jumps past the '>' that closes the enclosing tag and then looks
                    // for the next occurrence.
                    pos = temp.indexOf(firstWord, pos + tagEnd + 1);
                }

                // Up to 3000 characters from the hit are flattened (tags, newlines and punctuation
                // dropped, spaces collapsed); the hit counts only if the query begins there.
                check = (pos + 3000 <= text.length() ? text.toLowerCase().substring(pos, pos + 3000) : text.toLowerCase().substring(pos));
                check = check.replaceAll("<[^>]+>", "").replaceAll("\\n", "").replaceAll("[\\.\\,\\-\\!\\:\\?]+", "");
                check = check.replaceAll("\\s+", " ").toLowerCase();
                // matcher is reused here, but it is reset to firstWordPattern at the bottom of the
                // loop before the next find.
                matcher = wordPattern.matcher(check);
                if (matcher.find())
                {
                    check = matcher.group(0);

                    // Prefers the first anchor after the tag that opened the match; without one,
                    // the last anchor before it.
                    foundAnchor = findAnchor(text.toLowerCase(), prevPos, false);

                    if (foundAnchor == null)
                    {
                        foundAnchor = findAnchor(text.toLowerCase(), prevPos, true);
                    }
                    if (foundAnchor != null)
                    {
                        // -1 means the hit lies before the anchor, 1 after it.
                        anchor = (foundAnchor[1] > pos ? -1 : 1);

                    }
                    if (foundAnchor == null)
                    {
                        // source is the full lowercased text taken before the cuts below, so the
                        // search position is moved by the accumulated offset cutOffset.
                        foundAnchor = findAnchor(source, prevPos + cutOffset, true);
                        if (foundAnchor != null)
                        {
                            anchor = (foundAnchor[1] > pos + cutOffset ? -1 : 1);
                        }
                    }

                    // With no anchor anywhere, the hit is tied to anchor 1 at position 0, and
                    // anchor keeps the side from the previous hit (1 at first).
                    if (foundAnchor == null)
                    {
                        foundAnchor = new Integer[]{1, 0};
                    }

                    // Keeps the word in its page casing to put back into the snippet.
                    realWord = text.substring(pos, firstWord.length() + pos);

                    // закрываем найденное слово маской, чтобы не найти его снова
                    text = text.substring(0, pos) + mask + text.substring(firstWord.length() + pos);
                    // The window starts at the first space after 240 characters before the hit (or
                    // at 0) and ends at the first space at least 480 characters later, or at the
                    // end of text. A hit at 1000 starts just after the first space from 760.
                    st = pos - 240;
                    st = (st > 0 ? text.toLowerCase().indexOf(" ", st) + 1 : 0);
                    sp = st + 480;
                    sp = (text.toLowerCase().indexOf(" ", sp) >= 0 ? text.toLowerCase().indexOf(" ", sp) : text.length());

                    check = text.substring(st, sp).replaceAll("<[^>]+>", " ");
                    check = check.replaceAll("\n", "").replaceAll("\\s+", " ");
                    check = check.replaceAll("\\s+(\\.|\\,|\\!|\\?|\\:)", "$1");

                    // Tags were replaced by spaces, so a leftover '>' or '<' belongs to a tag cut
                    // at the window edges; the text up to the first '>' and from the last '<' is
                    // dropped.
                    if (check.indexOf(">") >= 0)
                    {
                        check = check.substring(check.indexOf(">") + 1);
                    }

                    if (check.lastIndexOf("<") >= 0)
                    {
                        check = check.substring(0, check.lastIndexOf("<"));
                    }

                    if (check.length() > 80)
                    {
                        // Cuts about 80 characters around the last mask. With the mask at 100, the
                        // snippet starts at the first space from 60 and ends at the first space
                        // from start + 80.
                        int snippetStart = check.lastIndexOf(mask) - 40;
                        snippetStart = (snippetStart > 0 && check.indexOf(" ", snippetStart) >= 0 ? check.indexOf(" ", snippetStart) : 0);
                        sp = snippetStart + 80;
                        sp = (check.indexOf(" ", sp) >= 0 ? check.indexOf(" ", sp) : check.length());
                        check = check.substring(snippetStart, sp);
                    }
                    // The mask is swapped back for the word, and the ends are trimmed to letters
                    // and digits.
                    check = check.replace(mask, realWord).replaceAll("(?iu)^[^0-9a-zа-я]+", "").replaceAll("(?iu)[^0-9a-zа-я]+$", "");

                    if (lastAnchorNumber != foundAnchor[0] || lastAnchorSide != anchor)
                    {
                        lastAnchorNumber = foundAnchor[0];
                        lastAnchorSide = anchor;
                    }

                    // Every hit is added, even when its anchor and side match the previous hit.
                    ret.add(new LocalSearchItem(LibraryRepository.getInstance().getPrayerById(prayerId), foundAnchor[0], anchor, check, word));

                }

                // Drops the text up to just past the hit and starts a new matcher on the rest,
                // with a dummy <p> so the next text still follows a tag. Later positions are then
                // relative to this cut; cutOffset adds how far they moved (pos characters cut, 3 added).
                pos++;

                text = "<p>" + text.substring(pos);

                matcher = firstWordPattern.matcher(text);
                // A hit at 100 makes pos 101; old index 101 becomes new index 3, after "<p>", so
                // cutOffset grows by 98.
                cutOffset += pos - 3;
            }
            return ret;
        }
        catch (Exception e)
        {
            // Any failure, including a null pageText, ends the search with the items collected so
            // far.
            Log.e("LocalSearch", "Search with query " + word + " error");
        }
        return ret;
    }


    @Override
    public void onQueryChanged(String query, Object tag)
    {
        // A null query leaves the view as it is.
        if (query == null)
        {
            return;
        }

        // With no prayer text open in the activity or no prayer given, the whole area stays hidden
        // and no task starts.
        if (!AppActivity.getInstance().isPrayerTextOpen() || tag == null)
        {
            recycler.setVisibility(View.GONE);
            errorMessage.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
            return;
        }

        if (query != null)
        {
            if (searchTask != null)
            {
                // cancel(true) may interrupt the old task; a cancelled AsyncTask skips
                // onPostExecute, so only the newest query updates the view.
                searchTask.cancel(true);
            }

            searchTask = new SearchTask();
            // tag must be a Prayer, because doInBackground casts it.
            searchTask.execute(tag, query);
        }
    }

    private class SearchTask extends AsyncTask<Object, Object, Object>
    {

        /**
         * Set in doInBackground to the normalized query and read by onPostExecute.
         */
        private String query;

        @Override
        protected Object doInBackground(Object... data)
        {
            ArrayList<LocalSearchItem> searchResults;
            String queryString;

            searchResults = new ArrayList<>();

            query = (String) data[1];

            if (query == null)
            {

                return searchResults;
            }

            // Normalized like pageText, so accented and plain spellings match.
            queryString = plainLetters(query.toLowerCase());
            query = queryString;

            prayerId = ((Prayer) data[0]).getId();

            if (prayerId == null)
            {
                return searchResults;
            }

            long startTime = System.currentTimeMillis();

            // The text is reloaded only when the prayer changes, and cachedPrayerId is updated
            // even if loading returned null.
            if (!prayerId.equals(cachedPrayerId))
            {
                // оставляем только содержимое body
                pageText = FileManager.loadPrayerText(getActivity(), new Prayer(prayerId));
                if (pageText != null)
                {
                    // Keeps what lies between the first <body> and the last </body>.
                    pageText = pageText.substring(pageText.indexOf("<body>") + 6, pageText.lastIndexOf("</body>"));

                    // Accents and stress marks are removed; й keeps its mark, as in the query.
                    pageText = plainLetters(pageText);
                }
                cachedPrayerId = prayerId;
            }

            searchResults = search(pageText, queryString);

            lastQuery = queryString;

            // Pads the run to at least Formatters.delayMillis: with 500 and a 120 ms search, the
            // task sleeps 380 ms.
            long sleepTime = Formatters.delayMillis - (System.currentTimeMillis() - startTime);
            if (sleepTime > 0)
            {
                try
                {
                    Thread.sleep(sleepTime);
                }
                catch (InterruptedException e)
                {
                }
            }
            return searchResults;
        }

        @Override
        protected void onPostExecute(Object results)
        {
            progressContainer.setVisibility(View.GONE);

            // A query of spaces gets null from search but is not empty here, so it ends in the
            // nothing-found branch.
            if (query == null || query.isEmpty())
            {
                // Every branch posts MessageEvent 24 with the number of hits, 0 when none are
                // shown.
                EventBus.getDefault().post(new MessageEvent(24, 0));
                errorMessage.setText(R.string.common_please_enter);
                errorMessage.setVisibility(View.VISIBLE);
            }
            else
            {
                if (results != null && ((List) results).size() > 0)
                {
                    EventBus.getDefault().post(new MessageEvent(24, ((List) results).size()));
                    if (pageText != null)
                    {
                        showResults((List) results);
                    }
                    recycler.setVisibility(View.VISIBLE);
                }
                else
                {
                    EventBus.getDefault().post(new MessageEvent(24, 0));
                    errorMessage.setText(R.string.common_nothing_found);
                    errorMessage.setVisibility(View.VISIBLE);
                }
            }

        }

        @Override
        protected void onPreExecute()
        {
            // The progress loader stays visible until onPostExecute hides it.
            recycler.setVisibility(View.GONE);
            errorMessage.setVisibility(View.GONE);
            progressContainer.setVisibility(View.VISIBLE);
        }
    }
}
