package com.talvitec.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LexicalAnalyserTest {

	private static LexicalAnalyser lexer(String text) {
		return new LexicalAnalyser(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
	}

	@Test
	void tokensOfAReplyLine() throws IOException {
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
		assertEquals("a.\n.b\n", lex.readBlock());
		assertEquals("", lex.readBlock());
		String text = "x".repeat(254) + "\n";
		for (String s : new String[] { text, text + text, "y" + text }) {
			assertEquals(s, lexer(s + ".\n").readBlock());
		}
	}

	@Test
	void wordsKeepTheirDashTheirLengthAndTheirBytesInTheirOwnLexer() throws IOException {
		String longWord = "w".repeat(300);
		LexicalAnalyser lex = lexer("-x - " + longWord + " caf\u00e9\n");
		LexicalAnalyser other = lexer("other\n");
		assertEquals(LexicalAnalyser.WORD, lex.nextToken());
		assertEquals(LexicalAnalyser.WORD, other.nextToken());
		assertEquals("-x", lex.getWord());
		assertEquals(LexicalAnalyser.WORD, lex.nextToken());
		assertEquals("-", lex.getWord());
		lex.nextToken();
		assertEquals(longWord, lex.getWord());
		lex.nextToken();
		assertEquals("caf\u00e9", lex.getWord());
	}

	@Test
	void theStreamEndingInsideABlockOrALineIsAnError() {
		assertThrows(IOException.class, () -> lexer("ok\nno end").readBlock());
		assertThrows(IOException.class, () -> lexer("no newline").readLine());
	}
}
