/*
 * Loads the live channel catalogue over the network once and shows one tab per channel group. The
 * first onCreateView wires a ViewPager to a tab indicator and starts the request. onResult stores
 * the returned catalogue in ChannelManager, where the channel search reads it, and turns the group
 * names into page titles. Each page is a LiveChannelsFragment built from its title, and the layout
 * on the right opens the channel search through the host activity.
 */
package com.belnenex.vst.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalletia.belnenex.OnlineMainActivity;
import com.belnenex.cvte.client.R;
import com.belnenex.viewpager.TabPageIndicator;
import com.belnenex.znyy.manager.ChannelManager;
import com.belnenex.znyy.manager.URLManager;
import com.belnenex.znyy.model.channellistRoot;
import com.belnenex.znyy.network.ZNYYAPI;
import com.belnenex.znyy.network.ZNYYNetworkAsyncTask;

import java.util.ArrayList;

import net.tsz.afinal.http.AjaxParams;

public class onlineChannelsFragment extends Fragment implements View.OnClickListener, ZNYYNetworkAsyncTask.OnNetworkResult {

    private ViewPager viewPager;
    private View rootView;
    private ChannelPagerAdapter pagerAdapter;
    /**
     * Page titles and the adapter's page count; empty until onResult fills it, so the pager starts
     * with no pages.
     */
    private ArrayList<String> titles = new ArrayList<String>();
    private TabPageIndicator indicator;
    private ArrayList<Fragment> fragments;
    private LinearLayout loadingView;
    private LinearLayout emptyView;

    private void initViews(View rootView) {

        pagerAdapter = new ChannelPagerAdapter(getActivity().getSupportFragmentManager());

        viewPager = (ViewPager) rootView.findViewById(R.id.channel_pager);

        viewPager.setAdapter(pagerAdapter);

        indicator = (TabPageIndicator) rootView.findViewById(R.id.indicator);

        indicator.setViewPager(viewPager);

        loadingView=(LinearLayout)rootView.findViewById(R.id.view_loading);
        emptyView=(LinearLayout)rootView.findViewById(R.id.view_load_data_null);

        rootView.findViewById(R.id.online_channel_right_layout).setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view and the network request are created only once; later calls return the same view
        // without reloading.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.online_channels_fragment, null);

            initViews(rootView);

            getLiveChannels();
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResult(Object result) {

        if(result!=null){
            channellistRoot listRoot=(channellistRoot) result;

            // Stored before validation, so ChannelManager holds the catalogue even when it has no
            // groups to show.
            ChannelManager.getInstance().setChannellistRoot(listRoot);

            // A missing level anywhere in the group path shows the empty view instead of tabs.
            if(listRoot.getData()==null ||listRoot.getData().getInfo()==null||listRoot.getData().getInfo().getGroup()==null){
                emptyView.setVisibility(View.VISIBLE);
            }else{
                // Both the pager and the indicator are told of the new titles so the tabs and the
                // pages stay in step.
                titles.addAll(listRoot.getData().getInfo().getGroup());
                   pagerAdapter.notifyDataSetChanged();
                   indicator.notifyDataSetChanged();

            }
        }else{
            // A null result, such as from a failed request, also shows the empty view.
            emptyView.setVisibility(View.VISIBLE);
        }
        // The loading view is hidden on every path.
        loadingView.setVisibility(View.GONE);

    }

    public void getLiveChannels() {
        AjaxParams params = URLManager.channelParams();

        ZNYYAPI api = new ZNYYAPI(params);

        ZNYYNetworkAsyncTask task = new ZNYYNetworkAsyncTask(getActivity(), 32, api, this);

        // The response comes back through onResult, which this fragment implements.
        task.execute(new String[0]);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // The tap opens the search panel through the host, which must be OnlineMainActivity.
        if (id == R.id.online_channel_right_layout) {

            ((OnlineMainActivity) getActivity()).setChannelSearchVisible(true);

        }
    }

    class ChannelPagerAdapter extends FragmentPagerAdapter {


        public ChannelPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Reports every page as changed, so notifyDataSetChanged makes the ViewPager drop and
            // re-instantiate all pages for the current titles.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is created from its group title; with two titles, position 1 gives a
            // LiveChannelsFragment for the second group.
            return LiveChannelsFragment.newInstance(titles.get(position));
        }
    }
}
