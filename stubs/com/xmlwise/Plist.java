package com.xmlwise;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.XMLPropertyListParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Small replacement for the xmlwise library's Plist, which can't be had here. objectFromXml
 * hands the text on to dd-plist and turns its objects into plain Java ones: arrays into
 * ArrayList, dictionaries into HashMap<String, Object>, strings into String, numbers and
 * booleans into Integer, Double and Boolean.
 */
public class Plist {

	public static Object objectFromXml(String xml) throws XmlParseException {
		try {
			// The DOCTYPE is dropped, so the parser never tries to load the DTD over the network.
			String plist = xml.replaceFirst("<!DOCTYPE[^>]*>", "");
			return toJava(XMLPropertyListParser.parse(plist.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new XmlParseException(e);
		}
	}

	private static Object toJava(NSObject object) {
		if (object instanceof NSArray) {
			ArrayList<Object> list = new ArrayList<Object>();
			for (NSObject item : ((NSArray) object).getArray()) {
				list.add(toJava(item));
			}
			return list;
		}
		if (object instanceof NSDictionary) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet()) {
				map.put(entry.getKey(), toJava(entry.getValue()));
			}
			return map;
		}
		if (object instanceof NSNumber) {
			NSNumber number = (NSNumber) object;
			if (number.isBoolean()) {
				return number.boolValue();
			}
			return number.isInteger() ? (Object) number.intValue() : (Object) number.doubleValue();
		}
		if (object instanceof NSString) {
			return ((NSString) object).getContent();
		}
		return object == null ? null : object.toJavaObject();
	}
}
