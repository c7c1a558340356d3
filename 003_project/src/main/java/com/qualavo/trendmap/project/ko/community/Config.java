/*
 * Configures the ko.community project on the shared base settings: overwritable, display priority
 * 1004, with the same display name and description.
 */
package com.qualavo.trendmap.project.ko.community;

public class Config extends com.qualavo.trendmap.project.projectbase.Config {
    public Config () {
        setProjectId("ko.community");
        setOverwritable(true);
        setDisplayName("커뮤니티");
        setDisplayDesc("커뮤니티");
        setDisplayPriority(1004);
    }
}
