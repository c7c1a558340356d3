/*
 * Holds a growable byte array, with a write cursor (usedLen) and a read cursor (readLen), used to
 * build and parse big-endian binary messages. Puts append at usedLen and grow the array as needed.
 * Gets read from readLen and throw IOException when too few unread bytes remain. Strings travel as
 * a 4-byte length followed by that many encoded bytes, using a configurable charset (MS949 by
 * default) with cached encoder and decoder. putReadBytes adopts a received array for parsing, and
 * getCharBuffer decodes into a reusable CharBuffer.
 */
package com.qualavo.trendmap.server.zmq.message;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;

public class MessageBuffer {
	private static final int INIT_BUFF_SIZE = 1024;
	private static final String SERVER_CHARSET = "MS949";
	
	private byte[] bBuffer;
	/**
	 * Marks the end of written data. Reads stop here, and readLen stays between 0 and this value.
	 */
	private int usedLen;
	private int readLen;

	private String charset = null;
	private CharsetEncoder encoder = null;
	private CharsetDecoder decoder = null;
	private Charset cs = null;
	
	public MessageBuffer() {
		setCharSet(SERVER_CHARSET);
	}
	
	public MessageBuffer(String charSet) {
		setCharSet(charSet);
	}

	/**
	 * Unencodable characters are replaced with the charset's space byte. The decoder keeps default
	 * reporting, which getCharBuffer relies on.
	 */
	public void setCharSet(String charset) {
		this.charset = charset;
		cs = Charset.forName(charset);
		decoder = cs.newDecoder();
		encoder = cs.newEncoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE)
				.replaceWith(" ".getBytes(cs));
	}
	
	/**
	 * Keeps the array and resets only the cursors, so later puts overwrite the old contents.
	 */
	public void clearBuffer() {
		this.usedLen = 0;
		this.readLen = 0;
	}

	protected void initBuffer() {
		this.bBuffer = new byte[INIT_BUFF_SIZE];
		clearBuffer();
	}
	
	protected void checkBufferByPut(int size) {
		if(this.bBuffer == null) {
			initBuffer();
		}
		if(this.bBuffer.length-this.usedLen >= size) {
			return;
		}
		int newSize = 0;
		// The size is multiplied by 4 until it fits. Example: length 1024, usedLen 1000, size 100
		// gives 24 free bytes, which is too few, so the array becomes 4096 and the first 1000
		// bytes are copied.
		for(newSize = Math.max(this.bBuffer.length, INIT_BUFF_SIZE) ; newSize-this.usedLen < size ; newSize <<= 2);
		byte[] tmp = new byte[newSize];
		System.arraycopy(this.bBuffer, 0, tmp, 0, this.usedLen);
		
		this.bBuffer = tmp;
	}

	/**
	 * Returns false for a missing buffer, a negative size, or fewer than size unread bytes.
	 * Callers turn false into an IOException without moving readLen.
	 */
	protected boolean checkBufferByGet(int size) {
		if(this.bBuffer == null || size < 0) {
			return false;
		}

		if(this.usedLen-this.readLen < size) {
			return false;
		}
		return true;
	}

	public ByteBuffer allocateByteBuffer(int len) {
		return ByteBuffer.allocate(len).order(ByteOrder.BIG_ENDIAN);
	}
	
	/**
	 * Always returns true. An out-of-range offset or len surfaces as an exception from
	 * System.arraycopy.
	 */
	public boolean putBytes(byte[] buf, int offset, int len) {
		checkBufferByPut(len);
		System.arraycopy(buf, offset, this.bBuffer, this.usedLen, len);
		this.usedLen += len;
		
		return true;
	}
	
	public boolean putBytes(byte[] buf) {
		return putBytes(buf, 0, buf.length);
	}
	
	public boolean putByte(byte buf) {
		checkBufferByPut(1);
		this.bBuffer[this.usedLen++] = buf;
		return true;
	}
	
	public boolean putByteBuffer(ByteBuffer buf) {
		int rem = buf.remaining();
		checkBufferByPut(rem);
		buf.get(this.bBuffer, this.usedLen, rem);
		this.usedLen += rem;
		return true;
	}
	
	/**
	 * Writes 4 bytes, most significant first; for example, 258 becomes 00 00 01 02.
	 */
	public boolean putInt(int n) throws IOException {
		ByteBuffer buf = allocateByteBuffer(Integer.BYTES);
		buf.putInt(n);
		buf.flip();
		return putByteBuffer(buf);
	}

	public boolean putLong(long n) throws IOException {
		ByteBuffer buf = allocateByteBuffer(Long.BYTES);
		buf.putLong(n);
		buf.flip();

		return putByteBuffer(buf);
	}

	/**
	 * The length prefix counts encoded bytes, not characters, which is what getNString reads back.
	 */
	public boolean putString(String str, String charset) throws IOException {
		byte[] arr = encode(str, charset);
		putInt(arr.length);
		return putBytes(arr);
	}

	public byte[] encode(String str, String charset) throws CharacterCodingException {
		CharsetEncoder encoder = this.encoder;
		if(!this.charset.equals(charset)) {
			Charset cs = Charset.forName(charset);
			encoder = cs.newEncoder()
					.onMalformedInput(CodingErrorAction.REPLACE)
					.onUnmappableCharacter(CodingErrorAction.REPLACE)
					.replaceWith(" ".getBytes(cs));
		}
		
		ByteBuffer bb = encoder.encode(CharBuffer.wrap(str.toCharArray()));
		// The encoder's backing array can be larger than its output, so only the bytes from
		// position to limit are copied.
		return Arrays.copyOfRange(bb.array(), bb.position(), bb.limit()); 
	}
	
	public boolean putString(String str) throws IOException {
		return putString(str, this.charset);
	}

	/**
	 * Adopts the caller's array as it is and makes every byte readable from index 0. Because no
	 * free space remains, a put of at least one byte moves data into a new array.
	 */
	public boolean putReadBytes(byte[] buf) throws IOException {
		if(buf == null) {
			throw new IOException();
		}

		clearBuffer();
		this.bBuffer = buf;
		this.usedLen = this.bBuffer.length;
		return true;
	}

	public byte[] getBufferUsedLen() {
		byte[] tmpBuffer = new byte[usedLen];
		// Returns an empty array if nothing was ever written.
		if(this.bBuffer != null) System.arraycopy(this.bBuffer, 0, tmpBuffer, 0, this.usedLen);
		
		return tmpBuffer;
	}
	/**
	 * Returns the backing array itself, including any unused capacity past usedLen.
	 */
	public byte[] getBuffer() {
		return this.bBuffer;
	}
	
	public byte getByte() throws IOException {
		if(!checkBufferByGet(1)) {
			throw new IOException("cannot read: byte");
		}
		return this.bBuffer[this.readLen++];
	}
	
	public int getInt() throws IOException {
		if(!checkBufferByGet(Integer.BYTES)) {
			throw new IOException("cannot read: int");
		}
		ByteBuffer bb = allocateByteBuffer(Integer.BYTES);
		bb.put(this.bBuffer, this.readLen, Integer.BYTES);
		this.readLen += Integer.BYTES;
		bb.flip();
		return bb.getInt();
	}

	public long getLong() throws IOException {
		if(!checkBufferByGet(Long.BYTES)) {
			throw new IOException("cannot read: long");
		}
		ByteBuffer bb = allocateByteBuffer(Long.BYTES);
		bb.put(this.bBuffer, this.readLen, Long.BYTES);
		this.readLen += Long.BYTES;
		bb.flip();
		return bb.getLong();
	}
	
	public String getString(int len, String charset) throws IOException {
		if(!checkBufferByGet(len)) {
			throw new IOException("cannot read: String");
		}
		// Decoding by charset name throws UnsupportedEncodingException, an IOException, for an
		// unknown name.
		String retStr = new String(this.bBuffer, this.readLen, len, charset);
		this.readLen += len; 
		
		return retStr;
	}
	
	public String getString(int len) throws IOException {
		return getString(len, this.charset);
	}

	public String getNString(String charset) throws IOException {
		// The length prefix stays consumed even if the string read that follows fails.
		int strLen = getInt();
		return getString(strLen, charset);
	}

	public String getNString() throws IOException {
		return getNString(this.charset);
	}
	
	// 길이가 앞에 붙은 문자열을 디코딩해 기존 CharBuffer 내용 뒤에 이어 붙여 반환 (필요하면 재할당)
	public CharBuffer getCharBuffer(CharBuffer oldBuffer, String charset) throws IOException {
		int strLen = getInt();
		if(!checkBufferByGet(strLen)) {
			throw new IOException("cannot read: CharBuffer");
		}
		CharBuffer outBuffer = null;
		if(oldBuffer == null) {
			outBuffer = getReallocCharBuffer(oldBuffer, strLen);
		} else {
			// Expects oldBuffer in read mode, as returned by a previous call. compact moves its
			// unread chars to the front and switches it to write mode, so new text is appended
			// after them.
			oldBuffer.compact();
			if(strLen > oldBuffer.remaining()) {
				outBuffer = getReallocCharBuffer(oldBuffer, strLen);
			} else {
				outBuffer = oldBuffer;
			}
		}
		
		if(strLen == 0) {
			return outBuffer.flip();
		}
		
		CharsetDecoder decoder = this.decoder;
		// Compares references, so the cached decoder is used only when the very same String object
		// is passed, as the one-argument overload does.
		if(charset != this.charset) {
			decoder = Charset.forName(charset).newDecoder();
		}
		decoder.reset();
		
		CoderResult result = null;
		ByteBuffer rBuffer = ByteBuffer.wrap(this.bBuffer, this.readLen, strLen);

		// 매핑할 수 없는 바이트는 건너뛰고 계속 디코딩
		do {
			// Skips result.length() bytes on each unmappable sequence and keeps decoding.
			// Malformed input ends the loop and makes isError true.
			result = decoder.decode(rBuffer, outBuffer, true);
			if(result.isUnmappable()) {
				if(rBuffer.position()+result.length() > rBuffer.limit()) {
					System.err.println("\ubb50\uc9c0 \uc774\uac74!! \uc774\ub7f4 \uc218\uac00!! rBuffer="+rBuffer+", result.length()="+result.length());
				}
				rBuffer.position(rBuffer.position()+result.length());
			}
		} while(result.isUnmappable());
		
		if(result.isError()) { 
			throw new IOException("cannot decode. "+result.toString());
		}
		
		// readLen moves forward only after a successful decode, so the string bytes stay unread if
		// decoding throws.
		this.readLen += strLen;
		outBuffer.flip();
		
		return outBuffer;
	}
	
	public CharBuffer getCharBuffer(CharBuffer outCharBuffer) throws IOException {
		return getCharBuffer(outCharBuffer, this.charset);
	}

	/**
	 * Allocates the smallest power of two that holds the old content plus newSize, and keeps the
	 * old chars. Example: position 3 and newSize 10 need 13 chars, so 16 are allocated and the
	 * position is set to 3.
	 */
	public CharBuffer getReallocCharBuffer(CharBuffer oldBuffer, int newSize) {
		int oldSize = (oldBuffer == null) ? 0 : oldBuffer.position();
		int allocSize = 1;
		for(; allocSize < (newSize+oldSize) ; allocSize <<= 1 );
		CharBuffer newBuffer = CharBuffer.allocate(allocSize);
		if(oldSize > 0) {
			System.arraycopy(oldBuffer.array(), 0, newBuffer.array(), 0, oldBuffer.position());
			newBuffer.position(oldSize);
		}
		
		return newBuffer;
	}
	
	/**
	 * Shows ByteBuffer cursors after putInt and flip: it prints position 0 and remaining 4, then
	 * the bytes 0, 0, 0, 2 followed by six zero bytes.
	 */
	public static void main(String[] args) {
		ByteBuffer buf = ByteBuffer.allocate(10).order(ByteOrder.BIG_ENDIAN);
		buf.putInt(1*2);
		buf.flip();
		int position = buf.position();
		int rem = buf.remaining();
		System.out.println(position+" "+rem);
		byte[] temp = new byte[10];
		buf.get(temp, 0, rem);
		for(byte b : temp) {
			System.out.println(String.format("%X", b));
		}
	}
}
