/*
 * Holds the allowed-tag set, a single-tag regex and a jsoup Safelist built from that set, and
 * offers two checks used by the Markdown visitor. sanitize parses a body fragment, cleans it
 * against the Safelist, and then removes any href or src value that isSafeUrl rejects. isSafeUrl
 * accepts only absolute https URLs for images, and https, http or non-empty mailto for links. The
 * safelist field is assigned in a static block placed after the methods, but static initializers
 * run in textual order before any method can be called. So allowedTags is filled before the
 * Safelist uses it, and sanitize always sees safelist set.
 */
package com.garnolio.guard;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Safelist;

/**
 * 富文本只保留白名单内的标签、属性与链接协议。
 */
abstract class PromptRichText {
    public static final Set<String> allowedTags = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "a", "b", "strong", "i", "em", "u", "s", "del", "strike", "sub", "sup",
            "p", "div", "span", "br", "hr", "h1", "h2", "h3", "h4", "h5", "h6",
            "blockquote", "ul", "ol", "li", "img", "pre", "code", "table", "thead", "tbody", "tr", "th", "td")));
    /**
     * Matches exactly one tag. Group 1 is '/' for a closing tag and group 2 is the name. Anything
     * after the name must begin with whitespace or be an optional '/', and it may not contain '<'
     * or '>'.
     */
    public static final Pattern tagPattern = Pattern.compile(
            "^<(/?)([a-zA-Z][a-zA-Z0-9]*)(?:\\s[^<>]*|\\s*/?)?>$", Pattern.DOTALL);

    public static Document sanitize(String html) {
        Cleaner cleaner = new Cleaner(safelist);
        Document source = Jsoup.parseBodyFragment(html, "");
        Document cleaned = cleaner.clean(source);
        // Pretty printing is turned off so that html() returns the markup without added line
        // breaks or indentation, because that output replaces Markdown literals directly.
        cleaned.outputSettings().prettyPrint(false);

        // 清理后再移除协议、主机或用户信息不安全的 href/src。
        for (Element anchor : cleaned.select("a[href]")) {
            if (!isSafeUrl(anchor.attr("href"), false)) anchor.removeAttr("href");
        }
        for (Element image : cleaned.select("img[src]")) {
            if (!isSafeUrl(image.attr("src"), true)) image.removeAttr("src");
        }
        return cleaned;
    }

    public static boolean isSafeUrl(String original, boolean imageSource) {
        // A null or empty value is unsafe. Any ISO control character, such as a tab or newline, is
        // also rejected before parsing.
        if (original == null || original.isEmpty()) return false;
        for (int i = 0; i < original.length(); i++) {
            if (Character.isISOControl(original.charAt(i))) return false;
        }
        try {
            URI uri = new URI(original);
            String scheme = uri.getScheme();
            if (scheme == null) return false;
            scheme = scheme.toLowerCase(Locale.ROOT);
            // A mailto URI is opaque and has no host, so it passes only when something follows the
            // colon; for example 'mailto:' fails.
            if (!imageSource && "mailto".equals(scheme)) return !uri.getSchemeSpecificPart().isEmpty();
            // Past this point, images need https, and links need https or http.
            if (!"https".equals(scheme) && (imageSource || !"http".equals(scheme))) return false;
            // 远程地址必须带主机，且不携带用户信息。
            return uri.getHost() != null && uri.getUserInfo() == null;
        } catch (Exception ignored) {
            // A URISyntaxException on malformed input, such as a value containing a space, counts
            // as unsafe.
            return false;
        }
    }

    public static final Safelist safelist;
    static {
        // 只允许基本的文档结构与内容标签；a 与 img 的地址限定协议。
        safelist = new Safelist()
                    .addTags(allowedTags.toArray(new String[0]))
                    .addAttributes("a", "href", "title")
                    .addAttributes("img", "src", "alt", "title")
                    .addAttributes("ol", "start")
                    .addProtocols("a", "href", "https", "http", "mailto")
                    .addProtocols("img", "src", "https");
    }
}
