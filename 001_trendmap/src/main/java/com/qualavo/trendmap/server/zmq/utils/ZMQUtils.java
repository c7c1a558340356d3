/*
 * Static helpers wrap ZeroMQ socket sends and receives so that failures come back as an int status
 * or a null buffer, with each failure logged. The timed variants use the given context to create a
 * poller with one slot. They register the socket for writability or readability, wait up to
 * nTimeOut, and check that slot's event. Then they call the plain sendMsg or recvMsg.
 * recvMoreSetTimeOut reads a further frame only when the socket reports that more frames of the
 * current multipart message are pending. No state is shared between calls except the static
 * logger.
 */
package com.qualavo.trendmap.server.zmq.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeromq.ZMQ;
import org.zeromq.ZMQ.Context;
import org.zeromq.ZMQ.Poller;
import org.zeromq.ZMQ.Socket;

public class ZMQUtils {

    private static Logger logger = LoggerFactory.getLogger(ZMQUtils.class);

    /**
     * Results for the send helpers: callers compare against these codes rather than a boolean.
     */
    public static final int RC_FAIL = -1;
    public static final int RC_SUCC = 0;

    public static int sendMsg(Socket socket, byte[] sendBuff, boolean sndMore) {

        if (socket == null) {
            logger.error("Null parameter: [socket]");
            return RC_FAIL;
        }

        if (sendBuff == null) {
            logger.error("Null parameter: [sendBuff] in sendMsg");
            return RC_FAIL;
        }

        boolean retValue = true;

        // SNDMORE marks this frame as non-final, so the next send continues the same multipart
        // message; flag 0 sends the last or only frame.
        if (sndMore) retValue = socket.send(sendBuff, ZMQ.SNDMORE);
        else retValue = socket.send(sendBuff, 0);

        if (retValue) return RC_SUCC;
        else return RC_FAIL;
    }

    public static int sendMsgSetTimeOut(Context context, Socket socket, byte[] sendBuff, final long nTimeOut, boolean sndMore) {

        if (context == null) {
            logger.error("Null parameter: [context]");
            return RC_FAIL;
        }

        if (socket == null) {
            logger.error("Null parameter: [socket]");
            return RC_FAIL;
        }

        if (sendBuff == null) {
            logger.error("Null parameter: [sendBuff] in sendMsgSetTimeOut");
            return RC_FAIL;
        }

        // Zero is accepted and makes the poll return at once; negative values are rejected, so a
        // caller cannot ask these helpers to wait without limit.
        if (nTimeOut < 0) {
            logger.error("Wrong parameter: [nTimeOut: " + nTimeOut + "]");
            return RC_FAIL;
        }

        Poller poller = null;
        if ((poller = context.poller(1)) == null) {
            logger.error("[FAIL] Create poller.");
            return RC_FAIL;
        }

        // Closing the poller on every way out releases its selector.
        try {
            int pos;
            if ((pos = poller.register(socket, Poller.POLLOUT)) < 0) {
                logger.error("[FAIL] register.");
                return RC_FAIL;
            }

            // poll returns how many registered items have events. Zero means the wait ended with
            // the socket not writable, and negative means an error; in both cases nothing is sent.
            if (poller.poll(nTimeOut) <= 0) {
                logger.error("[FAIL] poll");
                return RC_FAIL;
            }

            // A positive count alone does not prove writability, so the event for this socket's
            // slot is checked before sending.
            if (poller.pollout(pos) == false) {
                logger.error("[FAIL] different mask.");
                return RC_FAIL;
            }

            // The final status comes from sendMsg, whose null checks have already been passed
            // here.
            return sendMsg(socket, sendBuff, sndMore);
        } finally {
            poller.close();
        }
    }

    public static byte[] recvMsg(Socket socket) {

        if (socket == null) {
            logger.error("Null parameter: [socket]");
            return null;
        }

        // Flag 0 waits for a frame; a null result is treated as failure and passed on to the
        // caller as null.
        byte[] buff = socket.recv(0);

        if (buff == null) {
            logger.error("[FAIL] receive.");
            return null;
        }

        return buff;
    }

    public static byte[] recvMsgSetTimeOut(Context context, Socket socket, final long nTimeOut) {

        if (context == null) {
            logger.error("Null parameter: [context]");
            return null;
        }

        if (socket == null) {
            logger.error("Null parameter: [socket]");
            return null;
        }

        if (nTimeOut < 0) {
            logger.error("Wrong parameter: [nTimeOut: " + nTimeOut + "]");
            return null;
        }

        Poller poller = null;
        if ((poller = context.poller(1)) == null) {
            logger.error("[FAIL] Create poller.");
            return null;
        }

        try {
            int pos;
            // The poll-then-check sequence matches sendMsgSetTimeOut but waits for readability, so
            // recvMsg returns an already queued frame.
            if ((pos = poller.register(socket, Poller.POLLIN)) < 0) {
                logger.error("[FAIL] register.");
                return null;
            }

            if (poller.poll(nTimeOut) <= 0) {
                logger.error("[FAIL] poll");
                return null;
            }

            if (poller.pollin(pos) == false) {
                logger.error("[FAIL] different mask.");
                return null;
            }

            return recvMsg(socket);
        } finally {
            poller.close();
        }
    }

    public static byte[] recvMoreSetTimeOut(Context context, Socket socket, final long nTimeOut) {

        if (context == null) {
            logger.error("Null parameter: [context]");
            return null;
        }

        if (socket == null) {
            logger.error("Null parameter: [socket]");
            return null;
        }

        if (nTimeOut < 0) {
            logger.error("Wrong parameter: [nTimeOut: " + nTimeOut + "]");
            return null;
        }

        Poller poller = null;
        if ((poller = context.poller(1)) == null) {
            logger.error("[FAIL] Create poller.");
            return null;
        }

        try {
            int pos;
            if ((pos = poller.register(socket, Poller.POLLIN)) < 0) {
                logger.error("[FAIL] register.");
                return null;
            }

            if (poller.poll(nTimeOut) <= 0) {
                logger.error("[FAIL] poll");
                return null;
            }

            if (poller.pollin(pos) == false) {
                logger.error("[FAIL] different mask.");
                return null;
            }

            // hasReceiveMore refers to the frame last read on this socket. For example, after
            // reading the first frame of a two-frame message it is true and the second frame is
            // returned; after the last frame it is false and an empty array is returned. That
            // empty array differs from the null returned on failure.
            if (socket.hasReceiveMore()) return ZMQUtils.recvMsg(socket);
            else return new byte[0];
        } finally {
            poller.close();
        }
    }

    /**
     * Prints the length of an empty array, then the result of sendMsg with a null socket, which
     * takes the RC_FAIL path.
     */
    public static void main(String[] args) {
        byte[] emptyBuff = new byte[0];
        System.out.println(emptyBuff.length);

        System.out.println("" + sendMsg(null, "null".getBytes(), false));
    }

}
