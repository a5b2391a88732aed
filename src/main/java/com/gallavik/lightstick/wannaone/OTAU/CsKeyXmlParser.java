package com.gallavik.lightstick.wannaone.OTAU;

import android.os.Environment;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the CS key list: for each firmware build id, the keys the stick keeps across an update
 * and where each goes in the image, as
 * {@code <cskeys><build id="1"><key name=".." id=".." offset=".." length=".."/>..</build></cskeys>}.
 */
public class CsKeyXmlParser {
    public static final String CSKEY_XML_FILE = Environment.getExternalStorageDirectory().getPath() + "/OTAU/cskey_db.xml";

    private static final String TAG = "CsKeyXmlParser";

    /** The keys of the build with the given id; build id 0 takes the first (the bundled) list. */
    public List<CskeyItem> parse(InputStream in, int buildId) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);

        List<CskeyItem> list = new ArrayList<>();
        boolean inBuild = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "build".equals(parser.getName())) {
                inBuild = buildId == 0 || Integer.parseInt(parser.getAttributeValue(null, "id")) == buildId;
            } else if (event == XmlPullParser.START_TAG && "key".equals(parser.getName()) && inBuild) {
                list.add(new CskeyItem(parser.getAttributeValue(null, "name"),
                        Integer.parseInt(parser.getAttributeValue(null, "id")),
                        Integer.parseInt(parser.getAttributeValue(null, "offset")),
                        Integer.parseInt(parser.getAttributeValue(null, "length"))));
            } else if (event == XmlPullParser.END_TAG && "build".equals(parser.getName()) && inBuild) {
                break;
            }
        }
        return list;
    }
}
