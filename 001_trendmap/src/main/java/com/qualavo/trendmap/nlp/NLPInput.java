/*
 * Mutable holder for one document sent to the NLP server: title, body, tag and an optional field,
 * plus project, document-type and option integers. NLPClient.sendMessage writes only the four
 * strings; the integers are stored and returned by the getters here.
 */
package com.qualavo.trendmap.nlp;

public class NLPInput {
 
	/**
	 * Document type codes for setDocType.
	 */
	public static int __DOC_TYPE_MSGB__ = 1 ;
	public static int __DOC_TYPE_NEWS__ = 2 ;
	public static int __DOC_TYPE_BLOG__ = 3 ;
	public static int __DOC_TYPE_TWIT__ = 4 ;
	public static int __DOC_TYPE_FCBK__ = 5 ;
	public static int __DOC_TYPE_YTUB__ = 6 ;
	
	/**
	 * Option values for setSynOpt; 1, 2 and 4 are separate bits, so they can be combined with OR.
	 */
	public static int __SYN_OPT_NOT__   = 0 ;
	public static int __SYN_OPT_REPL__  = 1 ;
	public static int __SYN_OPT_ADDR__  = 2 ;
	public static int __SYN_OPT_GRP__   = 4 ;
	
	/**
	 * Values 0 and 1 for setDgvtOpt.
	 */
	public static int __SYN_NOT_DVGT__  = 0 ;
	public static int __SYN_SET_DVGT__  = 1 ;

	/**
	 * projId is not set from this default, so a new instance has projId 0 until setProjId is
	 * called.
	 */
	public static int __PRJT_ID_DEFAULT__ = -1;

	protected int    projId ;
	protected int    docType ;
	protected int    synOpt ;
	protected int    grpOpt ;
	protected int    dgvtOpt ;

	/**
	 * May be null; only optionalField gets a null check in sendMessage.
	 */
	protected String title;
	protected String body;
	protected String tag;
	protected String optionalField;

	public void setProjId(int projId) {
		this.projId = projId ;
	}
	
	public void setDocType(int docType) {
		this.docType = docType ;
	}

	public void setSynOpt(int synOpt) {
		this.synOpt = synOpt ;
	}

	public void setGrpOpt(int grpOpt) {
		this.grpOpt = grpOpt ;
	}

	public void setDgvtOpt(int dgvtOpt) {
		this.dgvtOpt = dgvtOpt ;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setOptionalField(String optionalField) {
		this.optionalField = optionalField;
	}

	public int getProjId() {
		return this.projId;
	}

	public int getDocType() {
		return this.docType ;
	}

	public int getSynOpt() {
		return this.synOpt;
	}

	public int getGrpOpt() {
		return this.grpOpt;
	}

	public int getDgvtOpt() {
		return this.dgvtOpt;
	}

	public String getTitle() {
		return this.title;
	}

	public String getBody() {
		return this.body;
	}

	public String getTag() {
		return this.tag;
	}

	public String getOptionalField() { return this.optionalField; }
	
	@Override
	public String toString(){
		// Prints "null" for unset text fields; the integer fields are left out.
		return super.toString() + "\n" +
					"title [" + ((title==null)? "null":title) + "]\n" +
					"body  [" + ((body==null) ? "null":body)  + "]\n" +
					"tag   [" + ((tag==null)  ? "null":tag)   + "]\n" +
					"optionalField   [" + ((optionalField ==null)  ? "null":optionalField)   + "]\n" ;
	}
}
