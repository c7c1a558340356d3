package stubs.nlpserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.apache.lucene.analysis.ko.KoreanTokenizer;
import org.apache.lucene.analysis.ko.tokenattributes.PartOfSpeechAttribute;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * STAND-IN for the NLP analysis server that 001_trendmap's NLPClient talks to; the real server is
 * outside code. It binds a ZeroMQ REP socket and answers each request in the client's wire format
 * (big-endian ints; a string is its 4-byte byte length, then its MS949 bytes):
 * request opcode, docId, title, body, tag, optional field;
 * reply result, opcode, docId, title, body, tag.
 * Opcodes 1 and 8 give every morpheme of Lucene's Korean tokenizer as surface/POS, opcode 2 the
 * nouns alone; any other opcode fails with 0x80000001, a document too large with 0xC0000000.
 */
public class NLPServer implements Runnable {
    public static final int MAX_TEXT_BYTES = 64 * 1024;
    public static final int RESULT_SERVER_FAILURE = 0x80000001;
    public static final int RESULT_TOO_LARGE = 0xC0000000;
    private static final Charset MS949 = Charset.forName("MS949");

    private final ZContext context = new ZContext();
    private final ZMQ.Socket socket = context.createSocket(SocketType.REP);

    public NLPServer(String address) {
        socket.bind(address);
    }

    @Override
    public void run() {
        byte[] request;
        while ((request = socket.recv(0)) != null) {
            socket.send(answer(request), 0);
        }
    }

    static byte[] answer(byte[] request) {
        ByteBuffer in = ByteBuffer.wrap(request);
        int opcode = in.getInt();
        String docId = getString(in);
        int textStart = in.position();
        String[] texts = { getString(in), getString(in), getString(in) };
        int result = 0;
        if (in.position() - textStart - 3 * Integer.BYTES > MAX_TEXT_BYTES) {
            result = RESULT_TOO_LARGE;
        } else if (opcode != 1 && opcode != 2 && opcode != 8) {
            result = RESULT_SERVER_FAILURE;
        }
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(result);
            out.writeInt(opcode);
            putString(out, docId);
            for (String text : texts) {
                putString(out, result == 0 ? analyse(text, opcode == 2) : "");
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every morpheme as surface/POS, or with nounsOnly the surfaces of the NNG and NNP morphemes.
     */
    static String analyse(String text, boolean nounsOnly) throws IOException {
        StringBuilder out = new StringBuilder();
        try (KoreanTokenizer tokenizer = new KoreanTokenizer()) {
            CharTermAttribute term = tokenizer.addAttribute(CharTermAttribute.class);
            PartOfSpeechAttribute pos = tokenizer.addAttribute(PartOfSpeechAttribute.class);
            tokenizer.setReader(new StringReader(text));
            tokenizer.reset();
            while (tokenizer.incrementToken()) {
                String tag = pos.getLeftPOS().name();
                if (nounsOnly && !tag.equals("NNG") && !tag.equals("NNP")) {
                    continue;
                }
                out.append(out.length() == 0 ? "" : " ").append(term).append(nounsOnly ? "" : "/" + tag);
            }
            tokenizer.end();
        }
        return out.toString();
    }

    private static String getString(ByteBuffer in) {
        byte[] bytes = new byte[in.getInt()];
        in.get(bytes);
        return new String(bytes, MS949);
    }

    private static void putString(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(MS949);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * Usage: NLPServer [address], tcp://*:5570 when none is given.
     */
    public static void main(String[] args) {
        String address = args.length > 0 ? args[0] : "tcp://*:5570";
        NLPServer server = new NLPServer(address);
        System.out.println("NLP server stand-in listening on " + address);
        server.run();
    }
}
