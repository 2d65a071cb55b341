/*
 * Turns emoji characters in message text into HTML img tags, one tag per recognised character. A
 * single method rewrites the string through a fixed chain of replaceAll calls, each swapping one
 * emoji for a tag whose src is a bare hex name. Text not in the table, including any markup
 * already present, passes through unchanged. The src values carry no path or extension, so
 * whatever displays the result must resolve them. DialogUtils applies it to a dialog body flagged
 * as emoji.
 */
package by.eltafen.android.vktalk.utils;

public class EmojiUtils {
    private static final String x = "x";



    /**
     * body must not be null, because the first replaceAll dereferences it. Strings are immutable,
     * so the caller's text is not changed; each step builds a new string, and the last one is
     * returned.
     */
    public static String convert(String body) {
        // The src name is the lowercase hex of the pattern's UTF-16 code units written together,
        // so the pair D83D DE0A becomes "d83dde0a". The pattern is the whole surrogate pair, so a
        // lone high or low surrogate is never touched.
        String result = body.replaceAll("\uD83D\uDE0A", "<img src=\"d83dde0a\"/>");
        // The first argument is a regular expression. None of these literals contains a
        // metacharacter, so each matches only itself; an added entry with characters such as '*'
        // or '?' would be read as regex syntax.
        result = result.replaceAll("\uD83D\uDE03", "<img src=\"d83dde03\"/>");
        // Replacement strings contain no '$' or backslash, so replaceAll inserts them verbatim and
        // reads no group references.
        result = result.replaceAll("\uD83D\uDE09", "<img src=\"d83dde09\"/>");
        result = result.replaceAll("\uD83D\uDE06", "<img src=\"d83dde06\"/>");
        result = result.replaceAll("\uD83D\uDE1C", "<img src=\"d83dde1c\"/>");
        result = result.replaceAll("\uD83D\uDE0B", "<img src=\"d83dde0b\"/>");
        result = result.replaceAll("\uD83D\uDE0D", "<img src=\"d83dde0d\"/>");
        result = result.replaceAll("\uD83D\uDE0E", "<img src=\"d83dde0e\"/>");
        result = result.replaceAll("\uD83D\uDE12", "<img src=\"d83dde12\"/>");
        result = result.replaceAll("\uD83D\uDE0F", "<img src=\"d83dde0f\"/>");
        result = result.replaceAll("\uD83D\uDE14", "<img src=\"d83dde14\"/>");
        result = result.replaceAll("\uD83D\uDE22", "<img src=\"d83dde22\"/>");
        result = result.replaceAll("\uD83D\uDE2D", "<img src=\"d83dde2d\"/>");
        result = result.replaceAll("\uD83D\uDE29", "<img src=\"d83dde29\"/>");
        result = result.replaceAll("\uD83D\uDE28", "<img src=\"d83dde28\"/>");
        result = result.replaceAll("\uD83D\uDE10", "<img src=\"d83dde10\"/>");
        result = result.replaceAll("\uD83D\uDE0C", "<img src=\"d83dde0c\"/>");
        result = result.replaceAll("\uD83D\uDE20", "<img src=\"d83dde20\"/>");
        result = result.replaceAll("\uD83D\uDE21", "<img src=\"d83dde21\"/>");
        result = result.replaceAll("\uD83D\uDE07", "<img src=\"d83dde07\"/>");
        result = result.replaceAll("\uD83D\uDE30", "<img src=\"d83dde30\"/>");
        result = result.replaceAll("\uD83D\uDE32", "<img src=\"d83dde32\"/>");
        result = result.replaceAll("\uD83D\uDE33", "<img src=\"d83dde33\"/>");
        result = result.replaceAll("\uD83D\uDE37", "<img src=\"d83dde37\"/>");
        result = result.replaceAll("\uD83D\uDE1A", "<img src=\"d83dde1a\"/>");
        result = result.replaceAll("\uD83D\uDE08", "<img src=\"d83dde08\"/>");
        // A character inside the Basic Multilingual Plane is a single code unit, so its pattern is
        // one char and its name is four hex digits, as in "2764".
        result = result.replaceAll("\u2764", "<img src=\"2764\"/>");
        // Order among entries does not matter. Every two-unit pattern starts with a high
        // surrogate, so none can match across two adjacent emoji or inside another pattern. The
        // inserted tags are plain ASCII, so no later pattern matches text that an earlier one
        // produced.
        result = result.replaceAll("\uD83D\uDC4D", "<img src=\"d83ddc4d\"/>");
        result = result.replaceAll("\uD83D\uDC4E", "<img src=\"d83ddc4e\"/>");
        // Only the base character is matched, so a variation selector such as U+FE0F that follows
        // a listed character stays in the text right after its tag.
        result = result.replaceAll("\u261D", "<img src=\"261d\"/>");
        result = result.replaceAll("\u270C", "<img src=\"270c\"/>");
        result = result.replaceAll("\uD83D\uDC4C", "<img src=\"d83ddc4c\"/>");
        result = result.replaceAll("\u26BD", "<img src=\"26bd\"/>");
        result = result.replaceAll("\u26C5", "<img src=\"26c5\"/>");
        // Pairs led by D83C instead of D83D produce names beginning with "d83c"; the lead unit is
        // part of both the pattern and the name.
        result = result.replaceAll("\uD83C\uDF1F", "<img src=\"d83cdf1f\"/>");
        result = result.replaceAll("\uD83C\uDF4C", "<img src=\"d83cdf4c\"/>");
        result = result.replaceAll("\uD83C\uDF7A", "<img src=\"d83cdf7a\"/>");
        result = result.replaceAll("\uD83C\uDF7B", "<img src=\"d83cdf7b\"/>");
        result = result.replaceAll("\uD83C\uDF39", "<img src=\"d83cdf39\"/>");
        result = result.replaceAll("\uD83C\uDF45", "<img src=\"d83cdf45\"/>");
        result = result.replaceAll("\uD83C\uDF52", "<img src=\"d83cdf52\"/>");
        result = result.replaceAll("\uD83C\uDF81", "<img src=\"d83cdf81\"/>");
        result = result.replaceAll("\uD83C\uDF82", "<img src=\"d83cdf82\"/>");
        result = result.replaceAll("\uD83C\uDF84", "<img src=\"d83cdf84\"/>");
        result = result.replaceAll("\uD83C\uDFC1", "<img src=\"d83cdfc1\"/>");
        result = result.replaceAll("\uD83C\uDFC6", "<img src=\"d83cdfc6\"/>");
        // Each call compiles its pattern and scans the whole current string, so the method makes
        // 144 passes. Time grows with body length times table size, even when the body holds no
        // emoji.
        result = result.replaceAll("\uD83D\uDC0E", "<img src=\"d83ddc0e\"/>");
        result = result.replaceAll("\uD83D\uDC0F", "<img src=\"d83ddc0f\"/>");
        result = result.replaceAll("\uD83D\uDC1C", "<img src=\"d83ddc1c\"/>");
        result = result.replaceAll("\uD83D\uDC2B", "<img src=\"d83ddc2b\"/>");
        result = result.replaceAll("\uD83D\uDC2E", "<img src=\"d83ddc2e\"/>");
        result = result.replaceAll("\uD83D\uDC03", "<img src=\"d83ddc03\"/>");
        result = result.replaceAll("\uD83D\uDC3B", "<img src=\"d83ddc3b\"/>");
        result = result.replaceAll("\uD83D\uDC3C", "<img src=\"d83ddc3c\"/>");
        result = result.replaceAll("\uD83D\uDC05", "<img src=\"d83ddc05\"/>");
        result = result.replaceAll("\uD83D\uDC13", "<img src=\"d83ddc13\"/>");
        result = result.replaceAll("\uD83D\uDC18", "<img src=\"d83ddc18\"/>");
        result = result.replaceAll("\uD83D\uDC94", "<img src=\"d83ddc94\"/>");
        result = result.replaceAll("\uD83D\uDCAD", "<img src=\"d83ddcad\"/>");
        result = result.replaceAll("\uD83D\uDC36", "<img src=\"d83ddc36\"/>");
        result = result.replaceAll("\uD83D\uDC31", "<img src=\"d83ddc31\"/>");
        result = result.replaceAll("\uD83D\uDC37", "<img src=\"d83ddc37\"/>");
        result = result.replaceAll("\uD83D\uDC11", "<img src=\"d83ddc11\"/>");
        result = result.replaceAll("\u23F3", "<img src=\"23f3\"/>");
        result = result.replaceAll("\u26BE", "<img src=\"26be\"/>");
        result = result.replaceAll("\u26C4", "<img src=\"26c4\"/>");
        result = result.replaceAll("\u2600", "<img src=\"2600\"/>");
        result = result.replaceAll("\uD83C\uDF3A", "<img src=\"d83cdf3a\"/>");
        result = result.replaceAll("\uD83C\uDF3B", "<img src=\"d83cdf3b\"/>");
        result = result.replaceAll("\uD83C\uDF3C", "<img src=\"d83cdf3c\"/>");
        result = result.replaceAll("\uD83C\uDF3D", "<img src=\"d83cdf3d\"/>");
        result = result.replaceAll("\uD83C\uDF4A", "<img src=\"d83cdf4a\"/>");
        result = result.replaceAll("\uD83C\uDF4B", "<img src=\"d83cdf4b\"/>");
        result = result.replaceAll("\uD83C\uDF4D", "<img src=\"d83cdf4d\"/>");
        result = result.replaceAll("\uD83C\uDF4E", "<img src=\"d83cdf4e\"/>");
        result = result.replaceAll("\uD83C\uDF4F", "<img src=\"d83cdf4f\"/>");
        result = result.replaceAll("\uD83C\uDF6D", "<img src=\"d83cdf6d\"/>");
        result = result.replaceAll("\uD83C\uDF37", "<img src=\"d83cdf37\"/>");
        result = result.replaceAll("\uD83C\uDF38", "<img src=\"d83cdf38\"/>");
        result = result.replaceAll("\uD83C\uDF46", "<img src=\"d83cdf46\"/>");
        result = result.replaceAll("\uD83C\uDF49", "<img src=\"d83cdf49\"/>");
        result = result.replaceAll("\uD83C\uDF50", "<img src=\"d83cdf50\"/>");
        result = result.replaceAll("\uD83C\uDF51", "<img src=\"d83cdf51\"/>");
        result = result.replaceAll("\uD83C\uDF53", "<img src=\"d83cdf53\"/>");
        result = result.replaceAll("\uD83C\uDF54", "<img src=\"d83cdf54\"/>");
        result = result.replaceAll("\uD83C\uDF55", "<img src=\"d83cdf55\"/>");
        result = result.replaceAll("\uD83C\uDF56", "<img src=\"d83cdf56\"/>");
        result = result.replaceAll("\uD83C\uDF57", "<img src=\"d83cdf57\"/>");
        result = result.replaceAll("\uD83C\uDF69", "<img src=\"d83cdf69\"/>");
        result = result.replaceAll("\uD83C\uDF83", "<img src=\"d83cdf83\"/>");
        result = result.replaceAll("\uD83C\uDFAA", "<img src=\"d83cdfaa\"/>");
        result = result.replaceAll("\uD83C\uDFB1", "<img src=\"d83cdfb1\"/>");
        result = result.replaceAll("\uD83C\uDFB2", "<img src=\"d83cdfb2\"/>");
        result = result.replaceAll("\uD83C\uDFB7", "<img src=\"d83cdfb7\"/>");
        result = result.replaceAll("\uD83C\uDFB8", "<img src=\"d83cdfb8\"/>");
        result = result.replaceAll("\uD83C\uDFBE", "<img src=\"d83cdfbe\"/>");
        result = result.replaceAll("\uD83C\uDFC0", "<img src=\"d83cdfc0\"/>");
        result = result.replaceAll("\uD83C\uDFE6", "<img src=\"d83cdfe6\"/>");
        // Every occurrence is replaced, not just the first, so a run of three identical emoji
        // yields three identical tags.
        result = result.replaceAll("\uD83D\uDC00", "<img src=\"d83ddc00\"/>");
        result = result.replaceAll("\uD83D\uDC0C", "<img src=\"d83ddc0c\"/>");
        result = result.replaceAll("\uD83D\uDC1B", "<img src=\"d83ddc1b\"/>");
        result = result.replaceAll("\uD83D\uDC1D", "<img src=\"d83ddc1d\"/>");
        result = result.replaceAll("\uD83D\uDC1F", "<img src=\"d83ddc1f\"/>");
        result = result.replaceAll("\uD83D\uDC2A", "<img src=\"d83ddc2a\"/>");
        result = result.replaceAll("\uD83D\uDC2C", "<img src=\"d83ddc2c\"/>");
        result = result.replaceAll("\uD83D\uDC2D", "<img src=\"d83ddc2d\"/>");
        result = result.replaceAll("\uD83D\uDC3A", "<img src=\"d83ddc3a\"/>");
        result = result.replaceAll("\uD83D\uDC3D", "<img src=\"d83ddc3d\"/>");
        result = result.replaceAll("\uD83D\uDC2F", "<img src=\"d83ddc2f\"/>");
        result = result.replaceAll("\uD83D\uDC5C", "<img src=\"d83ddc5c\"/>");
        result = result.replaceAll("\uD83D\uDC7B", "<img src=\"d83ddc7b\"/>");
        result = result.replaceAll("\uD83D\uDC14", "<img src=\"d83ddc14\"/>");
        result = result.replaceAll("\uD83D\uDC23", "<img src=\"d83ddc23\"/>");
        result = result.replaceAll("\uD83D\uDC24", "<img src=\"d83ddc24\"/>");
        result = result.replaceAll("\uD83D\uDC40", "<img src=\"d83ddc40\"/>");
        result = result.replaceAll("\uD83D\uDC42", "<img src=\"d83ddc42\"/>");
        result = result.replaceAll("\uD83D\uDC43", "<img src=\"d83ddc43\"/>");
        result = result.replaceAll("\uD83D\uDC46", "<img src=\"d83ddc46\"/>");
        result = result.replaceAll("\uD83D\uDC47", "<img src=\"d83ddc47\"/>");
        result = result.replaceAll("\uD83D\uDC48", "<img src=\"d83ddc48\"/>");
        result = result.replaceAll("\uD83D\uDC51", "<img src=\"d83ddc51\"/>");
        result = result.replaceAll("\uD83D\uDC60", "<img src=\"d83ddc60\"/>");
        result = result.replaceAll("\uD83D\uDCA1", "<img src=\"d83ddca1\"/>");
        result = result.replaceAll("\uD83D\uDCA3", "<img src=\"d83ddca3\"/>");
        result = result.replaceAll("\uD83D\uDCAA", "<img src=\"d83ddcaa\"/>");
        result = result.replaceAll("\uD83D\uDCAC", "<img src=\"d83ddcac\"/>");
        result = result.replaceAll("\uD83D\uDD14", "<img src=\"d83ddd14\"/>");
        result = result.replaceAll("\uD83D\uDD25", "<img src=\"d83ddd25\"/>");
        // Entries need not be grouped or sorted. A new one can go anywhere in the chain, as long
        // as its pattern and name follow the code-unit rule.
        result = result.replaceAll("\uD83D\uDE1D", "<img src=\"d83dde1d\"/>");
        result = result.replaceAll("\uD83D\uDE1F", "<img src=\"d83dde1f\"/>");
        result = result.replaceAll("\uD83D\uDE02", "<img src=\"d83dde02\"/>");
        result = result.replaceAll("\uD83D\uDE2A", "<img src=\"d83dde2a\"/>");
        result = result.replaceAll("\uD83D\uDE2B", "<img src=\"d83dde2b\"/>");
        result = result.replaceAll("\uD83D\uDE2C", "<img src=\"d83dde2c\"/>");
        result = result.replaceAll("\uD83D\uDE2F", "<img src=\"d83dde2f\"/>");
        result = result.replaceAll("\uD83D\uDE04", "<img src=\"d83dde04\"/>");
        result = result.replaceAll("\uD83D\uDE15", "<img src=\"d83dde15\"/>");
        result = result.replaceAll("\uD83D\uDE18", "<img src=\"d83dde18\"/>");
        result = result.replaceAll("\uD83D\uDE26", "<img src=\"d83dde26\"/>");
        result = result.replaceAll("\uD83D\uDE34", "<img src=\"d83dde34\"/>");
        result = result.replaceAll("\uD83D\uDE35", "<img src=\"d83dde35\"/>");
        result = result.replaceAll("\uD83D\uDE36", "<img src=\"d83dde36\"/>");
        // An emoji absent from this chain stays in the result as its raw UTF-16 characters, next
        // to converted ones.
        result = result.replaceAll("\uD83D\uDC7D", "<img src=\"d83ddc7d\"/>");
        result = result.replaceAll("\uD83D\uDC7F", "<img src=\"d83ddc7f\"/>");

        // If nothing matched, the returned string equals the input.
        return result;
    }
}
