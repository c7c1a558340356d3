/*
 * Connects to a server as a ZeroMQ REQ client and runs one request/reply exchange per msgSendRecv
 * call, retrying on failure. The agent owns one context for its lifetime and at most one socket at
 * a time. Each exchange goes msgSendRecv → connect → createSocket → sockConnect, then send and
 * receive. Any send or receive failure closes and nulls the socket, and the next connect() builds
 * a fresh one. The static probe picks between socket-level timeouts and the poller-based receive,
 * depending on which Java binding is loaded. serverInfo must be set before the first exchange, and
 * finalize_zmq releases the socket and then the context.
 */
package com.qualavo.trendmap.server.zmq.client;

import com.qualavo.trendmap.server.zmq.ServerInformation;
import com.qualavo.trendmap.server.zmq.utils.ZMQUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

public class ZMQClientAgent {
	
	private static Logger logger = LoggerFactory.getLogger(ZMQClientAgent.class);

	public static final int FAIL = -1;
	public static final int SUCC = 0;
	
	public static final int ERROR_CONTEXT_INIT = 1;
	public static final int ERROR_RECONNECT = 2;	
	
	/**
	 * A linger of 0 means closing a socket drops any unsent messages at once instead of blocking.
	 */
	public static final long DEFAULT_LINGER_TIME = 0;
	/**
	 * createSocket divides this by 1000, so 5,000,000 becomes a 5000 ms send/receive timeout on
	 * non-JZMQ sockets.
	 */
	public static final long DEFAULT_TIME_OUT = (5000000);
	public static final int DEFAULT_CONNECT_RETRY_CNT = 5;
	public static final long DEFAULT_SLEEP_BEFORE_RETRY = (1000); // millisecond
	
	public static final boolean DEFAULT_USE_ZMQ_IDENTITY = false;
	
	protected long timeOut = DEFAULT_TIME_OUT; 
	protected long lingerTime = DEFAULT_LINGER_TIME;
	protected int connectRetry = DEFAULT_CONNECT_RETRY_CNT;
	private boolean useZmqIdentity = DEFAULT_USE_ZMQ_IDENTITY;
	
	/**
	 * When true, only the informational logs for connect, create and close are suppressed;
	 * warnings and errors are still logged.
	 */
	boolean quite = false;

	protected ServerInformation serverInfo = null;
	protected ZMQ.Context context = null;
	protected ZMQ.Socket socket = null;
	
	static boolean isJZMQ = false;
	
	static {
	    try {
	        // If version_full is declared and native, the binding is taken as JZMQ. If the method
	        // is missing or reflection is refused, isJZMQ stays false.
	        Method method = ZMQ.class.getDeclaredMethod("version_full");
	        isJZMQ = Modifier.isNative(method.getModifiers()); //true면 jzmq로
	    } catch (NoSuchMethodException | SecurityException e) {
	        // ignore
	    }
	    logger.info("isJZMQ="+isJZMQ);
	}
	
	public static boolean isJZMQ() {
		return isJZMQ;
	}
	
	public ZMQClientAgent() {
		// Creates a context with one I/O thread, and treats a null result as fatal by throwing
		// with ERROR_CONTEXT_INIT.
		this.context = ZMQ.context(1);
		if(this.context == null) {
			throw new ZMQException("Context init error.", ERROR_CONTEXT_INIT);
		}		
	}
	
	// 서버 주소로 socket 연결
	protected void sockConnect() throws Exception {
		try {
			// Dereferences serverInfo, so setServerInfo must have been called before any
			// connect().
			String address = this.serverInfo.getServerAddress();
			logger.info("************* address = "+address+" *****************");

			this.socket.connect(address);
			if(!this.quite) {
				logger.info(String.format("Socket connect to [%s].\n", this.serverInfo.getCurrServerAddress()));
			}
		} catch(Exception ex) {
			// Every failure, including ZMQException, is wrapped, so callers see a plain Exception
			// whose cause is the original error.
			throw new Exception(ex);
		}
	}
	
	protected int createSocket(int type) {
		return createSocket(type, this.lingerTime);
	}
	
