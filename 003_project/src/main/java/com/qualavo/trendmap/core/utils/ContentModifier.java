package com.qualavo.trendmap.core.utils;

import com.qualavo.trendmap.core.model.document.twitter.Entities;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Cleans a document's text for analysis, one step a call.
 */
public class ContentModifier {
    private static final Pattern URL_PATTERN = Pattern.compile("https?://\\S*[^\\s;]");

    private String text;

    public ContentModifier(String text) {
        this.text = text;
    }

    /**
     * Moves every http:// or https:// URL out of the text into urlList; semicolons that end a URL
     * stay in the text.
     */
    public void extractUrls(List<Entities.OutLink> urlList) {
        Matcher matcher = URL_PATTERN.matcher(text);
        while (matcher.find()) {
            urlList.add(new Entities.OutLink(matcher.group()));
        }
        text = matcher.replaceAll("");
    }

    public void replaceHtmlEntities() {
        text = StringEscapeUtils.unescapeHtml4(text);
    }

    public void removeTrailingSemicolon() {
        text = text.replaceAll(";+$", "");
    }

    @Override
    public String toString() {
        return text;
    }
}
