/*
 * Shows the channels of one type in a grid and opens the playback control screen for the channel
 * that is tapped. newInstance stores the type in the fragment's arguments. The first onCreateView
 * reads the type, binds the grid and its adapter, and fills the adapter from loadChannels.
 * loadChannels gathers the records of every ChannelManager group whose type matches, ignoring
 * case. Later onCreateView calls return the same view after detaching it from its old parent.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.zalletia.escreen.util.DebugLog;
import com.belnenex.cvte.client.R;
import com.belnenex.vst.activity.VSTVideoPlayerControlActivity;
import com.belnenex.vst.adapter.ChannelListAdapter;
import com.belnenex.znyy.manager.ChannelManager;
import com.belnenex.znyy.model.channel;
import com.belnenex.znyy.model.channellist;

import java.util.ArrayList;

/**
 * 视频频道列表
 */
public class LiveChannelsFragment extends Fragment implements OnItemClickListener{

	private View rootView;
	private String channelType;

	private GridView gridView;

	private ChannelListAdapter adapter;

	/**
	 * Concatenates the records of every matching group in group order. For example, groups typed
	 * "TV" and "tv" both match "Tv". A null channelType matches nothing and gives an empty list.
	 */
	private ArrayList<channel> loadChannels() {
		ArrayList<channel> channels = new ArrayList<channel>();
		for(channellist group : ChannelManager.getInstance().getchannellistRoot().getData().getList()) {
			if(group.getType().equalsIgnoreCase(channelType)) {
				channels.addAll(group.getRecords());
			}
		}
		return channels;
	}

	public static LiveChannelsFragment newInstance(String type) {

		LiveChannelsFragment f = new LiveChannelsFragment();
		// The type goes in the arguments, so a fragment recreated by the system keeps it.
		Bundle args = new Bundle();
		args.putString("channelType", type);
		f.setArguments(args);

		return f;
	}

	// if rootView is not null ,should delete the parent view
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (rootView == null) {
			// Read only on the first creation. It must be set before loadChannels runs below,
			// because loadChannels filters on it.
			channelType = getArguments().getString("channelType");
			rootView = inflater.inflate(R.layout.live_channel_list_layout, null);
			initViews(rootView);
			initAdapter();
			setChannels(loadChannels());
		} else {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) // the fragment library may have taken it out already
				parent.removeView(rootView);
		}
		return rootView;
	}

	public void initAdapter() {
		adapter = new ChannelListAdapter(getActivity());
		gridView.setAdapter(adapter);
	}

	public void setChannels(ArrayList<channel> channelList) {
		// Replaces the adapter's list and then calls notifyDataSetChanged so the grid redraws with
		// the new channels.
		adapter.setChannelList(channelList);
		adapter.notifyDataSetChanged();
	}

	public void initViews(View view) {
		gridView = (GridView) view.findViewById(R.id.grid_view);
		gridView.setOnItemClickListener(this);
		// The transparent selector hides the grid's default highlight on pressed or selected
		// cells.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DebugLog.logError("onclick the item " + position);
		channel channel = (channel) adapter.getItem(position);
		// The control screen plays the channel on the box in TV mode, then controls it.
		Intent intent = new Intent(getActivity(), VSTVideoPlayerControlActivity.class);
		intent.putExtra("isPlayTelevision", true);
		intent.putExtra("channel", channel);
		startActivity(intent);
	}
}
