/*
 * Holds the current location of each process, slot i for process i. create fills it from a lexer,
 * writeTextualFormat writes the matching block of one location index per line closed by a dot
 * line, and toString and traceFormat give readable tuples.
 */
package com.talvitec.model.system;

import com.talvitec.engine.LexicalAnalyser;
import com.talvitec.engine.ProtocolException;

import java.io.IOException;

public class LocationVector {
	
	/**
	 * Sized to the process count by the constructor but null until create fills it.
	 */
	private SystemLocation[] locations;
	
	public LocationVector(TalvitecSystem system) {
		locations = new SystemLocation[system.getNoOfProcesses()];
	}

	/**
	 * Reads one location number per process, in process order. Each number must be an INT
	 * followed by a NEWLINE, and the block must close on EOB. Number parse failures are rethrown
	 * as ProtocolException.
	 */
	public static LocationVector create(TalvitecSystem system, LexicalAnalyser lex) throws ProtocolException, IOException {
		LocationVector loc = new LocationVector(system);
		try {
		    // The caller must have moved the lexer onto the first INT; each pass consumes INT and
		    // NEWLINE, then steps on, so EOB must be current after the loop.
		    for (int i = 0; i < loc.locations.length; i++) {
			if (lex.getToken() != LexicalAnalyser.INT) throw new ProtocolException("While reading location vector");
			loc.locations[i] = system.getLocation(i, lex.getValue());
			if (lex.nextToken() != LexicalAnalyser.NEWLINE) throw new ProtocolException("While reading location vector");
			lex.nextToken();
		    }
		    if (lex.getToken() != LexicalAnalyser.EOB) throw new ProtocolException("Expected end of block");
		    return loc;
		} catch (NumberFormatException e) {
		    throw new ProtocolException(e.getMessage());
		}
	    }

	public String writeTextualFormat() {
		StringBuffer s = new StringBuffer("");
		for (SystemLocation location:locations) {
			s.append(String.valueOf(location.getIndex()));
			s.append('\n');
		}
		s.append(".\n");
		return s.toString();
	}

	public String toString() {
		return convertToString(false);
	}
	
	private String convertToString(boolean isShort) {
		StringBuffer s = new StringBuffer("(");
		boolean first = true;
		for (SystemLocation location:locations) {
			if (first) {
				first = false;
			} else {
				s.append(", ");
			}
			if (!isShort) {
				s.append(location.getProcess().getName() + ".");
			}
			String name = location.getName();
			// Null or empty names print as a dash: process P at location idle and process Q at an
			// unnamed location give (P.idle, Q.-), or (idle, -) in trace form.
			s.append(name != null && name.length() != 0 ? name : "-");
		}
		s.append(")");
		return s.toString();
	}

	public String traceFormat() {
		return convertToString(true);
	}

	public int size() {
		return locations.length;
	}

	public SystemLocation get(int i) {
		return locations[i];
	}

}
