/*
 * Copies a Document's values into public members for Jackson to write. The property order
 * annotation puts those nine first. The any-getter then writes each entry of the fields map as a
 * top-level property after them.
 */
package com.qualavo.trendmap.project.projectbase;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * A document as JSON output: its own fields, then its counts and dynamic fields.
 */
@JsonPropertyOrder({ "id", "datetime", "title", "content", "userId", "url", "tag", "vks", "vksDlOnly" })
public class DocumentJsonOutput {
    public String id;
    public long datetime;
    public String title;
    public String content;
    public String userId;
    public String url;
    public String tag;
    public List<String> vks;
    public List<String> vksDlOnly;

    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

    public DocumentJsonOutput(Document document) {
        id = document.getDocumentLookupKey();
        datetime = document.getDocumentDate();
        title = document.getTitle();
        content = document.getContentForDisplay();
        userId = document.getAuthorId();
        url = document.getUrl();
        tag = document.getTag();
        vks = document.getVks();
        vksDlOnly = document.getVksDlOnly();
        // Counts go in before dynamic fields. A dynamic field with the same name as a count
        // replaces the count's value but keeps the count's position in the map.
        fields.putAll(document.getCountMap());
        if (document.getDynamicJsonFields() != null) {
            fields.putAll(document.getDynamicJsonFields());
        }
    }

    @JsonAnyGetter
    public Map<String, Object> getFields() {
        return fields;
    }
}
