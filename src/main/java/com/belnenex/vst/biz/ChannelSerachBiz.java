package com.belnenex.vst.biz;

import com.belnenex.vst.model.LiveChannelInfo;

import java.util.ArrayList;

public class ChannelSerachBiz {
	public static ArrayList<LiveChannelInfo> searchChannels(String keyword) {
		// Always returns null, whatever the keyword, so callers must handle a null result.
		return null;
	}
}
