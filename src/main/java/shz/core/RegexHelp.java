/*
 * Regex replacement where each match's replacement text comes from a callback that receives the
 * live Matcher, so captured groups can decide the text.
 */
package shz.core;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 正则辅助
 */
public final class RegexHelp {
    private RegexHelp() {
    }

    /**
     * 以func的结果替换每个匹配
     */
    public static String replace(String s, String regex, Function<Matcher, String> func) {
        if (s == null) return null;
        Matcher matcher = Pattern.compile(regex).matcher(s);
        StringBuilder sb = new StringBuilder(s.length());
        while (matcher.find()) matcher.appendReplacement(sb, Matcher.quoteReplacement(func.apply(matcher)));
        matcher.appendTail(sb);
        return sb.toString();
    }
}
