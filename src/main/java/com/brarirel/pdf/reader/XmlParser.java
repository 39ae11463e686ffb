/*
 * GenerateXML and fromXML share one lazily built XStream, which LoginConst uses to store the
 * current user as an XML string.
 */
package com.brarirel.pdf.reader;

import com.thoughtworks.xstream.XStream;

public class XmlParser {
	private static XStream xstream;

	private static XStream getXStream() {
		if (xstream == null) {
			xstream = new XStream();
			// 只读回本应用自己的类型
			xstream.allowTypesByWildcard(new String[] { "com.brarirel.**" });
		}
		return xstream;
	}

	public static String GenerateXML(Object obj) {
		return getXStream().toXML(obj);
	}

	public static Object fromXML(String xml) {
		return getXStream().fromXML(xml);
	}
}
