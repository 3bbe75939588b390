/*
 * Holds a fixed table of video categories, each pairing a numeric id string with a Chinese display
 * name, in declaration order.
 */
package com.belnenex.vst.config;

import com.belnenex.vst.model.VideoTypeInfo;

public class VSTConfig {
	/**
	 * The ids are not contiguous (5 and 6 are absent, then 121 to 124 with a gap), so an array
	 * index cannot stand in for an id.
	 */
	public static final VideoTypeInfo[] VIDEO_TYPES = { new VideoTypeInfo("1",
			"电影"), new VideoTypeInfo("2", "连续剧"),
			new VideoTypeInfo("3", "动漫"), new VideoTypeInfo("4", "综艺"),
			
			new VideoTypeInfo("7", "体育"),new VideoTypeInfo("8", "少儿"),new VideoTypeInfo("121", "微电影"),new VideoTypeInfo("122", "搞笑"),new VideoTypeInfo("124", "公开课"),};
}
