package com.belnenex.znyy.network;

import net.tsz.afinal.http.AjaxParams;

/**
 * The request parameters that a ZNYYNetworkAsyncTask hands to its biz class.
 */
public class ZNYYAPI {

	/**
	 * Null when the no-argument constructor was used.
	 */
	public AjaxParams params;// 请求参数

	public ZNYYAPI() {
	}

	public ZNYYAPI(AjaxParams params) {
		this.params = params;
	}
}
