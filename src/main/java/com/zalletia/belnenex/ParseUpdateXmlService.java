/*
 * Reads the update URL and device prefix from an update XML stream once and keeps them in a
 * process-wide singleton. Only the stream passed on the first getInstance call is parsed; later
 * streams are ignored.
 */
package com.zalletia.belnenex;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * @类描述 解析软件更新地址 belnenex_update.xml
 */
public class ParseUpdateXmlService {
	/**
	 * Kept as the default when the XML has no device_prefix element.
	 */
	private String devicePrefix = "BelneNex";
	private String updateUrl;
	private static ParseUpdateXmlService instance;

	private ParseUpdateXmlService(InputStream is) {
		// 读取下载地址
		parseXml(is);
	}

	/**
	 * synchronized so two first callers cannot both construct the instance and parse.
	 */
	public synchronized static ParseUpdateXmlService getInstance(InputStream is) {
		if (instance == null) {
			instance = new ParseUpdateXmlService(is);
		}
		return instance;
	}

	/**
	 * @方法描述 解析xml地址
	 */
	private String parseXml(InputStream is) {
		String version = null;
		XmlPullParser parser;
		try {
			parser = XmlPullParserFactory.newInstance().newPullParser();
			// 为Pull解释器设置要解析的XML数据
			parser.setInput(is, "utf-8");
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {	
				try {
					String tag = parser.getName();
					switch (event) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if ("update_url".equals(tag)) {
							// nextText reads the element's text and moves past its end tag, so the
							// following parser.next continues after this element.
							updateUrl = parser.nextText();
						} else if ("device_prefix".equals(tag)) {
							devicePrefix = parser.nextText();
						}
						break;
					}
					event = parser.next();
				} catch (Exception e) {
					// Any error while walking events stops parsing, and the values read so far are
					// kept.
					e.printStackTrace();
					version = null;
					return version;
				}
			}
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		}
		return version;
	}

	public String getDevicePrefix() {
		return devicePrefix;
	}

	public String getDevicePrefix1() {
		return devicePrefix;
	}
	public String getBelneNexURL() {
		// Null when no update_url element was read.
		return updateUrl;
	}
}
