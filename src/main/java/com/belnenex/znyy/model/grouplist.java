/*
 * Top-level wrapper for a group list response, with an int code (0 when absent) and a
 * grouplistData payload (null when absent).
 */
package com.belnenex.znyy.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class grouplist {
		private int code;
		private grouplistData data;
		public int getCode() {
			return code;
		}
		public grouplistData getData() {
			return data;
		}
		public void setCode(int code) {
			this.code = code;
		}
		public void setData(grouplistData data) {
			this.data = data;
		}
		
}
