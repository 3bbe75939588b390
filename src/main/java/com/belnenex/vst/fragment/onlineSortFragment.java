/*
 * Shows a grid of movies grouped by type under headers, loading one type per request, and opens
 * either a movie's details or a full listing for a type. newInstance keeps the top list and the
 * types after the first. Each onLoadMoreItems call fetches the first six movies of the type at
 * index, adds them as a section named after that type with index as its section number, and
 * advances index. Successive calls therefore walk the types in order. Tapping a movie opens its
 * detail screen, and tapping a header's child reads the header id back as an index into types to
 * open that type's listing.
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

import com.zalletia.escreen.util.DebugLog;
import com.belnenex.cvte.client.R;
import com.belnenex.stickygridheaders.StickyGridHeadersGridView;
import com.belnenex.vst.activity.VstRecentUpdateVideosActivity;
import com.belnenex.vst.activity.VstVideoDetailActivity;
import com.belnenex.znyy.adapter.VideoInfoAdapter;
import com.belnenex.znyy.manager.URLManager;
import com.belnenex.znyy.model.movie;
import com.belnenex.znyy.model.movieSection;
import com.belnenex.znyy.model.mvtype;
import com.belnenex.znyy.model.toplistItem;
import com.belnenex.znyy.network.ZNYYAPI;
import com.belnenex.znyy.network.ZNYYNetworkAsyncTask;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

/**
 * 排序
 */
public final class onlineSortFragment extends Fragment implements AdapterView.OnItemClickListener,StickyGridHeadersGridView.OnHeaderChildClickListener, StickyGridHeadersGridView.PagingableListener {


    private View rootView;

    private StickyGridHeadersGridView gridView;

    private VideoInfoAdapter adapter;

    /**
     * Position in types of the next type to load; advances by one after each non-null response.
     */
    private int index = 0;
    /**
     * Owned copy of the types; index and header ids both refer to positions in this list.
     */
    private List<mvtype> types = new ArrayList<mvtype>();

    private TextView loadMoreView;

    private LinearLayout loadingView;
    private LinearLayout emptyView;

    private toplistItem topList;


    /**
     * The types are copied and the first one is dropped from the copy, so the caller's list stays
     * whole for a page made again.
     */
    public static onlineSortFragment newInstance(toplistItem topList, List<mvtype> types) {

        final onlineSortFragment f = new onlineSortFragment();

        f.topList = topList;
        f.types.addAll(types);
        // The guard skips remove(0) on an empty list, which would throw IndexOutOfBoundsException.
        if(f.types.size()>0)
            f.types.remove(0);
        return f;
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The grid is built once; later calls reuse it.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.online_subcontent_layout, null);
            initViews(rootView);
            setupAdapter();

        }

        // Runs on every call, including when the kept view is reused.
        setUserVisibleHint(true);
        return rootView;
    }

    @Override
    public void onLoadMoreItems() {

        // Without a top list nothing is requested.
        if (topList == null) {
            return;
        }

        // Once index reaches the end of types, calls return without a request. With types [A, B,
        // C], three calls load A, B and C, and a fourth does nothing.
        if (index < types.size()) {
            // Each type contributes only the first page of six movies.
            AjaxParams params = URLManager.typeListParams( types.get(index).getTypeid(), 1, 6);
            ZNYYAPI api = new ZNYYAPI(params);
            ZNYYNetworkAsyncTask task = new ZNYYNetworkAsyncTask(getActivity(), 9, api, new ZNYYNetworkAsyncTask.OnNetworkResult() {
                @Override
                public void onStart() {
                    if (adapter.getCount() > 0) {
                        loadMoreView.setVisibility(View.VISIBLE);
                    }
                }
                @Override
                public void onResult(Object result) {

                    if (result != null) {
                        List<movie> list = (List<movie>) result;


                        // index is advanced only further down, so this is the type that was
                        // requested and the section gets that type's name.
                        mvtype type = types.get(index);

                        List<movieSection> items = new ArrayList<movieSection>();

                        for (int i = 0; i < list.size(); i++) {
                            // onHeaderChildClick casts the header id back to an index into types,
                            // so this section number must stay the type's position in types.
                            items.add(new movieSection(type.getTypename(), index, list.get(i)));
                        }
                        DebugLog.logError("type name is " + type.getTypename());
                        if (index >= types.size()) {
                            gridView.setHasMoreItems(false);
                        } else {
                            ++index;
                        }
                        adapter.addSections(items);
                    } else {
                        // A null result, such as from a failed request, stops paging and leaves
                        // index unchanged.
                        gridView.setHasMoreItems(false);
                    }

                    // Every response ends the grid's loading state and hides both indicators.
                    gridView.finishLoading();

                    loadingView.setVisibility(View.GONE);

                    loadMoreView.setVisibility(View.GONE);

                }
            });
            task.execute(new String[0]);

        }
    }

    public void setupAdapter() {
        adapter = new VideoInfoAdapter(getActivity());
        gridView.setAdapter(adapter);
    }

    public void initViews(View view) {
        gridView = (StickyGridHeadersGridView) view.findViewById(R.id.paging_grid_view);
        gridView.setPagingableListener(this);
        gridView.setOnItemClickListener(this);
        // Backs onHeaderChildClick, which opens the full listing for a type.
        gridView.setOnHeaderChildClickListener(this);
        gridView.setHasMoreItems(true);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        loadingView = (LinearLayout) view.findViewById(R.id.view_loading);
        emptyView = (LinearLayout) view.findViewById(R.id.view_load_data_null);
        loadMoreView=(TextView)view.findViewById(R.id.loadmore); }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment library may have taken the view out of its parent already.
        if (rootView != null && rootView.getParent() != null) {
            ViewGroup vg = (ViewGroup) rootView.getParent();
            // Detaching lets the kept rootView be returned again from the next onCreateView
            // without already having a parent.
            vg.removeView(rootView);
        }
    }




    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        movieSection section = (movieSection) adapter.getItem(position);
        Intent intent = new Intent(getActivity(), VstVideoDetailActivity.class);
        intent.putExtra("mvid", section.getMovie().getMvid());
        // The detail screen receives the movie id and the top list's id.
        intent.putExtra("topid", topList.getTopid());
        startActivity(intent);
    }

    @Override
    public void onHeaderChildClick(long headerId) {
        // The header id is used as a position in types, matching the index given to each section;
        // with types [A, B], header id 1 opens B.
        int typeIndex = (int) headerId;
        Intent intent = new Intent(getActivity(), VstRecentUpdateVideosActivity.class);
        intent.putExtra("typeid", types.get(typeIndex).getTypeid());
        intent.putExtra("topid", topList.getTopid());
        // The title joins the list and type names: top list "Movies" and type "Action" give
        // "Movies(Action)".
        intent.putExtra("name", topList.getName() + "(" + types.get(typeIndex).getTypename() + ")");
        startActivity(intent);
    }

}
