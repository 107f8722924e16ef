package org.json;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/*
 * Stand-in for org.json's XML converter (org.json.XML), which Android's own org.json lacks; the served
 * org.json:json jar would clash with Android's org.json classes. Not that library's code.
 * Turns an XML text into a JSONObject: each element becomes a key holding its text, or an object of
 * its child elements; an element that repeats becomes an array.
 */
public class XML {

    public static JSONObject toJSONObject(String string) throws JSONException {
        if (string == null) {
            throw new JSONException("No XML text");
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(string));
            JSONObject root = new JSONObject();
            readChildren(parser, root);
            return root;
        } catch (XmlPullParserException | IOException e) {
            throw new JSONException(e.getMessage());
        }
    }

    /** Reads elements into the object until the end of the enclosing element; returns the text met. */
    private static String readChildren(XmlPullParser parser, JSONObject into)
            throws XmlPullParserException, IOException, JSONException {
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT && event != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                JSONObject child = new JSONObject();
                String childText = readChildren(parser, child).trim();
                into.accumulate(name, child.length() == 0 ? childText : child);
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        return text.toString();
    }
}
