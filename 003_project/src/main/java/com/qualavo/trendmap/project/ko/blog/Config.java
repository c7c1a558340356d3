/*
 * Configures the ko.blog project on the shared base settings: overwritable, with display priority
 * 1003.
 */
package com.qualavo.trendmap.project.ko.blog;

public class Config extends com.qualavo.trendmap.project.projectbase.Config {
    public Config () {
        setProjectId("ko.blog");
        setOverwritable(true);
        setDisplayName("블로그");
        setDisplayDesc("블로그");
        setDisplayPriority(1003);
    }
}
