/*
 * Helpers for pull-parser XML reading: element text and case-insensitive attribute lookup.
 */
package com.mivorio.dev283381.app336264;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlReader {

    public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // nextText reads the text of a text-only element and throws on nested start tags.
        result = parser.nextText();
        // Makes sure the parser ends on the element's end tag, so the caller's next call starts
        // after this element.
        if (parser.getEventType() != XmlPullParser.END_TAG) {
            parser.nextTag();
        }
        return result;
    }

    public static String readAttribute(XmlPullParser parser, String attributeName) {
        String value = "";

        // A null or empty name returns the empty string without scanning.
        if (attributeName == null || "".equals(attributeName)) {
            return value;
        }

        int count = parser.getAttributeCount();

        for (int c = 0; c < count; ++c) {
            // The match ignores case, and the first matching attribute wins; with no match the
            // empty string is returned.
            if (attributeName.equalsIgnoreCase(parser.getAttributeName(c))) {
                return parser.getAttributeValue(c);
            }
        }
        return value;
    }
}
