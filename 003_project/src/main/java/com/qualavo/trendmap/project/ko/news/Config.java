/*
 * Configures the ko.news project on the shared base settings with display priority 1001, and makes
 * commentCount the one entry in its count-name set.
 */
package com.qualavo.trendmap.project.ko.news;

public class Config extends com.qualavo.trendmap.project.projectbase.Config {
    public Config () {
        setProjectId("ko.news");
        setOverwritable(true);
        setDisplayName("뉴스");
        setDisplayDesc("뉴스");
        setDisplayPriority(1001);
        setCountNameSet(new String[]{ "commentCount" });
    }
}
