package com.talvitec.engine;

import com.talvitec.model.core2.Document;
import com.talvitec.model.io2.XMLWriter;
import com.talvitec.model.system.IdentifierTranslator;
import com.talvitec.model.system.TalvitecSystem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class RequestSyntaxCheck extends AbstractEngineRequest
{
    protected Document document;

    /**
     * Subclasses override this to run the same exchange under another request name.
     */
    protected String getRequest() { return "syntaxCheck"; }

    public RequestSyntaxCheck(Document doc) {
	document = doc;
    }

    /**
     * Starts at the current token rather than the next one, so the caller must already have
     * advanced. Words are collected until the first other token, which must be NEWLINE; the list is
     * empty if the current token is not a word.
     */
    private Vector readIds(final LexicalAnalyser lex) throws IOException, ProtocolException {
        Vector ids = new Vector();
        while (lex.getToken() == LexicalAnalyser.WORD) {
            ids.addElement(lex.getWord());
            lex.nextToken();
        }
        if (lex.getToken() != LexicalAnalyser.NEWLINE) {
            throw new ProtocolException("While reading identifiers");
	}
        return ids;
    }

    /**
     * The current token must be a word, and the token after it must be a newline.
     */
    private String readId(final LexicalAnalyser lex) throws ProtocolException, IOException {
        String result;
        if (lex.getToken() != LexicalAnalyser.WORD)
            throw new ProtocolException("While reading ID");
        result = lex.getWord();
        if (lex.nextToken() != LexicalAnalyser.NEWLINE)
            throw new ProtocolException("While reading ID");
        return result;
    }

    protected void implementation()
        throws EngineException, ProtocolException, IOException
    {
        write(getRequest());
        try {
            document.accept(new XMLWriter(out));
        } catch (Exception e) {
            throw new EngineException("Cannot generate XML: " + e.getMessage());
        }
        // The newline and dot close the XML body.
        write("\n");
        write(".");
        flush();

        waitForReply();

        Vector<Problem> problems = new Vector<Problem>();
        LexicalAnalyser lex = getLexer();
        // Problems are parsed until the first end of block.
        while (lex.nextToken() != LexicalAnalyser.EOB) {
            problems.add(new Problem(document,lex));
        }
        // A second immediate end means no system was built, and only the problems are reported
        // through noSystem.
        if (lex.nextToken() != LexicalAnalyser.EOB) {
            TalvitecSystem system = new TalvitecSystem(document);
            system.setVariables(readIds(lex));
            lex.nextToken();
            system.setClocks(readIds(lex));
            while (lex.nextToken() != LexicalAnalyser.EOB) {
                String processName = readId(lex);
                lex.nextToken();
                String templateName = readId(lex);
                Map<String, String> map = new HashMap<String, String>();
                // Each argument is the rest of the line after its parameter name; a repeated
                // parameter keeps its last argument.
                while (lex.nextToken() != LexicalAnalyser.EOB) {
                    String parameter = readId(lex);
                    String argument = lex.readLine();
                    map.put(parameter,argument);
                }
                system.addProcess(processName,
                        templateName,
                        new IdentifierTranslator(map));
            }
            finished(problems,system);
        } else {
            noSystem(problems);
        }
	}

    /**
     * Called with parsed problems and a system if succesful.
     */
    protected void finished(Vector<Problem> problems, TalvitecSystem system) {}

    /**
     * Called with parsed problems if unsuccesful.
     */
    protected void noSystem(Vector<Problem> problems) {}

}
