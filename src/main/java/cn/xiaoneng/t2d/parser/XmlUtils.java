/*
 * Reads a flat XML stream into a map from element name to its text, skipping the named top
 * element. It returns null when the stream is null or the top node name is null or empty.
 */
package cn.xiaoneng.t2d.parser;

import android.util.Xml;

import cn.xiaoneng.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlUtils {
	/**
	 * 获取xml文件的map对象
	 */
	public static Map<String, String> parseXmlToMap(InputStream inputStream, String topNodeOfXml) {
		Logger.debug("XmlParser # readXmlToMap # inputStream: " + inputStream + "; topNodeOfXml: " + topNodeOfXml);
		Map<String, String> versionMap = null;
		if (inputStream != null && topNodeOfXml != null && !"".equals(topNodeOfXml)) {
			versionMap = new HashMap<String, String>();
			/** 实例化一个XmlPullParser创建其实例 */
			XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setInput(inputStream, "UTF-8");
				// 解析事件，包括文档开始和结束，标签开始和结束，文档内容
				int event = parser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_TAG:
						// nextText expects text-only content, so a nested element raises
						// XmlPullParserException. Repeated element names keep the last value.
						if (!topNodeOfXml.equals(parser.getName())) {
							String key = parser.getName();
							String value = parser.nextText().toString();
							versionMap.put(key, value);
						}
						break;
					}
					event = parser.next();
				}
		
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Once the inputs pass the checks, the stream is closed on every path, so callers
				// cannot reuse it.
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return versionMap;
	}
}
