/*
 * Constants shared by the NLP client: request opcodes, title/body/tag field codes, and a spam flag
 * at bit 23.
 */
package com.qualavo.trendmap.nlp;

public interface INLPConstants {
    
    static final byte OP_MA = 1;   // morphological analysis
    static final byte OP_WM = 2;   // word mining
    static final byte OP_WA = 3;
	
    static final byte TITLE = 1;
    static final byte BODY  = 2;
    static final byte TAG   = 3;

    static final int BIT_SPAM = 1 << 23;
}
