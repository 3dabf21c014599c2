/*
 * A commonmark visitor that rewrites a parsed Markdown tree in place. HTML blocks are run through
 * PromptRichText.sanitize and replaced by the cleaned markup. Inline HTML is rebuilt one tag at a
 * time. Link and image destinations that PromptRichText.isSafeUrl rejects are set to an empty
 * string. Link and image children are still visited, so inline HTML nested inside them is cleaned
 * too.
 */
package com.garnolio.guard;

import java.util.Locale;
import java.util.regex.Matcher;

import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Image;
import org.commonmark.node.Link;
import org.jsoup.nodes.Element;

// Markdown 中的原始 HTML 与链接、图片地址按 PromptRichText 的规则清理。
class PromptRichText$1 extends AbstractVisitor {

    public PromptRichText$1() {}

    @Override
    public final void visit(HtmlBlock htmlBlock) {
        htmlBlock.setLiteral(PromptRichText.sanitize(htmlBlock.getLiteral()).body().html());
    }

    @Override
    public final void visit(Link link) {
        if (!PromptRichText.isSafeUrl(link.getDestination(), false)) {
            link.setDestination("");
        }
        visitChildren(link);
    }

    @Override
    public final void visit(HtmlInline htmlInline) {
        htmlInline.setLiteral(sanitizedTagHtml(htmlInline.getLiteral()));
    }

    @Override
    public final void visit(Image image) {
        if (!PromptRichText.isSafeUrl(image.getDestination(), true)) {
            image.setDestination("");
        }
        visitChildren(image);
    }

    private String sanitizedTagHtml(String html) {
        Matcher matcher = PromptRichText.tagPattern.matcher(html);
        // Inline HTML arrives here as a single tag. Anything that is not exactly one tag under
        // tagPattern, or that names a tag outside allowedTags, becomes empty, so unmatched raw
        // markup never passes through.
        if (!matcher.matches()) {
            return "";
        }
        String tag = matcher.group(2).toLowerCase(Locale.ROOT);
        if (!PromptRichText.allowedTags.contains(tag)) {
            return "";
        }
        // A closing tag carries no attributes, so it is rebuilt from the lowercased name alone;
        // for example '</STRONG>' becomes '</strong>'.
        if (!matcher.group(1).isEmpty()) {
            return "</" + tag + ">";
        }
        // 起始标签经清理后由解析器重新输出，不按字符串切分属性。
        Element body = PromptRichText.sanitize(html).body();
        Element element = body.selectFirst(tag);
        // This is null when the cleaned fragment holds no element of that name.
        if (element == null) {
            return "";
        }
        String opened = element.outerHtml();
        int end = opened.indexOf('>');
        return end < 0 ? "" : opened.substring(0, end + 1);
    }
}
