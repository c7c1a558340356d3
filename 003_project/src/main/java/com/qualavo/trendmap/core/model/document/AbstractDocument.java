/*
 * Keeps a document's shared fields and serializes them as a Hadoop Writable; subclasses supply the
 * parsing, the analysis text and the JSON form. write and readFields walk the same fields in the
 * same order: two longs, three strings, a boolean, two string lists, the counts and properties as
 * sized maps, then the two MaResults strings. readFields clears each collection before filling it,
 * so an instance reused for the next record keeps nothing from the last. equals and hashCode use
 * exactly these fields, so a write and read round trip gives an equal document.
 */
package com.qualavo.trendmap.core.model.document;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

/**
 * A crawled document as the core handles it: parsed from a record, prepared and analysed, and
 * carried between jobs as a Writable. Dates hold the digits yyyyMMddHHmmss.
 */
public abstract class AbstractDocument implements Writable {
    private long documentDate;
    private long crawlDate;
    private String mediaType = "";
    private String siteName = "";
    private String siteAbbr = "";
    private boolean apply;
    /**
     * Collections and maResults are final, and readFields refills these same objects instead of
     * replacing them.
     */
    private final List<String> vks = new ArrayList<String>();
    private final List<String> vksDlOnly = new ArrayList<String>();
    /**
     * Insertion order is kept, so counts and properties are written, and read back, in the order
     * they were added.
     */
    private final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
    private final MaResults maResults = new MaResults();

    public abstract boolean parse(Configuration conf, String string) throws Exception;

    public abstract boolean prepareForAnalysis(Configuration conf) throws IOException;

    public abstract String getTitleForAnalysis();

    public abstract String getContentForAnalysis();

    protected abstract String toJsonString();

    @Override
    public String toString() {
        return toJsonString();
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(documentDate);
        out.writeLong(crawlDate);
        Text.writeString(out, mediaType);
        Text.writeString(out, siteName);
        Text.writeString(out, siteAbbr);
        out.writeBoolean(apply);
        writeList(out, vks);
        writeList(out, vksDlOnly);
        // Each map is written as its size followed by its entries, so the reader knows how many
        // entries follow.
        out.writeInt(counts.size());
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            Text.writeString(out, count.getKey());
            out.writeInt(count.getValue());
        }
        out.writeInt(properties.size());
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            Text.writeString(out, property.getKey());
            // Values go out through toString and come back as Strings, so a non-String value put
            // through getPropertyMap returns as its string form.
            Text.writeString(out, property.getValue().toString());
        }
        Text.writeString(out, maResults.getTitle());
        Text.writeString(out, maResults.getContent());
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        documentDate = in.readLong();
        crawlDate = in.readLong();
        mediaType = Text.readString(in);
        siteName = Text.readString(in);
        siteAbbr = Text.readString(in);
        apply = in.readBoolean();
        readList(in, vks);
        readList(in, vksDlOnly);
        counts.clear();
        // A count of zero or less reads no entries.
        for (int i = in.readInt(); i > 0; i--) {
            counts.put(Text.readString(in), in.readInt());
        }
        properties.clear();
        for (int i = in.readInt(); i > 0; i--) {
            properties.put(Text.readString(in), Text.readString(in));
        }
        // maResults' title and content are set on the existing object.
        maResults.setTitle(Text.readString(in));
        maResults.setContent(Text.readString(in));
    }

    private static void writeList(DataOutput out, List<String> list) throws IOException {
        out.writeInt(list.size());
        for (String item : list) {
            Text.writeString(out, item);
        }
    }

    private static void readList(DataInput in, List<String> list) throws IOException {
        list.clear();
        for (int i = in.readInt(); i > 0; i--) {
            list.add(Text.readString(in));
        }
    }

    public long getDocumentDate() {
        return documentDate;
    }
    public void setDocumentDate(long documentDate) {
        this.documentDate = documentDate;
    }

    public long getCrawlDate() {
        return crawlDate;
    }
    public void setCrawlDate(long crawlDate) {
        this.crawlDate = crawlDate;
    }

    public String getMediaType() {
        return mediaType;
    }
    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getSiteName() {
        return siteName;
    }
    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getSiteAbbr() {
        return siteAbbr;
    }
    public void setSiteAbbr(String siteAbbr) {
        this.siteAbbr = siteAbbr;
    }

    public boolean isApply() {
        return apply;
    }
    public void setApply(boolean apply) {
        this.apply = apply;
    }

    public void addVk(String vk) {
        vks.add(vk);
    }
    public List<String> getVks() {
        return vks;
    }

    public void addVkDlOnly(String vk) {
        vksDlOnly.add(vk);
    }
    public List<String> getVksDlOnly() {
        return vksDlOnly;
    }

    public void setCount(String name, int count) {
        counts.put(name, count);
    }
    public Map<String, Integer> getCountMap() {
        return counts;
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }
    public String getProperty(String name) {
        return (String) properties.get(name);
    }
    public Map<String, Object> getPropertyMap() {
        return properties;
    }

    public MaResults getMaResults() {
        return maResults;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal documents have equal hashes; fields that
        // subclasses declare are not included.
        return Objects.hash(documentDate, crawlDate, mediaType, siteName, siteAbbr, apply, vks, vksDlOnly,
                counts, properties, maResults.getTitle(), maResults.getContent());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // getClass keeps documents of different subclasses from ever being equal.
        if (obj == null || getClass() != obj.getClass())
            return false;
        AbstractDocument other = (AbstractDocument) obj;
        return documentDate == other.documentDate && crawlDate == other.crawlDate
                && Objects.equals(mediaType, other.mediaType) && Objects.equals(siteName, other.siteName)
                && Objects.equals(siteAbbr, other.siteAbbr) && apply == other.apply
                && vks.equals(other.vks) && vksDlOnly.equals(other.vksDlOnly)
                && counts.equals(other.counts) && properties.equals(other.properties)
                && Objects.equals(maResults.getTitle(), other.maResults.getTitle())
                && Objects.equals(maResults.getContent(), other.maResults.getContent());
    }
}
