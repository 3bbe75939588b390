/*
 * Shows a paged grid of movies for one category and opens a movie's detail screen when one is
 * tapped. newInstance stores the top id and category id, and the first onCreateView builds the
 * grid with headers disabled and paging enabled. The grid calls onLoadMoreItems when it needs
 * more, which requests a batch of 21 for the category and appends each movie as a headerless
 * section. Paging stops when a request returns nothing or fails. Every response clears the loading
 * indicators and calls finishLoading so the grid can ask again.
 */
package com.belnenex.vst.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belnenex.cvte.client.R;
import com.belnenex.stickygridheaders.StickyGridHeadersGridView;
import com.belnenex.vst.activity.VstVideoDetailActivity;
import com.belnenex.znyy.adapter.VideoInfoAdapter;
import com.belnenex.znyy.manager.URLManager;
import com.belnenex.znyy.model.movie;
import com.belnenex.znyy.model.movieSection;
import com.belnenex.znyy.network.ZNYYAPI;
import com.belnenex.znyy.network.ZNYYNetworkAsyncTask;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

/**
 * 分类
 */
public final class onlineMoreFragment extends Fragment implements AdapterView.OnItemClickListener, StickyGridHeadersGridView.PagingableListener {


    private View rootView;

    private StickyGridHeadersGridView gridView;

    private VideoInfoAdapter adapter;

    private int page = 1;
    /**
     * Batch size sent with every request for the category.
     */
    private final int pageSize = 21;

    private TextView loadMoreView;

    private LinearLayout loadingView;
    private LinearLayout emptyView;

    /**
     * Passed on to the detail screen; not used in the requests.
     */
    private int topId;

    /**
     * Category whose movies the requests fetch.
     */
    private int categoryId;

    public static onlineMoreFragment newInstance(int topId,  int categoryId) {

     onlineMoreFragment f = new onlineMoreFragment();

        f.topId = topId;
        f.categoryId = categoryId;
        return f;
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The grid is built once; later calls return the same view with its loaded items.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.online_subcontent_layout, null);

            initViews(rootView);

            setupAdapter();

        }
        return rootView;
    }


    @Override

    public void onLoadMoreItems() {

        AjaxParams params = URLManager.typeListParams( categoryId, page, pageSize);

        ZNYYAPI api = new ZNYYAPI(params);

        ZNYYNetworkAsyncTask task = new ZNYYNetworkAsyncTask(getActivity(), 9, api, new ZNYYNetworkAsyncTask.OnNetworkResult() {

            @Override
            public void onStart() {
                // Shows the load-more footer only when items are already shown; the first load
                // relies on loadingView instead.
                if (adapter.getCount() > 0) {
                    loadMoreView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onResult(Object result) {


                if (result != null) {
                    List<movie> list = (List<movie>) result;

                    List<movieSection> items = new ArrayList<movieSection>();

                    for (int i = 0; i < list.size(); i++) {
                        // Every movie goes in with an empty header title and section 0, matching
                        // the disabled headers set in setupAdapter.
                        items.add(new movieSection("", 0, list.get(i)));
                    }

                    page += items.size();
                    adapter.addSections(items);
                    // An empty batch means the category is exhausted, so the grid stops asking for
                    // more.
                    if (list.size() <= 0) {
                        gridView.setHasMoreItems(false);
                    }

                } else {
                    // A null result, such as from a failed request, also stops further paging.
                    gridView.setHasMoreItems(false);
                }

                // Called on every path so the grid leaves its loading state and can call
                // onLoadMoreItems again while it still has more items.
                gridView.finishLoading();

                loadingView.setVisibility(View.GONE);

                loadMoreView.setVisibility(View.GONE);

            }
        });

        task.execute(new String[0]);
    }

    public void setupAdapter() {
        adapter = new VideoInfoAdapter(getActivity());
        // Headers are off because every section here shares one empty header.
        adapter.setEnableHeader(false);
        gridView.setAdapter(adapter);
    }


    public void initViews(View view) {
        gridView = (StickyGridHeadersGridView) view.findViewById(R.id.paging_grid_view);
        gridView.setPagingableListener(this);
        gridView.setOnItemClickListener(this);
        // Paging starts enabled; only onResult turns it off.
        gridView.setHasMoreItems(true);
        // A transparent selector hides the default highlight on pressed or focused cells.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        loadingView = (LinearLayout) view.findViewById(R.id.view_loading);
        emptyView = (LinearLayout) view.findViewById(R.id.view_load_data_null);
        loadMoreView=(TextView)view.findViewById(R.id.loadmore);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment library may have taken the view out of its parent already.
        if (rootView != null && rootView.getParent() != null) {
            // Detaching lets the kept rootView be returned again from the next onCreateView
            // without already having a parent.
            ViewGroup vg = (ViewGroup) rootView.getParent();
            vg.removeView(rootView);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each grid item is a movieSection wrapping one movie; its id and this fragment's topId go
        // to the detail screen.
        movieSection section = (movieSection) adapter.getItem(position);

        Intent intent = new Intent(getActivity(), VstVideoDetailActivity.class);
        intent.putExtra("mvid", section.getMovie().getMvid());
        intent.putExtra("topid", topId);
        startActivity(intent);
    }


}
