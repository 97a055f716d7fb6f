package cn.xiaoneng.util;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * @see XML解析为Map
 */
public class XmlMapParser {

	/**
	 * 读取xml内容，解析到map中
	 * 
	 * @param xmlString
	 *            xml字符串
	 * @param inputStream
	 *            xml输入流
	 * @return Map<String,String>
	 */
	public static Map<String, String> parseToMap(String xmlString, InputStream inputStream) {
		Map<String, String> map = null;
		InputStream tmpInputStream = inputStream;
		try {
			// A non-blank xmlString takes precedence over inputStream. Bare ampersands (those that
			// start no entity or character reference) are escaped only when the text has no "&amp;"
			// yet, so already-escaped input is left as it is.
			if (xmlString != null && xmlString.trim().length() != 0) {
				if (!xmlString.contains("&amp;")) {
					xmlString = xmlString.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;");
				}
				tmpInputStream = new ByteArrayInputStream(xmlString.getBytes());
			}

			if (tmpInputStream == null)
				return map;
			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(tmpInputStream, "utf-8"); // 数据源
			int evtType = xmlParser.getEventType();
			String currentTag = null;
			while (evtType != XmlPullParser.END_DOCUMENT) {
				switch (evtType) {
				case XmlPullParser.START_DOCUMENT:
					map = new HashMap<String, String>();
					break;
				case XmlPullParser.START_TAG:
					currentTag = xmlParser.getName();
					for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
						// Attributes of every element and element text share one flat map, so a
						// repeated name keeps only the last value.
						map.put(xmlParser.getAttributeName(i), xmlParser.getAttributeValue(i));
					}
					break;
				case XmlPullParser.TEXT:
					// Text is keyed by the most recent start tag while it is open, and the escaping
					// added above is undone here. Text after a closing tag (the indentation) is
					// skipped.
					if (currentTag != null) {
						map.put(currentTag, xmlParser.getText().replace("&amp;", "&"));
					}
					break;
				case XmlPullParser.END_TAG:
					currentTag = null;
					break;
				}
				evtType = xmlParser.next();
			}
		} catch (Exception e) {
			// Any failure returns whatever map was built so far, which is null if the document
			// never started.
			Logger.log("Exception " + "pullFromXMLToMap" + " xmlString=" + xmlString);
		} finally {
			if (tmpInputStream != null) {
				try {
					tmpInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}
}
