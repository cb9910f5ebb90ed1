/*
 * Parses one problem report from the engine into a kind, the model element concerned, a start and
 * end line and column, and a message. The constructor expects the lexer to have just read the kind
 * as a word, then reads a newline, a path word, a newline, four integers, a newline and the
 * message block, throwing ProtocolException on any other token. getElement walks the path down
 * from the document.
 */
package com.talvitec.engine;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Nail;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Template;

import java.io.IOException;
import java.util.Scanner;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

public class Problem {
	private String type;
	private Element element;
	private int fline;
	private int fcolumn;
	private int lline;
	private int lcolumn;
	private String msg;
	
	public String getType() {
		return type;
	}
	
	public String getMessage() {
		return msg;
	}
	
	public Element getElement() {
		return element;
	}
	
	public int getFirstLine() {
		return fline;
	}

	public int getFirstColumn() {
		return fcolumn;
	}
	
	public int getLastLine() {
		return lline;
	}
	
	public int getLastColumn() {
		return lcolumn;
	}
	
	private static final String ERROR = "While reading problem report"; 
	
	private int readInt(LexicalAnalyser lex) throws ProtocolException, IOException {
		if (lex.nextToken() != LexicalAnalyser.INT) {
			throw new ProtocolException(ERROR);
		}
		return lex.getValue();
	}

	private String readWord(LexicalAnalyser lex) throws ProtocolException, IOException {
		if (lex.nextToken() != LexicalAnalyser.WORD) {
			throw new ProtocolException(ERROR);
		}
		return lex.getWord();
	}

	private void readNL(LexicalAnalyser lex) throws ProtocolException, IOException {
		if (lex.nextToken() != LexicalAnalyser.NEWLINE) {
			throw new ProtocolException(ERROR);
		}
	}
	
	
	public Problem(Document document, LexicalAnalyser lex) throws ProtocolException, IOException {
		if (lex.getToken() != LexicalAnalyser.WORD) {
			throw new ProtocolException(ERROR);
		}
		type = lex.getWord().intern();
		readNL(lex);
		element = getElement(document,readWord(lex));
		readNL(lex);
		
		// Read in the order first line, first column, last line, last column, all on one line.
		fline = readInt(lex);
		fcolumn = readInt(lex);
		lline = readInt(lex);
		lcolumn = readInt(lex);
		readNL(lex);
		msg = lex.readBlock();
		System.err.println(element+" "+msg);
	}

	/**
	 * Returns the index-th child of class c, counting from 1 and skipping children of other
	 * classes; with children Location, Edge, Location, index 2 and Location.class give the third
	 * child. Null when parent is not a Node or has too few matches.
	 */
	protected Node getChild(Element parent, int index, Class c) {
		if (!(parent instanceof Node))
			return null;
		Node p = ((Node) parent).getFirst();
		while (p != null && !c.isInstance(p))
			p = p.getNext();
		while (p != null && index > 1) {
			do
				p = p.getNext();
			while (p != null && !c.isInstance(p));
			index--;
		}
		return p;
	}
	
	protected Element getElement(Document document, String path) {
		System.err.println(path);
		// Each step is a name with an optional [n] index or [@kind="x"] selector; findInLine skips
		// the separators, so "/nta/template[2]/location[3]" gives the document, its second
		// template, then that template's third location.
		Pattern p = Pattern
				.compile("(\\w+)(\\[((\\d+)|@kind=\"(\\w+)\")\\])?");
		Scanner in = new Scanner(path);
		Element e = document;
		// The walk stops once a step yields null; an unknown step name returns null at once, while
		// init, source and target leave the current element as it is.
		while (in.hasNext() && e != null) {
			in.findInLine(p);
			MatchResult result = in.match();
			String name = result.group(1);
			String digits = result.group(4);
			int i = digits == null ? 1 : Integer.parseInt(digits);
			String kind = result.group(5);
			if (name.equals("nta")) {
				e = document;
			} else if (name.equals("declaration")) {
				e = e.getProperty(name);
			} else if (name.equals("template")) {
				e = getChild(e, i, Template.class);
			} else if (name.equals("instantiation")) {
				e = e.getProperty(name);
			} else if (name.equals("system")) {
				e = e.getProperty(name);
			} else if (name.equals("name")) {
				e = e.getProperty(name);
			} else if (name.equals("parameter")) {
				e = e.getProperty(name);
				// location i
			} else if (name.equals("location")) {
				e = getChild(e, i, Location.class);
				// init
			} else if (name.equals("init")) {
				// transition i
			} else if (name.equals("transition")) {
				e = getChild(e, i, Edge.class);
				// label
			} else if (name.equals("label")) {
				String[] kinds = new String[] { "invariant", "guard",
						"synchronisation", "assignment" };
				if (kind != null) {
					e = e.getLocalProperty(kind);
				} else {
					// Without a kind, the index counts only the label kinds set locally, in the
					// order invariant, guard, synchronisation, assignment: on an edge with a guard
					// and an assignment, label[2] gives the assignment.
					Element hit = null;
					for (String k : kinds) {
						if (e.isPropertyLocal(k)) {
							if (i == 1) {
								hit = e.getProperty(k);
							}
							i--;
						}
					}
					e = hit;
				}
			} else if (name.equals("urgent")) {
				e = e.getProperty(name);
			} else if (name.equals("source") || name.equals("target")) {
				// edge nodes
			} else if (name.equals("nail")) {
				e = getChild(e, i, Nail.class);
				// not supported
			} else {
				return null;
			}
		}
		return e;
	}
	
	public String toString() {
		return type+"\n"+element+"\n"+fline+" "+fcolumn+" "+lline+" "+lcolumn+msg+"\n";
	}
	
}
