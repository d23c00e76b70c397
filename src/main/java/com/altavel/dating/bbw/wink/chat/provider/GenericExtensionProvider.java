/*
 * Parses any extension element into a DefaultExtensionElement named after its start tag, keeping
 * text under the single key value. The loop stops at the end tag whose depth equals the starting
 * depth.
 */
package com.altavel.dating.bbw.wink.chat.provider;

import java.io.IOException;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GenericExtensionProvider extends ExtensionElementProvider<DefaultExtensionElement> {

    public GenericExtensionProvider() {
        super();
    }

    @Override
    public DefaultExtensionElement parse(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException {


        String name = parser.getName();
        String namespace = parser.getNamespace();
        // Never cleared, so each end tag sees the most recent text, even text from an earlier
        // child.
        String text = "";
        DefaultExtensionElement de = new DefaultExtensionElement(name, namespace);
        boolean done = false;
        while (!done) {
            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.TEXT:
                    text = parser.getText();
                    break;

                case XmlPullParser.END_TAG:
                    // Written at every end tag, nested ones included, so the last write wins; e.g.
                    // <x><a>1</a><b>2</b></x> ends with value 2.
                    de.setValue("value", text);
                    if (parser.getDepth() == initialDepth) {
                        done = true;
                    }
                    break;
            }
        }
        return de;
    }
}
