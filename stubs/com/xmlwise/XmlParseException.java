package com.xmlwise;

/**
 * Part of a small replacement for the xmlwise library, which can't be had here: thrown by
 * Plist.objectFromXml for a text that is not a property list.
 */
public class XmlParseException extends Exception {
	public XmlParseException(Throwable cause) {
		super(cause);
	}
}
