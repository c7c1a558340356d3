package com.qualavo.trendmap.core.model.document.twitter;

public class Entities {

    /**
     * One link found in a document's text.
     */
    public static class OutLink {
        private final String url;

        public OutLink(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
