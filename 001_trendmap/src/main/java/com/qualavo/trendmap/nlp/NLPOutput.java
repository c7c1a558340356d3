/*
 * Reply of one NLP request: result code, opcode, document id and three char buffers, filled
 * through the setters by NLPClient.recvMessage. The CharBuffer getters return duplicates, which
 * have their own position and limit but share characters with the stored buffer. The String
 * getters return the characters from the current position to the limit.
 */
package com.qualavo.trendmap.nlp;

import java.nio.CharBuffer;

public class NLPOutput {

	protected int    result = 0;
	protected int    opCode = 0;
	protected String docId = null;

	protected CharBuffer title = null;
	protected CharBuffer body = null;
	protected CharBuffer tag   = null;

	public void setResult(int result) { this.result = result; }
	public void setOpCode(int opCode) { this.opCode = opCode; }
	public void setDocId(String docId) { this.docId = docId; }

	public void setTitle(CharBuffer title) {
		this.title = title;
	}

	public void setBody(CharBuffer body) {
		this.body = body;
	}

	public void setTag(CharBuffer tag) {
		this.tag = tag;
	}
	// READ-ONLY
	public int getResult() {  return result; }
	public int getOpCode() {  return opCode; }
	public String getDocId() { return docId; }

	public CharBuffer getTitle() {
		// Throws NullPointerException if the field was never set; the same holds for the other
		// buffer and string getters.
		return title.duplicate();
	}

	public CharBuffer getBody() {
		return body.duplicate();
	}

	public CharBuffer getTag() {
		return tag.duplicate();
	}

	public String getTitleString() {
		return title.toString();
	}

	public String getBodyString() {
		return body.toString();
	}

	public String getTagString() {
		return tag.toString();
	}

	public NLPOutput() { }
	
	/**
	 * Shares the same buffer objects instead of copying their contents; a null argument leaves
	 * every field at its default.
	 */
	public NLPOutput(NLPOutput out) { 
		if (out == null) return ;
		this.result = out.result ;
		this.opCode = out.opCode ;
		this.docId  = out.docId ;
		this.title = out.title ;
		this.body  = out.body  ;
		this.tag   = out.tag   ;
	}
	
	@Override
	public String toString() { 
		// Concatenating a CharBuffer prints its remaining characters.
		return super.toString() + "\n" +
				"result[" + result + "]\n" +
				"opCode[" + opCode + "]\n" +
				"docId [" + ((docId==null) ? "null":docId) + "]\n" +
				"title [" + ((title==null) ? "null":title) + "]\n" +
				"body  [" + ((body==null)  ? "null":body)  + "]\n" +
				"tag   [" + ((tag==null)   ? "null":tag)   + "]\n" ;                
	}
}
