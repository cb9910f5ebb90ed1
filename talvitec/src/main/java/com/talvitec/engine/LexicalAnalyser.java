package com.talvitec.engine;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Splits engine output into newlines, words, integers and end-of-block lines. Each byte becomes
 * one char, and carriage returns are dropped.
 */
public class LexicalAnalyser {
	public static final int NEWLINE = 0;
	public static final int EOB = 1;
	public static final int WORD = 2;
	public static final int BLOCK = 3;
	public static final int INT = 4;
	public static final int ERROR_EOL = 10;
	private static final char EOS = (char) 0;
	private static final char NL = (char) 10;
	private static final char CR = (char) 13;
	private static final char SPACE = (char) 32;
	private static final char DOT = '.';
	private String word;
	private int token;
	/**
	 * One character read ahead of the last token. SPACE means nothing is held.
	 */
	private char peak;
	/**
	 * True when the next character starts a line; a dot ends a block only in that position.
	 */
	private boolean freshline;
	private char cb[] = new char[256]; // character buffer
	private byte bb[] = new byte[2048]; // byte buffer
	private int offset = 0;
	private int bytes = 0;	
	private int value;
	private InputStream in;
	
	public LexicalAnalyser(InputStream input) {
		in = input;
		freshline = true;
		peak = SPACE;
	}
	
	public int getToken() { return token; }
	public String getWord() { return word; }
	public int getValue() { return value; }
	public boolean atBeginning() { return freshline; }
	
	private void fill() throws IOException {
		bytes = in.read(bb);
		offset = 0;
	}
	
	/**
	 * Reads a block of text until a single dot on a line by itself. The block
	 * may be empty. The dot is not included in the block. A block is terminated
	 * by a single dot followed by a newline.
	 * 
	 * @return block text
	 * @throws IOException
	 */
	public String readBlock() throws IOException {
		StringBuffer s = new StringBuffer();
		int i = 0;
		boolean eob = false; // dot seen on line
		// Uses the held character if there is one. For example, "a\n.\n" yields "a\n" and ".\n"
		// yields an empty block; the dot line itself is never included.
		cb[i] = (peak == SPACE) ? read() : peak;
		while (!eob) {
			if (cb[i] == EOS) {
				throw new IOException("Server connection lost");
			}
			eob = freshline && (cb[i] == DOT);
			freshline = (cb[i] == NL);
			
			// add character
			i++;
			if (i == cb.length) {
				s.append(cb, 0, cb.length);
				i = 0;
			}
			cb[i] = read();
			// check if end-of-block
			eob = eob && (cb[i] == NL);
		}

		// copy rest, then drop the dot, which may already have gone out with a full buffer
		s.append(cb, 0, i);
		s.setLength(s.length() - 1);
		word = s.toString();
		token = BLOCK;
		freshline = true;
		return word;
	}

	public String readLine() throws IOException {
		StringBuffer s = new StringBuffer();
		int i = 0;
		cb[i] = (peak == SPACE) ? read() : peak;
		while (cb[i] != NL) {
			if (cb[i] == EOS) {
				throw new IOException("Server connection lost");
			}
			// add character
			i++;
			if (i == cb.length) {
				s.append(cb, 0, cb.length);
				i = 0;
			}
			cb[i] = read();
		}

		// copy rest
		s.append(cb, 0, i);
		freshline = true;
		return s.toString();
	}

	/**
	 * Returns EOS once the stream ends, and on every call after that. Each byte is one char from 0
	 * to 255, so there is no multi-byte decoding.
	 */
	public char read() throws IOException {
		do {
			if (offset >= bytes) {
				// buffer exhausted - fill
				fill();
				if (bytes == -1) {
					return EOS;
				}
			}
			char c = (char) (bb[offset++] & 0xFF);
			if (c != CR) {
				return c;
			}
		} while (true);
	}

	public int nextToken() throws IOException {
		char c;
		int sign = 1;
		int i = 0; // char buf ptr
		boolean firsttoken = freshline; // flag at begin of token

		freshline = false;
		// remove leading spaces
		c = (peak == SPACE) ? read() : peak;
		while (c == SPACE) {
			c = read();
		}
		peak = SPACE;

		switch (c) {
		case NL:
			freshline = true;
			token = NEWLINE;
			return NEWLINE;
		// End of stream where a token should start means the connection is gone.
		case EOS:
			throw new IOException("Server connection lost");
		case DOT:
			c = read();
			// A dot ends the block only as the first token of a line and when directly followed by
			// a newline. Otherwise it starts a word.
			if (firsttoken && (c == NL)) {
				freshline = true;
				token = EOB;
				return EOB;
			} else {
				// rare case - a word (in an error message) that begins with a
				// dot
				cb[i++] = DOT;
			}
			break;
		case '-':
			sign = -1;
			cb[i++] = c;
			c = read();
			// flow through

		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			value = 0;
			// "-12 " gives INT -12. A digit run followed by anything other than a space, newline
			// or end of stream is read again as a word, so "12ab" gives WORD "12ab", and a dash
			// with no digits is a word too.
			while (c >= '0' && c <= '9') {
				value = 10 * value + (c - '0');
				if (i == cb.length) {
					cb = Arrays.copyOf(cb, 2 * i);
				}
				cb[i++] = c;
				c = read();
			}
			// test if we actually have a integer
			if (cb[i - 1] != '-' && (c == EOS || c == SPACE || c == NL)) {
				value = sign * value;
				// The terminator is kept in peak, so a newline after the number still yields its
				// own NEWLINE token.
				peak = c;
				token = INT;
				return INT;
			}
			// the token is actually a word
		}

		while (c != EOS && c != SPACE && c != NL) {
			if (i == cb.length) {
				cb = Arrays.copyOf(cb, 2 * i);
			}
			cb[i++] = c;
			c = read();
		}
		peak = c;
		token = WORD;
		word = new String(cb, 0, i);
		return WORD;
	}
}
