/*
 * Builds nested maps, lists and strings from a plist stream by recursive descent. parse moves the
 * pull parser onto the root value element and hands it to parseValue, which recurses into each
 * dict and array entry; XML and IO errors come out as RuntimeException.
 */
package jp.selmetia.app.Selmetia0281.Util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads an XML plist: dict becomes HashMap<String, Object>, array ArrayList<Object>, any other
 * value its text. The stream is closed once read.
 */
public class PlistParser {

	public Object parse(InputStream stream) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(stream, "UTF-8");
			// The first nextTag lands on <plist> and the second on the root value, so the
			// declaration and DOCTYPE are never parsed as values.
			parser.nextTag();
			parser.nextTag();
			Object root = parseValue(parser);
			stream.close();
			return root;
		} catch (XmlPullParserException | IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	private Object parseValue(XmlPullParser parser) throws XmlPullParserException, IOException {
		if(parser.getName().equals("dict")) {
			HashMap<String, Object> dict = new HashMap<String, Object>();
			// The loop stops at the dict's end tag. Each pass starts on <key>: nextText reads the
			// key and stops on </key>, and nextTag then moves to the value.
			while(parser.nextTag() == XmlPullParser.START_TAG) {
				String key = parser.nextText();
				parser.nextTag();
				dict.put(key, parseValue(parser));
			}
			return dict;
		}
		else if(parser.getName().equals("array")) {
			ArrayList<Object> array = new ArrayList<Object>();
			while(parser.nextTag() == XmlPullParser.START_TAG) {
				// parseValue leaves the parser on the element's end tag, so the next nextTag
				// reaches a sibling or </array>. A self-closing <array/> yields an empty list.
				array.add(parseValue(parser));
			}
			return array;
		}
		// Any other element is a leaf whose text is returned; an empty <string></string> gives "".
		return parser.nextText();
	}
}
