package com.qualavo.trendmap.core.model.document;

/**
 * Precomputed analysis results of a document's title and content.
 */
public class MaResults {
    private String title = "";
    private String content = "";

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }
}
