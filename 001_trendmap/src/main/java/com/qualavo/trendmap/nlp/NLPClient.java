/*
 * Sends one document to an NLP server over a ZeroMQ client link and reads back the analysed title,
 * body and tag. sendMessage writes an opcode, the document id and four strings into a reused
 * buffer. recvMessage checks the reply's result code, opcode and document id against the request
 * before decoding three char buffers. The public analysis methods pair one send with one receive
 * and retry the pair once on a socket error.
 */
package com.qualavo.trendmap.nlp;

import com.qualavo.trendmap.server.zmq.client.ZMQClientAgent;
import com.qualavo.trendmap.server.zmq.message.MessageBuffer;

import java.io.IOException;
import java.nio.CharBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NLPClient extends ZMQClientAgent {

	private static Logger logger = LoggerFactory.getLogger(NLPClient.class);

	/**
	 * Reused for every message and reset at the start of each send or receive.
	 */
	private MessageBuffer sendBuffer = new MessageBuffer();
	private MessageBuffer readBuffer = new MessageBuffer();

	/**
	 * Decoded reply fields; each receive passes the previous buffer back to getCharBuffer, and the
	 * returned NLPOutput holds these same references.
	 */
	protected CharBuffer titleBuffer = null;
	protected CharBuffer bodyBuffer = null;
	protected CharBuffer tagBuffer   = null;

	public void clearBuffer() {
        // clear then flip leaves position and limit at zero, so each buffer reads as empty until
        // the next decode.
        if(titleBuffer != null)  titleBuffer.clear().flip();
        if(bodyBuffer != null)   bodyBuffer.clear().flip();
        if(tagBuffer != null)  tagBuffer.clear().flip();
	}

	public void sendMessage(int opcode, String docId, NLPInput in) throws NLPException {
		// Connects first, then resets the buffer so nothing from an earlier request is sent.
		connect();  sendBuffer.clearBuffer();
		try {
			sendBuffer.putInt(opcode);
			sendBuffer.putString(docId);
			sendBuffer.putString(in.getTitle());
			sendBuffer.putString(in.getBody());
			sendBuffer.putString(in.getTag());
			// Only the optional field is replaced by an empty string when null; the other three go
			// to putString as they are.
			sendBuffer.putString(in.getOptionalField() == null ? "" : in.getOptionalField());
			// The JZMQ binding uses the timed send, otherwise the plain one; both send only the
			// used length of the buffer.
			if(isJZMQ()) sendSetTimeOut(sendBuffer.getBufferUsedLen(), false);
			else send(sendBuffer.getBufferUsedLen(), false);
		} catch(IOException e) {
			// Typed E_SOCKET, which the retry loops below treat as retryable.
			e.printStackTrace();  throw new NLPException(e, NLPException.E_SOCKET);
		}
	}

	public NLPOutput recvMessage(int opcode, String docId) throws NLPException {
		clearBuffer();  readBuffer.clearBuffer();
		final NLPOutput out = new NLPOutput();
		NLPException ex = null;
		int    outResult = 0, outOpCode = 0;  String outDocId = null;
		try {
			if(isJZMQ()) readBuffer.putReadBytes(recvSetTimeOut());
			else readBuffer.putReadBytes(recv());
		} catch(IOException e) {
			e.printStackTrace();
			throw new NLPException("Cannot receive message.", NLPException.E_SOCKET);
		}
		try {
			outResult = readBuffer.getInt();
			// A negative result means failure: bit 30 set gives E_DATA, any other negative value
			// gives E_SERVER. Example: 0xC0000000 is negative with bit 30 set, so it becomes
			// E_DATA.
			if(outResult  < 0) {
				ex = (ex == null) ? ((outResult & (1 << 30)) != 0) ?
						new NLPException(String.format("large size document. [%08X]", outResult),NLPException.E_DATA) :
						new NLPException(String.format("server process was failed. [%08X]", outResult), NLPException.E_SERVER) : ex;
			}

			// Only the first mismatch is kept in ex, but reading goes on so the printed line shows
			// all three values.
			outOpCode = readBuffer.getInt();
			if(outOpCode != opcode)
				ex = (ex == null) ? new NLPException("opCode is not matched. S:" + opcode + ", R:" + outOpCode, NLPException.E_SERVER) : ex;

			outDocId  = readBuffer.getNString();
			if(!outDocId.equals(docId))
				ex = (ex == null) ? new NLPException("docId is not matched. S:" + docId + ", R:" + outDocId, NLPException.E_SERVER) : ex;

			if (ex != null){
				System.out.println("# invalid output. result=" + "[" + outResult + "]" + ", " + "opcode=" + "[" + opcode + "]" + "->" + "[" + outOpCode + "]" + ", " + "docid=" + "[" + docId + "]" + "->" + "[" + outDocId + "]");
				// Thrown before any text field is read; E_DATA and E_SERVER are not retried by the
				// callers.
				throw ex;
			}

			// Fields arrive in title, body, tag order, the same order in which they were sent.
			titleBuffer = readBuffer.getCharBuffer(titleBuffer);
			bodyBuffer  = readBuffer.getCharBuffer(bodyBuffer);
			tagBuffer   = readBuffer.getCharBuffer(tagBuffer);
		} catch(IOException e) {
			// Decode failures are typed E_SERVER, so the retry loops rethrow them at once.
			e.printStackTrace();  throw new NLPException(e, NLPException.E_SERVER);
		}
		out.setResult(outResult);
		out.setOpCode(outOpCode);
		out.setDocId(outDocId);
		out.setTitle(titleBuffer);
		out.setBody(bodyBuffer);
		out.setTag(tagBuffer);
		return  out;
	}

	public NLPOutput MorphemeAnalysis(String docId, NLPInput in) throws IOException, NLPException {
		int tryCnt = 0;
		NLPException e = null;
		// Two attempts in all; only E_SOCKET errors lead to another try.
		for(;tryCnt<2;tryCnt++){
			try
			{
				sendMessage(INLPConstants.OP_MA, docId, in);
				return recvMessage(INLPConstants.OP_MA, docId);
			}
			catch(NLPException curEx)
			{
				if(curEx.getType() != NLPException.E_SOCKET)
					throw curEx;

				e = curEx;
				logger.warn("Try MA again. docId=" + docId);
				// Logs the body when the optional field contains "twitter", otherwise the title.
				if (in.getOptionalField() != null && in.getOptionalField().contains("twitter"))
					logger.warn("BODY=" + in.getBody());
				else
					logger.warn("TITLE=" + in.getTitle());
			}
		}

		// Reached only after both attempts failed with socket errors; rethrows the last one.
		throw e;
	}

	public NLPOutput MorphemeAnalysisForKnowledge(String docId, NLPInput in) throws IOException, NLPException {
		int tryCnt = 0;
		NLPException e = null;
		for(;tryCnt<2;tryCnt++){
			try
			{
				// Same loop as MorphemeAnalysis, but with opcode 8, which INLPConstants does not
				// define.
				int knowledge_opcode = 8 ;
				sendMessage(knowledge_opcode, docId, in);
				return recvMessage(knowledge_opcode, docId);
			}
			catch(NLPException curEx)
			{
				if(curEx.getType() != NLPException.E_SOCKET)
					throw curEx;

				e = curEx;
				logger.warn("Try MA4K again. docId=" + docId);
				if (in.getOptionalField() != null && in.getOptionalField().contains("twitter"))
					logger.warn("BODY=" + in.getBody());
				else
					logger.warn("TITLE=" + in.getTitle());
			}
		}

		throw e;
	}

	public NLPOutput WordMining(String docId, NLPInput in) throws IOException, NLPException{
		int tryCnt = 0;
		NLPException e = null;
		for(;tryCnt<2;tryCnt++){
			try
			{
				sendMessage(INLPConstants.OP_WM, docId, in);
				return recvMessage(INLPConstants.OP_WM, docId);
			}
			catch(NLPException curEx)
			{
				if(curEx.getType() != NLPException.E_SOCKET)
					throw curEx;

				e = curEx;
				logger.warn("Try WM again. docId=" + docId);
				// This loop checks for the marker "#TW#" rather than "twitter".
				if (in.getOptionalField() != null && in.getOptionalField().contains("#TW#"))
					logger.warn("BODY=" + in.getBody());
				else
					logger.warn("TITLE=" + in.getTitle());
			}
		}

		throw e;
	}
}
