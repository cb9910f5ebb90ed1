package com.talvitec.engine;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * This abstract class is used by other classes to read from and write to 
 * the stream connection to the verification engine.
 *
 */
public class AbstractEngineRequest implements EngineRequest {
	/**
	 * String that terminates a reply from the engine.
	 */
	protected static final String EOR = ".";
	protected static final String PROTOCOL_ERROR = "Server violated protocol"; 
	protected BufferedWriter out;
	private LexicalAnalyser lex;

	/**
	 * Used to set a stream between this client and the engine
	 */
	public void execute(BufferedWriter writer, InputStream input) throws Throwable {
		try {
			out = writer;
			lex = new LexicalAnalyser(input);
			implementation();
		}
		catch (Throwable e) {
			error(e);
		}
	}

	protected LexicalAnalyser getLexer() {
		return lex;
	}
	
	protected void error(Throwable e) throws Throwable {
		throw e;
	}
	
	protected void implementation() throws Throwable {
	}
	
	protected void flush() throws IOException {
		out.flush();
	}

	private void readError() throws EngineException, IOException {
		throw new EngineException(lex.readBlock());
	}

	protected void skipBlock() throws IOException {
		lex.readBlock();
	}
	
	/**
	 * Expects a line holding one word. On "ok" it returns with the reply body still unread, for
	 * the caller to parse. On "error" the following block becomes the EngineException message. Any
	 * other word has its block skipped before throwing, so the next reply still starts at a line
	 * boundary.
	 */
	protected void waitForReply() throws EngineException, ProtocolException, IOException {
		if (lex.nextToken() != LexicalAnalyser.WORD)
			throw new ProtocolException(PROTOCOL_ERROR +": Did expect 'ok' or 'error', but got a token of type "+lex.getToken());
		String word = lex.getWord();
		if (lex.nextToken() != LexicalAnalyser.NEWLINE)
			throw new ProtocolException(PROTOCOL_ERROR +": Expected a new line but got a token of type "+lex.getToken());
		
		if (word.equals("ok")) return;
		if (word.equals("error")) {
			readError();
			return;
		}
		skipBlock();
		throw new ProtocolException(PROTOCOL_ERROR +": Did expect 'ok' or 'error', but got '"+word+"'");
	}
	
	/**
	 * Each call writes one line; nothing reaches the engine until flush().
	 */
	protected void write(String s) throws IOException {
		out.write(s);
		out.write('\n');
	}

}
