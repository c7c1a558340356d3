/*
 * Extends the base analysis preparation for tweets: once the base step succeeds, a document whose
 * retweetedId property marks it as a retweet gets a key for the retweeted tweet and a generic
 * retweet key.
 */
package com.qualavo.trendmap.project.ko.twitter;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;

public class Document extends com.qualavo.trendmap.project.projectbase.Document {
    @Override
    public boolean prepareForAnalysis(Configuration conf) throws IOException {
        // If the base step reports false, this returns false at once and adds no retweet keys.
        boolean result = super.prepareForAnalysis(conf);
        if (!result) {
            return false;
        }
        // The property comes from the non-count JSON fields that parse stores; the value "-1" is
        // handled the same as a missing value.
        final String retweetedId = getProperty("retweetedId");
        // retweets get a key for the original tweet plus a generic retweet marker
        if (retweetedId != null && !"-1".equals(retweetedId)) {
            addVk("#@RT#TW#" + retweetedId);
            addVkDlOnly("#@RT#");
        }
        return true;
    }
}
