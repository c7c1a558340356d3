/*
 * Holds one project's settings in plain fields. ProjectExample creates a subclass by reflection
 * and only reads the getters, so a subclass sets its values when it is constructed. setProjectId
 * also derives the document class name, which a later setDocumentClassName can replace.
 */
package com.qualavo.trendmap.core.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of one project, as the core reads them from the project's Config.
 */
public abstract class ProjectConf {
    private String projectId;
    private boolean overwritable;
    private String displayName;
    private String displayDesc;
    private int displayPriority;
    /**
     * Starts as an empty array, so callers never get null before a set.
     */
    private String[] countNameSet = new String[0];
    private String documentClassName;
    private final Map<String, Integer> indexVersions = new HashMap<String, Integer>();

    /**
     * Also names the project's own document class, com.qualavo.trendmap.project.&lt;projectId&gt;.Document.
     */
    public void setProjectId(String projectId) {
        this.projectId = projectId;
        // Example: projectId "news" gives com.qualavo.trendmap.project.news.Document. A later call
        // overwrites any name given through setDocumentClassName, so the order of the two setters
        // matters.
        this.documentClassName = "com.qualavo.trendmap.project." + projectId + ".Document";
    }
    public String getProjectId() {
        return projectId;
    }

    public void setOverwritable(boolean overwritable) {
        this.overwritable = overwritable;
    }
    public boolean isOverwritable() {
        return overwritable;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayDesc(String displayDesc) {
        this.displayDesc = displayDesc;
    }
    public String getDisplayDesc() {
        return displayDesc;
    }

    public void setDisplayPriority(int displayPriority) {
        this.displayPriority = displayPriority;
    }
    public int getDisplayPriority() {
        return displayPriority;
    }

    public void setCountNameSet(String[] countNameSet) {
        // Keeps the caller's array itself, so later changes to that array show through the getter.
        this.countNameSet = countNameSet;
    }
    public String[] getCountNameSet() {
        return countNameSet;
    }

    public void setDocumentClassName(String documentClassName) {
        this.documentClassName = documentClassName;
    }
    public String getDocumentClassName() {
        return documentClassName;
    }

    public void setIndexVersion(String indexName, int version) {
        // Setting the same index name again replaces its version.
        indexVersions.put(indexName, version);
    }
    /**
     * Returns null for an index that has no version set.
     */
    public Integer getIndexVersion(String indexName) {
        return indexVersions.get(indexName);
    }
}
