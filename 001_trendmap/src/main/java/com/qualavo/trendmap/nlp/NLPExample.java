package com.qualavo.trendmap.nlp;

import com.qualavo.trendmap.server.zmq.ServerInformation;

import java.io.IOException;

/**
 * Sends one document to an NLP analysis server with each of NLPClient's three operations and
 * prints the replies.
 *
 * Usage: NLPExample serverAddress docId title body tag [optionalField]
 */
public class NLPExample {

	interface Operation {
		NLPOutput call() throws IOException, NLPException;
	}

	public static void main(String[] args) {
		if(args.length < 5) {
			System.err.println("Usage: NLPExample serverAddress docId title body tag [optionalField]");
			System.exit(1);
		}
		final String address = args[0], docId = args[1];
		final NLPInput in = new NLPInput();
		in.setTitle(args[2]);
		in.setBody(args[3]);
		in.setTag(args[4]);
		in.setOptionalField(args.length > 5 ? args[5] : "");

		final NLPClient client = new NLPClient();
		client.setServerInfo(new ServerInformation() {
			public String getServerAddress() { return address; }
			public String getCurrServerAddress() { return address; }
		});
		print("MorphemeAnalysis", () -> client.MorphemeAnalysis(docId, in));
		print("MorphemeAnalysisForKnowledge", () -> client.MorphemeAnalysisForKnowledge(docId, in));
		print("WordMining", () -> client.WordMining(docId, in));
		client.finalize_zmq();
	}

	// Prints at once: the client's next call clears the buffers that the output holds.
	static void print(String name, Operation operation) {
		try {
			NLPOutput out = operation.call();
			System.out.println("== " + name + ": result=" + out.getResult() + ", opcode=" + out.getOpCode() + ", docId=" + out.getDocId());
			System.out.println("title [" + out.getTitleString() + "]");
			System.out.println("body  [" + out.getBodyString() + "]");
			System.out.println("tag   [" + out.getTagString() + "]");
		} catch(NLPException e) {
			System.out.println("== " + name + ": NLPException type=" + e.getType() + ", " + e.getMessage());
		} catch(IOException e) {
			System.out.println("== " + name + ": " + e);
		}
	}
}
