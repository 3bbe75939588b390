package com.belnenex.znyy.manager;

import com.belnenex.znyy.model.channellistRoot;

/**
 * Holds the last live channel list, so that the channel pages and the channel search read the same
 * one.
 */
public class ChannelManager {

	private static ChannelManager instance;
	private channellistRoot channellistRoot;

	/**
	 * Synchronized, so two threads asking at the same time never make two instances.
	 */
	public static synchronized ChannelManager getInstance() {
		if (instance == null) {
			instance = new ChannelManager();
		}
		return instance;
	}

	public void setChannellistRoot(channellistRoot root) {
		// Replaces the whole list; readers get null until the first set, and passing null clears
		// it.
		this.channellistRoot = root;
	}

	public channellistRoot getchannellistRoot() {
		return channellistRoot;
	}
}
