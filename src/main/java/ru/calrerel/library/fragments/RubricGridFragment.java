/*
 * Shows the rubric items from LibraryRepository in a grid, with a placeholder when there are none.
 * Items are read once while the view is built and again each time DatabaseUpdater reports a
 * finished update, when the adapter's data set is replaced. The update listener is added in
 * onCreateView and removed in onDestroyView.
 */
package ru.calrerel.library.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.AppActivity;
import ru.calrerel.library.adapters.rubrics.RubricAdapter;
import ru.calrerel.library.dividers.GridSpacingDecoration;
import ru.calrerel.library.repository.DatabaseUpdater;
import ru.calrerel.library.repository.LibraryRepository;

public class RubricGridFragment extends BaseListFragment implements DatabaseUpdater.UpdateListener {

    private LinearLayout noAudioContainer;
    private RecyclerView recyclerView;
    private RubricAdapter adapter;
    private RelativeLayout progressContainer;
    private List<AbstractFlexibleItem> items;

    public static RubricGridFragment newInstance() {
        return new RubricGridFragment();
    }

    @Override
    public void onUpdateFinished() {
        // The list is fetched again on every call, so each update shows current repository data.
        items = LibraryRepository.getInstance().getRubricItems();

        updateEmptyState();

        // The adapter is still null on the first call from onCreateView, which only needs the list
        // filled.
        if (adapter != null) {
            adapter.updateDataSet(items);
        }
    }

    public void updateEmptyState() {
        // A null list, as well as an empty one, shows the placeholder.
        if (items == null || items.size() == 0) {
            noAudioContainer.setVisibility(View.VISIBLE);
        } else {
            noAudioContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list, container, false);

        noAudioContainer = rootView.findViewById(R.id.no_audio_container);
        progressContainer = rootView.findViewById(R.id.progress_loader_container);

        progressContainer.setVisibility(View.GONE);

        // Called before the adapter exists so that items is filled for the RubricAdapter
        // constructor below.
        onUpdateFinished();

        recyclerView = rootView.findViewById(R.id.recyclerView);

        int spanCount;

        // Columns: 2 on phones, 3 on tablets in portrait and 4 in landscape; the same count goes
        // to the spacing decoration so the margins match the columns.
        if (AppActivity.isTablet()) {
            if (AppActivity.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                spanCount = 3;
            } else {
                spanCount = 4;
            }
        } else {
            spanCount = 2;
        }

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        // 1 is the vertical orientation constant of RecyclerView.
        layoutManager.setOrientation(1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new GridSpacingDecoration(getActivity(), spanCount, R.dimen.grid_margins));

        adapter = new RubricAdapter(this, items);
        recyclerView.setAdapter(adapter);

        DatabaseUpdater.getInstance().addListener(this);

        // The view starts transparent until AppActivity reports it ready.
        if (!isReady()) {
            rootView.setAlpha(0);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        DatabaseUpdater.getInstance().removeListener(this);
    }

    @Override
    public int getTitleResId() {
        return R.string.top_tab_layout_media_store;
    }

}
