/*
 * Writes values into a MessageBuffer and reads them back from a second buffer that adopts the
 * written bytes through reader(). The tests pin the wire format: big-endian numbers, and strings
 * as a length followed by their MS949 bytes. They also cover growth past the initial capacity,
 * char-buffer decoding that appends, refusal of negative lengths and the exact output of the two
 * main demos.
 */
package com.qualavo.trendmap.server.zmq.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.qualavo.trendmap.server.zmq.utils.ZMQUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.junit.Test;

public class MessageBufferTest {

	private static MessageBuffer reader(MessageBuffer writer) throws IOException {
		MessageBuffer reader = new MessageBuffer();
		// Only the used part of the writer's array is copied in, so reading ends exactly where
		// writing ended.
		reader.putReadBytes(writer.getBufferUsedLen());
		return reader;
	}

	@Test
	public void bigEndianNumbersAndMs949Strings() throws IOException {
		MessageBuffer writer = new MessageBuffer();
		writer.putInt(0x01020304);
		writer.putLong(-2L);
		writer.putString("한글 abc");
		byte[] bytes = writer.getBufferUsedLen();
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Arrays.copyOf(bytes, 4));
		// the length counts MS949 bytes: two for each Hangul syllable
		assertEquals(4 + 8 + 4 + 8, bytes.length);
		assertArrayEquals("한글 abc".getBytes(Charset.forName("MS949")), Arrays.copyOfRange(bytes, 16, 24));

		MessageBuffer reader = reader(writer);
		assertEquals(0x01020304, reader.getInt());
		assertEquals(-2L, reader.getLong());
		assertEquals("한글 abc", reader.getNString());
		try {
			reader.getInt();
			fail("read past the end");
		} catch(IOException expected) {
		}
	}

	@Test(timeout = 10000)
	public void writesGrowPastTheFirstKilobyte() throws IOException {
		MessageBuffer writer = new MessageBuffer();
		StringBuilder text = new StringBuilder();
		while(text.length() < 3000) text.append("가나다");
		writer.putString(text.toString());
		assertEquals(text.toString(), reader(writer).getNString());
		// an adopted empty array grows too
		MessageBuffer adopted = new MessageBuffer();
		adopted.putReadBytes(new byte[0]);
		adopted.putInt(7);
		assertEquals(7, adopted.getInt());
	}

	@Test
	public void charBufferDecodingAppendsUnreadTextAndGrows() throws IOException {
		MessageBuffer writer = new MessageBuffer();
		writer.putString("학교");
		writer.putString("에 갑니다");
		writer.putString("");
		MessageBuffer reader = reader(writer);

		CharBuffer buffer = reader.getCharBuffer(null);
		assertEquals("학교", buffer.toString());
		buffer = reader.getCharBuffer(buffer);
		assertEquals("학교에 갑니다", buffer.toString());
		buffer.get();
		// One char was read from the buffer, so only the unread text "교에 갑니다" is kept and the
		// empty third string adds nothing to it.
		assertEquals("교에 갑니다", reader.getCharBuffer(buffer).toString());
	}

	@Test
	public void negativeLengthIsRefused() throws IOException {
		MessageBuffer writer = new MessageBuffer();
		writer.putInt(-1);
		writer.putInt(-1);
		// Each -1 below is read as a length: the first by getNString and the second by
		// getCharBuffer.
		MessageBuffer reader = reader(writer);
		try {
			reader.getNString();
			fail("negative string length");
		} catch(IOException expected) {
		}
		try {
			reader.getCharBuffer(null);
			fail("negative CharBuffer length");
		} catch(IOException expected) {
		}
	}

	@Test
	public void mainDemos() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Stdout is swapped so that the demos' lines can be compared; the finally block restores
		// it even when a demo throws.
		System.setOut(new PrintStream(printed, true));
		try {
			MessageBuffer.main(new String[0]);
			ZMQUtils.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertEquals(String.join("\n", "0 4", "0", "0", "0", "2", "0", "0", "0", "0", "0", "0", "0", "-1", ""),
				printed.toString().replace(System.lineSeparator(), "\n"));
	}
}
