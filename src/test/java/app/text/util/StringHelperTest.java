/*
 * Checks the text helpers under Robolectric: plain joining, joining around a Fragment, where a
 * null Fragment comes out as the text "null", appending a pull parser's position, and logging a
 * built message. The position and log helpers write into the StringBuilder the caller passes, so
 * the test checks both the returned text and that builder.
 */
package app.text.util;

import static org.junit.Assert.assertEquals;

import android.util.Log;
import android.util.Xml;

import androidx.fragment.app.Fragment;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.xmlpull.v1.XmlPullParser;

/** Job 11: the text helpers. */
@RunWith(RobolectricTestRunner.class)
public class StringHelperTest {
    @Test
    public void helpersJoinTextAndChangeTheCallersBuilder() throws Exception {
        Fragment fragment = new Fragment();
        assertEquals("ab", StringHelper.concat("a", "b"));
        assertEquals("[" + fragment + "]", StringHelper.concatWithFragment("[", fragment, "]"));
        assertEquals("[null]", StringHelper.concatWithFragment("[", null, "]"));

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<a/>"));
        // Moves the parser onto its first tag so that its position description reflects input
        // already read.
        parser.next();
        StringBuilder position = StringHelper.newStringBuilder("at ");
        String all = StringHelper.appendPositionDescription(parser, position, "!");
        assertEquals("at " + parser.getPositionDescription() + "!", all);
        assertEquals(all, position.toString());

        StringBuilder message = StringHelper.newStringBuilder("shown: ");
        StringHelper.logFragment(message, fragment, "Screens");
        assertEquals("shown: " + fragment, message.toString());
        // ShadowLog keeps the app's log calls by tag, so the test expects exactly one debug entry
        // carrying the builder's final text.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Screens");
        assertEquals(1, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals("shown: " + fragment, logs.get(0).msg);
    }
}