	protected int createSocket(int type, long linger) {
		
		// Closes an existing socket first, so a replaced socket is closed rather than left open.
		if(this.socket != null) {
			logger.warn("[createSocket method] Socket object is not null. Socket clear.");
			clearSocket();
		}
		
		if((this.socket = this.context.socket(type)) == null) {
			return FAIL;
		}
		
		// Each new socket gets a fresh random identity, so a reconnect never reuses the previous
		// socket's identity.
		if(this.useZmqIdentity) {
			UUID uuid = UUID.randomUUID();
			this.socket.setIdentity(uuid.toString().getBytes());
		}
		
		if (!isJZMQ) {
			// The cast applies before the division: a timeOut of 5,000,000 gives 5000 ms. These
			// socket options are set only off JZMQ, where the JZMQ receive path uses the poller
			// instead.
			this.socket.setReceiveTimeOut((int) this.timeOut/1000);
			this.socket.setSendTimeOut((int) this.timeOut/1000);
		}
		
		this.socket.setLinger(linger);

		if(!this.quite) {
			logger.info("New socket created. => [UUID] "+(this.socket.getIdentity() == null ? "null" : new String(this.socket.getIdentity())));
		}
		
		return SUCC;
	}
	
	protected void clearSocket() {
		if(this.socket != null) {
			if(!this.quite) {
				logger.info("Socket close. => [UUID] "+(this.socket.getIdentity() == null ? "null" : new String(this.socket.getIdentity())));
			}
			
			this.socket.close();
			// Nulling the field is how connect() learns that a new socket must be built.
			this.socket = null;
		}
	}
	
	protected void termContext() {
		if(this.context != null) {
			this.context.term();
			this.context = null;
		}
	}
	
	protected int connect() {
		return connect(this.connectRetry, DEFAULT_SLEEP_BEFORE_RETRY);
	}
	
	/**
	 * Returns SUCC once a socket exists, or FAIL after max_retry attempts or an interrupted sleep.
	 * Trace with max_retry 5 and sleepBeforeRetry 1000: attempt 1 runs at once, attempts 2–5 wait
	 * 1000, 2000, 4000 and 8000 ms, and iteration 6 returns FAIL before sleeping again.
	 */
	protected int connect(int max_retry, long sleepBeforeRetry) {
		int nRetry = 0;
		long sleepTime = 0;
		while(true) {
			nRetry += 1;
			// An existing socket counts as connected without any check, so repeated connect()
			// calls reuse it.
			if(this.socket != null) {
				break;
			}
						
			if(nRetry > max_retry) {
				logger.error("Socket connect error. Limmit retry.");
				return FAIL;
			}

			// The first pass only primes sleepTime. Each later pass sleeps, then doubles the delay
			// for the next one.
			if(sleepTime > 0) {
				try {
					logger.warn("Sleep before retry: ["+sleepTime+"] milliseconds.");
					Thread.sleep(sleepTime);
					// 1 2 4 8 16 ... 단위로 대기함.
					sleepTime = sleepTime << 1;
				} catch (InterruptedException e) {
					e.printStackTrace();
					logger.error("Sleep method error.");
					return FAIL;
				}
			} else {
				sleepTime = sleepBeforeRetry;
			}

			// A failed socket creation still uses up one attempt from the retry count.
			if(createSocket(ZMQ.REQ) == FAIL) {
				continue;
			}
			
			try {
				sockConnect();
			} catch(ZMQException e){
				System.out.println("zmq error connect error");
				// Clearing the socket here makes the next loop pass create a new socket and retry.
				clearSocket();
			} catch(Exception e) {
				logger.error(String.format("Socket connect error! [%s]", this.serverInfo.getCurrServerAddress()));
				clearSocket();
			}
		}
		
		return SUCC;
	}
	
	protected void send(byte[] requestMsg, boolean sndMore) throws IOException {
		int rc = ZMQUtils.sendMsg(this.socket, requestMsg, sndMore);
		if(rc == ZMQUtils.RC_FAIL) {
			logger.error("[FAIL] Send fail!");
			// The socket is closed on failure, so the next exchange reconnects from scratch.
			clearSocket();
			throw new IOException("Error send message.");
		}
	}
	
	@Deprecated
	protected void sendSetTimeOut(byte[] requestMsg, boolean sndMore) throws IOException {
		sendSetTimeOut(requestMsg, this.timeOut, sndMore);
	}
	
	@Deprecated
	protected void sendSetTimeOut(byte[] requestMsg, long nTimeOut, boolean sndMore) throws IOException {
		int rc = ZMQUtils.sendMsgSetTimeOut(this.context, this.socket, requestMsg, nTimeOut, sndMore);
		if(rc == ZMQUtils.RC_FAIL) {
			logger.error("[FAIL] Send fail!");
			clearSocket();
			throw new IOException("Error send message.");
		}
	}
	
	protected byte[] recv() {
		byte[] recvMsg = ZMQUtils.recvMsg(this.socket);
		if(recvMsg == null) {
			logger.error("[FAIL] Receive fail!");
			clearSocket();
		}
		
		return recvMsg;
	}
	
