/*
 * Represents one pilot document from JSON input through analysis and storage. parse fills the
 * date, id, text fields, keys, counts and properties from a DocumentJsonInput. prepareForAnalysis
 * then adds an author key and marks the document applied. getTitleForAnalysis and
 * getContentForAnalysis hand text to analysis unless pre-analysed text came with the input, which
 * is tracked by the skip_ma property. write and readFields move the four string fields after the
 * superclass state.
 */
package com.qualavo.trendmap.project.projectbase;

import com.qualavo.trendmap.core.model.document.AbstractDocument;
import com.qualavo.trendmap.core.model.document.twitter.Entities;
import com.qualavo.trendmap.core.utils.ContentModifier;
import com.qualavo.trendmap.core.utils.JsonPrintUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.codehaus.jackson.map.ObjectMapper;

public class Document extends AbstractDocument {
    private static final ObjectMapper mapper = new ObjectMapper();

    // default values
    protected String documentId = "";
    protected String title = "";
    protected String content = "";
    protected String userId = "";

    @Override
    public void write(DataOutput out) throws IOException {
        super.write(out);
        // Written after the superclass state and in exactly the order readFields reads them;
        // changing the order or the count of fields breaks reading stored records.
        Text.writeString(out, documentId);
        Text.writeString(out, title);
        Text.writeString(out, content);
        Text.writeString(out, userId);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        super.readFields(in);
        documentId = Text.readString(in);
        title = Text.readString(in);
        content = Text.readString(in);
        userId = Text.readString(in);
    }

    public boolean parse(Configuration conf, String string) throws Exception {
        // Jackson maps the input onto DocumentJsonInput, so malformed JSON throws out of parse.
        DocumentJsonInput object = mapper.readValue(string, DocumentJsonInput.class);

        {
            // dates before 1971 are replaced by a day derived from the value's hash
            long dateTime = Long.parseLong(object.datetime.replaceAll("[^0-9]", ""));
            // Non-digits are stripped first, so "2015-03-04 05:06:07" becomes 20150304050607 in
            // yyyyMMddHHmmss form, and a datetime with no digits throws NumberFormatException.
            // Earlier values map to midnight on 1971-01-01 plus floorMod(hash, 365) days; for
            // example, 5 hashes to 5 and gives 19710106000000.
            if (dateTime < 19710101000000L) {
                dateTime = Long.parseLong(LocalDate.of(1971, 1, 1).plusDays(Math.floorMod(Long.valueOf(dateTime).hashCode(), 365))
                        .format(DateTimeFormatter.BASIC_ISO_DATE))*1000000L;
            }
            setDocumentDate(dateTime);
        }
        // The crawl date copies the document date, including any replacement made above.
        setCrawlDate(getDocumentDate());

        setDocumentId(object.id);

        setContent(object.content);
        // Title and userId keep their "" defaults when the input lacks them.
        if (object.title != null) {
            setTitle(object.title);
        }
        if (object.userId != null) {
            setUserId(object.userId);
        }
        // Both key lists are optional, and their entries are added in input order.
        if (object.vks != null && !object.vks.isEmpty()) {
            for (String vk : object.vks) {
                addVk(vk);
            }
        }
        if (object.vksDlOnly != null && !object.vksDlOnly.isEmpty()) {
            for (String vk : object.vksDlOnly) {
                addVkDlOnly(vk);
            }
        }
        // Extra fields split by name: a key ending in Cnt or Count, such as commentCount, becomes
        // an integer count, so "12" works but "1.5" throws. All other fields become string
        // properties.
        for (Map.Entry<String, Object> field : object.getFieldMap().entrySet()) {
            if (field.getKey().endsWith("Cnt") || field.getKey().endsWith("Count")) {
                setCount(field.getKey(), Integer.parseInt(field.getValue().toString()));
            } else {
                setProperty(field.getKey(), field.getValue().toString());
            }
        }
        // Supplying contentMa sets skip_ma, so both analysis getters return "" and the supplied
        // results are used instead; titleMa is used only together with contentMa.
        if (object.contentMa != null) {
            setSkipMa(true);    // skip ma processing..

            getMaResults().setContent(object.contentMa);
            if (object.titleMa != null) {
                getMaResults().setTitle(object.titleMa);
            }
        }
        if (object.getDictIds() != null) {
            setProperty("dictIds", JsonPrintUtils.toString(object.getDictIds()));
        }
        if (object.getEntities() != null) {
            setProperty("entities", JsonPrintUtils.toString(object.getEntities()));
        }
        // Every parsed document gets the same media type, site name and abbreviation, and the
        // abbreviation is part of the author key.
        setMediaType("pilot");

        setSiteName("pilot");
        setSiteAbbr("XX");
        return true;
    }

