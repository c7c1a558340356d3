package com.qualavo.trendmap.project.ko.twitter;

public class Config extends com.qualavo.trendmap.project.projectbase.Config {
    public Config () {
        setProjectId("ko.twitter");
        setOverwritable(true);
        setDisplayName("트위터");
        setDisplayDesc("트위터");
        setDisplayPriority(1002);
        // Must come after setProjectId, which restores the earlier class name; this resolves to
        // com.qualavo.trendmap.project.ko.twitter.Document.
        setDocumentClassName("com.qualavo.trendmap.project." + getProjectId() + ".Document");
    }
}
