package com.belnenex.vst.model;

/**
 * One live channel as the downloaded channel database holds it.
 */
public class LiveChannelInfo {
	/**
	 * Public fields with no checks: ints stay 0 and references stay null until they are set.
	 */
	public int bid;
	public int channelId;
	public int epgid;
	public int status;
	public String vid;
	public String area;
	public String cat;
	public String code;
	public String qxd;
	public String title;
	public String[] urlList;
}
