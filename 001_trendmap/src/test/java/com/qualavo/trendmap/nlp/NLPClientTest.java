/*
 * Runs NLPClient against the NLPServer from the stubs package, which is started once on a free
 * loopback port in a daemon thread, and against small REP servers that the tests write themselves.
 * Each test builds its client through client(), which stores it in the field that closeClient
 * finalizes after the test, so sockets don't pile up across tests. Error cases go through
 * assertType, which runs one call and expects an NLPException of one given type. The last tests
 * check ZMQUtils' timed send and receive, and the raw msgSendRecv with its retries.
 */
package com.qualavo.trendmap.nlp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qualavo.trendmap.server.zmq.ServerInformation;
import com.qualavo.trendmap.server.zmq.client.ZMQClientAgent;
import com.qualavo.trendmap.server.zmq.message.MessageBuffer;
import com.qualavo.trendmap.server.zmq.utils.ZMQUtils;
import com.sun.management.UnixOperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import stubs.nlpserver.NLPServer;

/**
 * The NLP jobs against the stand-in server of stubs/nlp-server on a free loopback port.
 */
public class NLPClientTest {
	/**
	 * Shared by every test, because only one server is started for the whole class.
	 */
	private static String stubAddress;
	private NLPClient client;

	@BeforeClass
	public static void startStub() throws IOException {
		// The server must be listening before any test connects, so it is started in @BeforeClass.
		stubAddress = freeAddress();
		start(new NLPServer(stubAddress));
	}

	@After
	public void closeClient() {
		// Null when a test made no client; otherwise this closes the client's sockets before the
		// next test builds its own.
		if(client != null) client.finalize_zmq();
	}

	private static String freeAddress() throws IOException {
		// Port 0 lets the system pick an unused port; the socket is closed again at once so that a
		// server can bind that port.
		try(ServerSocket socket = new ServerSocket(0)) {
			return "tcp://127.0.0.1:" + socket.getLocalPort();
		}
	}

	private static void start(Runnable server) {
		Thread thread = new Thread(server);
		// A daemon thread does not keep the JVM alive after the tests end, since the servers loop
		// or block without ever returning.
		thread.setDaemon(true);
		thread.start();
	}

	private NLPClient client(final String address, long timeOut) {
		// Stored in the field as well as returned, so that closeClient finalizes it even when the
		// test keeps it in a local variable.
		client = new NLPClient();
		client.setTimeOut(timeOut);
		client.setServerInfo(new ServerInformation() {
			public String getServerAddress() { return address; }
			public String getCurrServerAddress() { return address; }
		});
		return client;
	}

	private static NLPInput input(String title, String body, String tag) {
		NLPInput in = new NLPInput();
		in.setTitle(title);
		in.setBody(body);
		in.setTag(tag);
		// Every input sets the optional field to empty; only noServerIsSocketErrorAfterTwoTries
		// sets it to null on purpose.
		in.setOptionalField("");
		return in;
	}

	private static void assertType(int type, NLPOperation operation) throws IOException {
		try {
			operation.call();
			fail("no NLPException");
		} catch(NLPException e) {
			// The exception's own message becomes the failure text, so a wrong type shows what the
			// client reported.
			assertEquals(e.getMessage(), type, e.getType());
		}
	}

	interface NLPOperation {
		void call() throws IOException, NLPException;
	}

	@Test
	public void threeOperationsAnalyseTheDocument() throws Exception {
		NLPClient client = client(stubAddress, ZMQClientAgent.DEFAULT_TIME_OUT);
		NLPInput in = input("학교 숙제", "친구가 학교에 왔다", "서울");

		// Each operation is expected to echo the docId and report its own opcode: OP_MA here, 8
		// for MorphemeAnalysisForKnowledge and OP_WM for WordMining.
		NLPOutput out = client.MorphemeAnalysis("d1", in);
		assertEquals(0, out.getResult());
		assertEquals(INLPConstants.OP_MA, out.getOpCode());
		assertEquals("d1", out.getDocId());
		assertEquals("학교/NNG 숙제/NNG", out.getTitleString());
		assertTrue(out.getBodyString(), out.getBodyString().startsWith("친구/NNG 가/J 학교/NNG 에/J 오/VV"));
		assertEquals("서울/NNP", out.getTagString());

		out = client.MorphemeAnalysisForKnowledge("d2", in);
		assertEquals(8, out.getOpCode());
		assertEquals("d2", out.getDocId());
		assertEquals("학교/NNG 숙제/NNG", out.getTitleString());

		// WordMining is expected to give bare words: "친구가 학교에 왔다" becomes "친구 학교" and the tag "서울"
		// loses its /NNP mark.
		out = client.WordMining("d3", in);
		assertEquals(INLPConstants.OP_WM, out.getOpCode());
		assertEquals("친구 학교", out.getBodyString());
		assertEquals("서울", out.getTagString());
	}

	@Test
	public void largeDocumentIsDataError() throws Exception {
		final NLPClient client = client(stubAddress, ZMQClientAgent.DEFAULT_TIME_OUT);
		// The loop stops once the text has more chars than MAX_TEXT_BYTES; each Hangul char
		// encodes to more than one byte, so the byte length is over the limit too.
		StringBuilder large = new StringBuilder();
		while(large.length() <= NLPServer.MAX_TEXT_BYTES) large.append("학교에 갑니다 ");
		assertType(NLPException.E_DATA, () -> client.MorphemeAnalysis("d5", input("t", large.toString(), "")));
		// the client goes on after a failed reply
		assertEquals("학교", client.WordMining("d6", input("학교", "", "")).getTitleString());
	}

