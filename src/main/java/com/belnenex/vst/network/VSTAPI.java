/*
 * Holds per-request state (parameters, payload, response text, error code, retry count) with its
 * own Jackson mapper that ignores unknown JSON properties. Static JSON helpers share one lazily
 * created default mapper, and each catches every exception, prints its stack trace and returns
 * null, or does nothing when writing.
 */
package com.belnenex.vst.network;

import java.io.File;
import java.util.HashMap;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class VSTAPI {

	public final static int TYPE_1 = 1;
	public final static int TYPE_2 = 2;
	public final static int TYPE_3 = 3;
	public final static int TYPE_4 = 4;
	public final static int TYPE_5 = 5;
	public final static int TYPE_6 = 6;
	public final static int TYPE_7 = 7;
	public final static int TYPE_8 = 8;

	public Object payload;// 负载
	public ObjectMapper jsonMapper = new ObjectMapper();// 数据转换器
	public HashMap<String, Object> params = new HashMap<String, Object>();// 请求参数
	public String content = "";// 响应数据
	public int errorCode = 0;//错误码
	public int retryCount = 0;//重试次数

	public VSTAPI() {
		jsonMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/**
	 * Created on first use by any static helper; unlike jsonMapper it keeps Jackson's default of
	 * failing on unknown properties, so the static readers give null for JSON with extra fields.
	 */
	private static ObjectMapper mapper;

	/**
	 * 从JSON文件读取对象
	 */
	public static <T> Object readJsonFile(File file, Class<T> clazz) {
		if (mapper == null) {
			mapper = new ObjectMapper();
		}
		// A missing file gives null without reading.
		if (file.exists()) {
			try {
				return mapper.readValue(file, clazz);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 从JSON字符串读取对象
	 */
	public static <T> T readJson(String json, Class<T> clazz) {
		if (mapper == null) {
			mapper = new ObjectMapper();
		}
		try {
			return mapper.readValue(json, clazz);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String toJson(Object obj) {
		if (mapper == null) {
			mapper = new ObjectMapper();
		}
		try {
			return mapper.writeValueAsString(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void writeJsonFile(File file, Object obj){
		if (mapper == null) {
			mapper = new ObjectMapper();
		}
	
		// Only an existing file is written; an absent file is not created.
		if(file.exists()){
			try {
				mapper.writeValue(file, obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