    public boolean prepareForAnalysis(Configuration conf) throws IOException {
        // With userId u1 after parse this adds #@AU#XX#u1; an empty author id adds no key.
        if (!getAuthorId().isEmpty()) {
            addVk("#@AU#" + getSiteAbbr() + "#" + getAuthorId());
        }

        setApply(true);
        return true;
    }

    public String getTitleForAnalysis() {
        return isSkipMa() ? "" : getTitle();
    }

    public String getContentForAnalysis() {
        if (isSkipMa()) {
            return "";
        }
        final ContentModifier modifier = new ContentModifier(content);
        try {
            List<Entities.OutLink> urlList = new ArrayList<Entities.OutLink>();
            modifier.extractUrls(urlList);
            for (Entities.OutLink url : urlList) {
                addVk("#@UR#" + url.getUrl());
            }
            modifier.replaceHtmlEntities();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        modifier.removeTrailingSemicolon();

        return modifier.toString();
    }


    protected String toJsonString() {
        return JsonPrintUtils.toString(new DocumentJsonOutput(this));
    }

    /**
     * The author is the input userId, which is "" when the input had none.
     */
    public String getAuthorId() {
        return getUserId();
    }

    public String getDocumentLookupKey() {
        return documentId;
    }


    // 아래는 혹 값을 갖고 있더라도.. Document에 return 되게 하기 보다는 알아서 setProperty 로 뭔가 저장한다거나 아래 함수를 override 해서 사용하도록.
    public String getTag() {
        return "";
    }

    public String getUrl() {
        return "";
    }

    public String getContentForDisplay() {
        return getContent();
    }

    /**
     * Returns null rather than an empty map; otherwise the result includes skip_ma, dictIds and
     * entities set during parse.
     */
    public Map<String, Object> getDynamicJsonFields() {
        return getPropertyMap().isEmpty() ? null : getPropertyMap();
    }


    // property set
    public void setSkipMa(boolean skipMa) {
        setProperty("skip_ma", Boolean.toString(skipMa));
    }
    public boolean isSkipMa() {
        // An unset property reads as false, because Boolean.parseBoolean(null) is false.
        return Boolean.parseBoolean(getProperty("skip_ma"));
    }

    public String getDocumentId() {
        return documentId;
    }
    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }

    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Combines the superclass hash with the four string fields, treating null as 0, to match
     * equals.
     */
    @Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((content == null) ? 0 : content.hashCode());
		result = prime * result + ((documentId == null) ? 0 : documentId.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + ((userId == null) ? 0 : userId.hashCode());
		return result;
	}

	/**
	 * Equal only for the same runtime class with equal superclass state, where each of the four
	 * fields is equal or both are null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		Document other = (Document) obj;
		if (content == null) {
			if (other.content != null)
				return false;
		} else if (!content.equals(other.content))
			return false;
		if (documentId == null) {
			if (other.documentId != null)
				return false;
		} else if (!documentId.equals(other.documentId))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (userId == null) {
			if (other.userId != null)
				return false;
		} else if (!userId.equals(other.userId))
			return false;
		return true;
	}

}
