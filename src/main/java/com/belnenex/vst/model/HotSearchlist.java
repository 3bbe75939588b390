/*
 * Top-level wrapper for a hot-search response, holding a numeric status code beside a searchData
 * payload with the result list.
 */
package com.belnenex.vst.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HotSearchlist {
    public int code;
    /**
     * Null when the response has no data key.
     */
    public searchData data;

    public int getCode() {
        return code;
    }

    public searchData getData() {
        return data;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(searchData data) {
        this.data = data;
    }

}
