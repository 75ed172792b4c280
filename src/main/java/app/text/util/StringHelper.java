/*
 * Static helpers that build strings by concatenation or StringBuilder appends, one of which also
 * writes the result to the debug log; none keeps state, but two of them change the builder the
 * caller passes in.
 */
package app.text.util;

import android.util.Log;

import androidx.fragment.app.Fragment;

import org.xmlpull.v1.XmlPullParser;

public class StringHelper {

    /**
     * Concatenation turns the fragment into text through String.valueOf, so its toString is used,
     * and a null fragment or null string becomes the word null.
     */
    public static String concatWithFragment(String prefix, Fragment fragment, String suffix) {
        return prefix + fragment + suffix;
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String appendPositionDescription(
            XmlPullParser parser, StringBuilder str, String text) {
        // The parser's position description goes after whatever str already holds, and text goes
        // after that; str keeps both appends, and the return value is its whole content.
        str.append(parser.getPositionDescription());
        str.append(text);

        return str.toString();
    }

    public static StringBuilder newStringBuilder(String text) {
        return new StringBuilder().append(text);
    }

    /**
     * Appends the fragment's text to the caller's builder, leaving it changed, then logs the full
     * builder contents under tag at debug level.
     */
    public static void logFragment(StringBuilder builder, Fragment fragment, String tag) {
        builder.append(fragment);
        Log.d(tag, builder.toString());
    }
}
