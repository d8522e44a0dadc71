/*
 * Sanitizes free text into a single line of printable characters that fits a length limit.
 */
package link.systemlukas.serverbridge.util;

public final class Text {
    private Text() {}

    /** Strip control characters and section signs, collapse whitespace runs, and cut to maxLength with an ellipsis. */
    public static String clean(String s, int maxLength) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(Math.min(s.length(), maxLength + 1));
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (Character.isISOControl(ch) || ch == '§' || Character.isWhitespace(ch)) {
                // Whitespace is only remembered, never appended, once text exists, so leading and
                // trailing runs vanish and inner runs become one space.
                space = b.length() > 0;
                continue;
            }
            if (space) {
                b.append(' ');
                space = false;
            }
            b.append(ch);
            if (b.length() > maxLength) break;
        }
        // For example, maxLength 5 and "hello world" stop at "hello w", giving "hell…".
        return b.length() > maxLength ? b.substring(0, maxLength - 1) + "…" : b.toString();
    }
}
