/*
 * Checked exception carrying an integer type code beside its message or cause; the codes are
 * distinct bits, so addType can combine them and the is*Error methods each test one bit.
 */
package com.qualavo.trendmap.nlp;

public class NLPException extends Exception {

	private static final long serialVersionUID = 5918601304225382507L;

	public static final int E_CONFIG = 1;
	public static final int E_SOCKET = 2;
	public static final int E_SERVER = 4;
	public static final int E_DATA   = 8;
	
	private int type = 0;
	
	public NLPException(String message, int type) {
		super(message);
		setType(type);
	}
	
	public NLPException(Throwable cause, int type) {
		super(cause);
		setType(type);
	}
	
	public NLPException(String message, Throwable cause, int type) {
		super(message, cause);
		setType(type);
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * ORs in a code: for E_SOCKET then E_SERVER, getType() returns 6 and both isSocketError and
	 * isServerError hold.
	 */
	public void addType(int type) {
		this.type |= type;
	}
	
	public int getType() {
		return type;
	}

	public boolean isConfigError() {
		return (type & E_CONFIG) != 0;
	}
	
	public boolean isSocketError() {
		return (type & E_SOCKET) != 0;
	}
	
	public boolean isServerError() {
		return (type & E_SERVER) != 0;
	}
}