	@Test
	public void failedResultOrMismatchedOpcodeOrDocIdIsServerError() throws Exception {
		// This server answers with fixed headers: a failed result, then opcode 2, then docId
		// "doc2", while each request asks MorphemeAnalysis for "doc1".
		final String address = freeAddress();
		start(() -> {
			try(ZContext context = new ZContext()) {
				ZMQ.Socket socket = context.createSocket(SocketType.REP);
				socket.bind(address);
				MessageBuffer reply = new MessageBuffer();
				// result, opcode and docId of each reply
				for(int[] header : new int[][] { { NLPServer.RESULT_SERVER_FAILURE, 1, 1 }, { 0, 2, 1 }, { 0, 1, 2 } }) {
					// A REP socket must receive a request before it may send, so each reply waits
					// for its request.
					socket.recv(0);
					reply.clearBuffer();
					reply.putInt(header[0]);
					reply.putInt(header[1]);
					reply.putString("doc" + header[2]);
					// Three strings fill the title, body and tag that follow the docId in a reply.
					for(int i = 0; i < 3; i++) reply.putString("x");
					socket.send(reply.getBufferUsedLen(), 0);
				}
			} catch(IOException e) {
				throw new IllegalStateException(e);
			}
		});
		final NLPClient client = client(address, ZMQClientAgent.DEFAULT_TIME_OUT);
		for(int i = 0; i < 3; i++) {
			assertType(NLPException.E_SERVER, () -> client.MorphemeAnalysis("doc1", input("t", "b", "")));
		}
	}

	@Test
	public void noServerIsSocketErrorAfterTwoTries() throws Exception {
		// Nothing listens on a fresh free address, so every try ends with the timeout.
		final NLPClient client = client(freeAddress(), 200000);
		long start = System.currentTimeMillis();
		assertType(NLPException.E_SOCKET, () -> client.WordMining("d7", input("t", "b", "")));
		// At least 400 ms must pass, which the test name ties to two waits of the timeout.
		assertTrue(System.currentTimeMillis() - start >= 2 * 200);
		// an input whose optional field was never set
		final NLPInput unset = input("t", "b", "");
		// A null optional field must still end in E_SOCKET and not in another exception raised
		// first.
		unset.setOptionalField(null);
		assertType(NLPException.E_SOCKET, () -> client.MorphemeAnalysis("d7", unset));
	}

	@Test
	public void msgSendRecvReturnsTheRawReply() throws Exception {
		MessageBuffer request = new MessageBuffer();
		// A hand-built request: the opcode, then docId, title, body, tag and optional field as
		// five strings.
		request.putInt(INLPConstants.OP_WM);
		for(String text : new String[] { "d8", "학교", "", "", "" }) request.putString(text);

		MessageBuffer reply = new MessageBuffer();
		reply.putReadBytes(client(stubAddress, ZMQClientAgent.DEFAULT_TIME_OUT).msgSendRecv(request.getBufferUsedLen()));
		assertEquals(0, reply.getInt());
		assertEquals(INLPConstants.OP_WM, reply.getInt());
		assertEquals("d8", reply.getNString());
		assertEquals("학교", reply.getNString());
		// Uses the field that client() set at the request above; a null request is expected to
		// give a null reply.
		assertEquals(null, client.msgSendRecv(null));
	}

	@Test
	public void timedSendAndReceiveReleaseTheirPollers() {
		// The open-descriptor count exists only in the Unix bean, so this test needs a Unix JVM.
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		ZMQ.Context context = ZMQ.context(1);
		ZMQ.Socket push = context.socket(SocketType.PUSH), pull = context.socket(SocketType.PULL);
		push.bind("inproc://pollers");
		pull.connect("inproc://pollers");
		// Taken after both sockets are set up, so only the 100 rounds below can add to it.
		long open = os.getOpenFileDescriptorCount();
		for(int i = 0; i < 100; i++) {
			assertEquals(ZMQUtils.RC_SUCC, ZMQUtils.sendMsgSetTimeOut(context, push, new byte[] { (byte) i }, 1000, false));
			assertArrayEquals(new byte[] { (byte) i }, ZMQUtils.recvMsgSetTimeOut(context, pull, 1000));
		}
		// If each round left its pollers' descriptors open, the count would rise by at least 100.
		assertTrue(os.getOpenFileDescriptorCount() < open + 100);
		push.close();
		pull.close();
		context.term();
	}

	@Test
	public void msgSendRecvGivesUpWhenNoReplyComes() throws Exception {
		try(ZContext context = new ZContext()) {
			String address = freeAddress();
			// The REP socket is bound but never reads, so no reply comes; closing the ZContext
			// closes it at the end.
			context.createSocket(SocketType.REP).bind(address);
			NLPClient client = client(address, 200000);
			// Limits the tries, so the call is expected to give up and return null rather than
			// throw.
			client.setConnectRetry(2);
			assertEquals(null, client.msgSendRecv(new byte[] { 1 }));
		}
	}
}
