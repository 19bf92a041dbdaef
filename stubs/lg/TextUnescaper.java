// Stand-in for an outside text helper: a thin adapter that hands on to commons-text's HTML
// unescaping.
package lg;

import org.apache.commons.text.StringEscapeUtils;

public class TextUnescaper {
    public static String unescape(String text) {
        return StringEscapeUtils.unescapeHtml4(text);
    }
}
