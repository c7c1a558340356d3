/*
 * Supplies the defaults that project configs extend: placeholder id and names, display priority
 * -9999, and index version 2 for "document" and "k-ks". Subclass constructors override these, and
 * setProjectId is overridden so the document class name survives an id change.
 */
package com.qualavo.trendmap.project.projectbase;

import com.qualavo.trendmap.core.model.ProjectConf;

public abstract class Config extends ProjectConf {
    public Config () {
        super.setProjectId("projectbase");
        super.setDisplayName("파일럿 베이스");
        super.setDisplayDesc("파일럿 베이스.. 모든 파일럿은 이걸 기초로 해서 만든다");
        super.setDisplayPriority(-9999);
        super.setIndexVersion("document", 2);
        super.setIndexVersion("k-ks", 2);
    }

    /**
     * Keeps the document class name unchanged when the project id is changed.
     *
     * @param projectId
     */
    @Override
    public void setProjectId(String projectId) {
        // Read before the base setter runs so it can be written back afterwards; a class name
        // derived from the new id must therefore be set after setProjectId.
        final String docClassName = getDocumentClassName();
        super.setProjectId(projectId);
        setDocumentClassName(docClassName);
    }
}
