/*
 * Holds one parsed JSON record. Jackson fills the public members by matching key names, and every
 * other key goes through setField into the field map, which keeps keys in the order they arrived.
 */
package com.qualavo.trendmap.project.projectbase;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnySetter;

/**
 * One JSON crawl record. Fields that have no member of their own land in the field map.
 */
public class DocumentJsonInput {
    public String id;
    public String datetime;
    public String title;
    public String content;
    public String userId;
    public List<String> vks;
    public List<String> vksDlOnly;
    public String contentMa;
    public String titleMa;
    /**
     * Typed as Object so an array, object or scalar binds as whatever Jackson builds for it.
     */
    public Object dictIds;
    public Object entities;

    private final Map<String, Object> fieldMap = new LinkedHashMap<String, Object>();

    public Object getDictIds() {
        return dictIds;
    }

    public Object getEntities() {
        return entities;
    }

    public Map<String, Object> getFieldMap() {
        return fieldMap;
    }

    @JsonAnySetter
    public void setField(String name, Object value) {
        fieldMap.put(name, value);
    }
}
