package inprogress.foobot.helpers;

import android.text.SpannableString;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains static methods for treating string data.
 */
public class TextUtils {

    /**
     * Replaces <tag></tag> in str with style styleTag handles. Returned SpanableString has str data *but* no <tag> tags -
     * they are removed and instead for each there is a style applied. For example with '<b>This is text</b>' input,
     * 'This is text' is returned as bold text.
     * @param string String with html-like tags. Warning: No input verification performed.
     * @param styleTagFilter Tag data.
     * @return Formatted string
     */
    public static SpannableString treatTags(String string, StyleTagFilter styleTagFilter) {
        string = string.toString();
        int startPos = 0;
        int endPos = 0;
        String tag = styleTagFilter.getTag();
        String openTag = "<" + tag + ">";
        String closeTag = "</" + tag + ">";
        List<Pair<Integer, Integer>> indices = new ArrayList<>();
        // Each pass strips one open/close pair from the front; the loop ends once either tag is no
        // longer found.
        while (startPos != -1 && endPos != - 1) {
            startPos = string.indexOf(openTag);
            if (startPos != -1) {
                endPos = string.indexOf(closeTag);
                 if (endPos != -1) {

                    // Removing the open tag shifts everything after it left, so the close tag
                    // index must be reduced by the open tag length before the second cut.
                    string = string.substring(0, startPos) + string.substring(startPos + openTag.length());
                    endPos -= openTag.length();
                    string = string.substring(0, endPos) + string.substring(endPos + closeTag.length());
                    // Indices refer to the final stripped text only if pairs do not nest; a later
                    // pair before an earlier range would shift ranges already recorded.
                    indices.add(new Pair<>(startPos, endPos));
                }
            }

        }

        // Styles are applied only after all tags are gone, so the start and end positions index
        // the text the span covers.
        SpannableString str = new SpannableString(string);
        for (Pair<Integer, Integer> pos : indices) {
            styleTagFilter.applyTagStyle(str, pos.first, pos.second);

        }


        return str;
    }

    /**
        * Replaces tags <tag></tag> in text with in-message styles. For example if text == "<b>Text</b>" then
        * Text is displayed as bold.
        */
       public static abstract class StyleTagFilter {
           private String tag;
           public StyleTagFilter(String tag) {
               this.tag = tag;
           }

           public String getTag() { return tag; }

           public abstract void applyTagStyle(SpannableString str, int startPos, int stopPos);
       }
}