	@Deprecated
	protected byte[] recvSetTimeOut() {
		return recvSetTimeOut(this.timeOut);
	}
	
	@Deprecated
	protected byte[] recvSetTimeOut(long nTimeOut) {
		byte[] recvMsg = ZMQUtils.recvMsgSetTimeOut(this.context, this.socket, nTimeOut);
		if(recvMsg == null) {
			logger.error("[FAIL] Receive fail!");
			clearSocket();
		}
		
		return recvMsg;
	}	
	
	/**
	 * Returns an empty array when the current message has no further frames, and null only when a
	 * read fails, so callers can tell the two apart.
	 */
	protected byte[] recvMore() {
		byte[] recvMsg = null;
		if(this.socket.hasReceiveMore()) {
			recvMsg = ZMQUtils.recvMsg(this.socket);
			if(recvMsg == null) {
				logger.error("[FAIL] Receive fail!");
				clearSocket();
			}
		} else {
			recvMsg = new byte[0];
		}
		return recvMsg;
	}
	
	protected byte[] recvMoreSetTimeOut() {
		return recvMoreSetTimeOut(this.timeOut);
	}
	
	protected byte[] recvMoreSetTimeOut(long nTimeOut) {
		byte[] recvMsg = ZMQUtils.recvMoreSetTimeOut(this.context, this.socket, nTimeOut);
		if(recvMsg == null) {
			logger.error("[FAIL] Receive fail!");
			clearSocket();
		}
		
		return recvMsg;
	}	
	
	/**
	 * Returns the reply, or null if sendMsg is null or every attempt fails. The outer loop runs up
	 * to connectRetry times, and each connect() call can itself try up to connectRetry times, so
	 * with 5 and 5 up to 25 connection attempts can happen.
	 */
	public byte[] msgSendRecv(byte[] sendMsg) {
		
		byte[] recvMsg = null;
		
		if(sendMsg == null) {
			logger.error("Send message is null.");
			return null;
		}
		
		int nRetry = 0;
		while(true) {
			nRetry += 1;
			if(nRetry > this.connectRetry) {
				break;
			}
			
			int rv = connect();
			if(rv == FAIL) {
				logger.error("Socket connect fail!");
				System.out.println("connect fail!");
				continue;
			}
			
			try {
				send(sendMsg, false);
			} catch(IOException e) {
				logger.warn("["+nRetry+"] send fail!");
				clearSocket();
				continue;
			}
			
			// The poller takes timeOut as microseconds under JZMQ only; elsewhere the socket's
			// receive timeout, set from timeOut in createSocket, bounds the wait.
			recvMsg = isJZMQ ? recvSetTimeOut() : recv();
			if(recvMsg != null) {
				break;
			}
			
			System.out.println("recv fail!");
			// A REQ socket must receive a reply before it can send again, so after a missed reply
			// it is discarded and the next pass starts with a new one.
			clearSocket();
		}
		
		return recvMsg;
	}

	/**
	 * The socket is closed before the context is terminated, because ZeroMQ's term waits for open
	 * sockets.
	 */
	public void finalize_zmq() {
		clearSocket();
		termContext();
	}
	
	public long getTimeOut() {
		return timeOut;
	}

	/**
	 * Off JZMQ the value reaches only sockets created afterwards. Under JZMQ it is read on every
	 * receive.
	 */
	public void setTimeOut(long timeOut) {
		this.timeOut = timeOut;
	}

	public long getLingerTime() {
		return lingerTime;
	}

	public void setLingerTime(long lingerTime) {
		this.lingerTime = lingerTime;
	}

	public int getConnectRetry() {
		return connectRetry;
	}

	public void setConnectRetry(int connectRetry) {
		this.connectRetry = connectRetry;
	}

	public boolean isUseZmqIdentity() {
		return useZmqIdentity;
	}

	public void setUseZmqIdentity(boolean useZmqIdentity) {
		this.useZmqIdentity = useZmqIdentity;
	}

	public boolean isQuite() {
		return quite;
	}

	public void setQuite(boolean quite) {
		this.quite = quite;
	}

	public ServerInformation getServerInfo() {
		return serverInfo;
	}

	public void setServerInfo(ServerInformation serverInfo) {
		this.serverInfo = serverInfo;
	}

	public ZMQ.Context getContext() {
		return context;
	}

	public void setContext(ZMQ.Context context) {
		this.context = context;
	}

	public ZMQ.Socket getSocket() {
		return socket;
	}

	public void setSocket(ZMQ.Socket socket) {
		this.socket = socket;
	}

	
}
