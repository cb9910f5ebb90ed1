/*
 * Tests the lexer on byte streams: the tokens of a reply line, blocks that end at a line holding
 * only a dot, and errors when the stream stops early. Each case builds a fresh analyser through
 * lexer.
 */
package com.talvitec.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class LexicalAnalyserTest {

	private static LexicalAnalyser lexer(String text) {
		return new LexicalAnalyser(new ByteArrayInputStream(text.getBytes()));
	}

	@Test
	void tokensOfAReplyLine() throws IOException {
		// "12ab" is expected as a WORD, not an INT, and ".x" as a word, because its dot is not
		// alone on a line; the "\r\n" gives one NEWLINE.
		LexicalAnalyser lex = lexer("ok -12 12ab .x\r\n.\n");
		assertEquals(LexicalAnalyser.WORD, lex.nextToken());
		assertEquals("ok", lex.getWord());
		assertEquals(LexicalAnalyser.INT, lex.nextToken());
		assertEquals(-12, lex.getValue());
		assertEquals(LexicalAnalyser.WORD, lex.nextToken());
		assertEquals("12ab", lex.getWord());
		assertEquals(LexicalAnalyser.WORD, lex.nextToken());
		assertEquals(".x", lex.getWord());
		assertEquals(LexicalAnalyser.NEWLINE, lex.nextToken());
		assertEquals(LexicalAnalyser.EOB, lex.nextToken());
	}

	@Test
	void blocksEndAtADotLineOfTheirOwn() throws IOException {
		LexicalAnalyser lex = lexer("a.\n.b\n.\n.\n");
		// Dots inside a line stay in the block, which keeps its newlines; the next lone dot line
		// gives the empty block.
		assertEquals("a.\n.b\n", lex.readBlock());
		assertEquals("", lex.readBlock());
		// A 255-character line, two of them, and one of 256 must all come back whole.
		String text = "x".repeat(254) + "\n";
		for (String s : new String[] { text, text + text, "y" + text }) {
			assertEquals(s, lexer(s + ".\n").readBlock());
		}
	}

	@Test
	void theStreamEndingInsideABlockOrALineIsAnError() {
		assertThrows(IOException.class, () -> lexer("ok\nno end").readBlock());
		assertThrows(IOException.class, () -> lexer("no newline").readLine());
	}
}
