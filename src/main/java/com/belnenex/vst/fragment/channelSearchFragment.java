/*
 * Shows a searchable list of every live channel, narrowed as the user types, and starts playback
 * of the tapped channel. When the view is first built, setupList flattens the channel groups held
 * by ChannelManager into one list, hands it to the adapter and creates the filter. Each text
 * change runs ChannelFilter synchronously on the typing thread. The filter copies the full list
 * under lock, keeps the case-insensitive name matches and pushes them straight into the adapter.
 * Item clicks resolve against the adapter's current, filtered list, while the cancel button and
 * editor actions hide the keyboard, and cancel also asks the host activity to hide the search
 * panel.
 */
package com.belnenex.vst.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalletia.escreen.util.DebugLog;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.OnlineMainActivity;
import com.belnenex.cvte.client.R;
import com.belnenex.vst.activity.PlayControl;
import com.belnenex.vst.adapter.ChannelSearchListAdapter;
import com.belnenex.vst.util.UIUtil;
import com.belnenex.znyy.manager.ChannelManager;
import com.belnenex.znyy.model.channel;
import com.belnenex.znyy.model.channellist;

import java.util.ArrayList;

public class channelSearchFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener,TextView.OnEditorActionListener {

    /**
     * Inflated once and kept across view re-creations, so the views below and the channel snapshot
     * are built only once per fragment instance.
     */
    private View rootView;
    private ListView listView;
    private EditText searchEdit;
    private Button cancelButton;
    private TextView emptyView;
    private LinearLayout loadingView;
    private FrameLayout contentView;

    private ChannelSearchListAdapter adapter;
    private ArrayList<channel> channels;
    private ChannelFilter filter;
    /**
     * Guards the copies of channels taken in ChannelFilter, so each filter run iterates its own
     * snapshot.
     */
    private final Object lock = new Object();
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built only on the first call; later calls reuse it, which keeps the adapter,
        // the filter and the typed text.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.vst_channel_search, null);

            initViews(rootView);

            setupList();

        }else{
            // A view can have only one parent, so the kept view is detached from its old container
            // before being returned; adding it again while still attached would throw
            // IllegalStateException.
            ViewGroup vg=(ViewGroup)rootView.getParent();
            if (vg != null) // the fragment library may have taken it out already
                vg.removeView(rootView);
        }

        DebugLog.logError("onlineVieoFragment oncreate");

        return rootView;
    }

    private void initViews(View rootView) {

        searchEdit=(EditText)rootView.findViewById(R.id.vst_channel_searchEdit);
        searchEdit.setOnEditorActionListener(this);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                DebugLog.logError("perform filter"+searchEdit.getText());
                // Calls performFiltering directly rather than filter(), so matching and the
                // adapter update happen synchronously here. filter is assigned in setupList, which
                // onCreateView runs right after initViews, so it is set before the user can type.
                filter.performFiltering(searchEdit.getText());

            }
        });
        emptyView=(TextView)rootView.findViewById(R.id.vst_channel_search_empty_view);

        contentView=(FrameLayout)rootView.findViewById(R.id.vst_channel_content);

        loadingView=(LinearLayout)rootView.findViewById(R.id.view_loading);

        listView=(ListView) rootView.findViewById(R.id.vst_channel_search_list);
        listView.setOnItemClickListener(this);

        cancelButton=(Button)rootView.findViewById(R.id.vst_channel_search_cancel);
        cancelButton.setOnClickListener(this);

    }

    void setupList(){

        // Snapshot of the channels loaded at this moment; channels stored later are not picked up,
        // because setupList runs only once per fragment instance.
        channels=getAllChannels();

        adapter=new ChannelSearchListAdapter(getActivity());

        adapter.setSearchList(channels);

        listView.setAdapter(adapter);

        filter=new ChannelFilter();

    }


    public ArrayList<channel> getAllChannels(){
        ArrayList<channel> all=new ArrayList<>();
        // Each level of the ChannelManager data is null-checked, so before any channel data is
        // stored the result is an empty list and the search shows nothing.
        if(ChannelManager.getInstance().getchannellistRoot()!=null
                &&ChannelManager.getInstance().getchannellistRoot().getData()!=null
                &&ChannelManager.getInstance().getchannellistRoot().getData().getList()!=null)
        for (channellist group:ChannelManager.getInstance().getchannellistRoot().getData().getList()
             ) {
           // Flattens the groups in order: two groups with 3 and 5 records give one list of 8
           // channels.
           all.addAll(group.getRecords());
        }

        return all;
    }
    @Override
    public void onClick(View v) {
        int id=v.getId();
        if(id==R.id.vst_channel_search_cancel){
            // Cancel hides the keyboard first, then casts the host to OnlineMainActivity to hide
            // the panel, so this fragment must be hosted by that activity.
            UIUtil.hideSoftKeyboard(getActivity());
            ((OnlineMainActivity)getActivity()).setChannelSearchVisible(false);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        DebugLog.logError("actionId " + actionId);

        // Searching already happens on every text change, so an editor action only dismisses the
        // keyboard; returning true marks the action as handled.
        UIUtil.hideSoftKeyboard(getActivity());

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContextApp application=(ContextApp)getActivity().getApplication();
        // The adapter holds the filtered list, so position indexes the current matches, not the
        // full channel list.
        channel ch=(channel)adapter.getItem(position);
        // Playback goes through PlayControl with the address held by the application object.
        PlayControl.getInstance().playChannel(application.getIp(), ch);
    }


    private class ChannelFilter extends Filter {
        /**
         * Builds the result and publishes it itself before returning, so the direct call from the
         * text watcher updates the adapter without going through filter().
         */
        @Override
        protected FilterResults performFiltering(CharSequence query) {
            FilterResults results = new FilterResults();

            // An empty or null query restores every channel by publishing a full copy.
            if (query == null || query.length() == 0) {
                ArrayList<channel> list;
                synchronized (lock) {
                    list = new ArrayList<channel>(channels);
                }
                results.values = list;
                results.count = list.size();
            } else {
                // Matching is a case-insensitive substring test: query "NEW" becomes "new" and
                // name "World News" becomes "world news", which contains it, so that channel is
                // kept.
                String searchStr = query.toString().toLowerCase();

                final ArrayList<channel> items;
                synchronized (lock) {
                    items = new ArrayList<channel>(channels);
                }

                final ArrayList<channel> newItems = new ArrayList<>();
                final int count = items.size();
                for (int i = 0; i < count; i++) {
                    final channel item = items.get(i);
                    final  String itemName=item.getName().toLowerCase();
                    if (itemName.contains(searchStr)) {
                        newItems.add(item);
                    }
                }

                results.values = newItems;
                results.count = newItems.size();
            }

            // publish result
            publishResults(query, results);

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the adapter's list with the filtered copy; results.values is the ArrayList
            // built in performFiltering.
            ArrayList<channel> filterResult = (ArrayList<channel>) results.values;
            adapter.setSearchList(filterResult);
        }
    }
}
