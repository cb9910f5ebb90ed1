package com.talvitec.model.system;

import com.talvitec.engine.LexicalAnalyser;
import com.talvitec.engine.ProtocolException;

import java.io.IOException;
import java.util.Vector;

public class SystemState {

	private Vector<Integer> valueList;
	private Polyhedron myPolyhedron;
	private LocationVector myLocationVector;

	/**
	 * valueList stays null here and in the two-argument constructor. getTextualFormat iterates it,
	 * so only states from create can be written out.
	 */
	public SystemState(TalvitecSystem system) {
		myPolyhedron = new Polyhedron(system);
		myLocationVector = new LocationVector(system);
	}

	public SystemState(LocationVector loc, Polyhedron pol) {
		myLocationVector = loc;
		myPolyhedron = pol;
	}

	/**
	 * Expected layout is the location block, then the polyhedron, then one value per system
	 * variable, each followed by a NEWLINE, with EOB at the end. The number of values must equal
	 * getNoOfVariables.
	 */
	public static SystemState create(TalvitecSystem system, LexicalAnalyser lex) throws ProtocolException, IOException {
		LocationVector loc = LocationVector.create(system, lex);
		// Moves past the location block's closing token before the polyhedron starts reading.
		lex.nextToken();
		Polyhedron pol = Polyhedron.create(system, lex);
		SystemState state = new SystemState(loc, pol);
		state.valueList = new Vector<Integer>();
		for (int i = 0; i < system.getNoOfVariables(); i++) {
			if (lex.nextToken() != LexicalAnalyser.INT) throw new ProtocolException("While reading state");
			state.valueList.add(lex.getValue());
			if (lex.nextToken() != LexicalAnalyser.NEWLINE) throw new ProtocolException("While reading state");
		}
		if (lex.nextToken() != LexicalAnalyser.EOB) throw new ProtocolException("While reading state");
		return state;
	}
    
    public String getTextualFormat() {
	    StringBuffer s = new StringBuffer();
	    s.append(myLocationVector.writeTextualFormat());
	    s.append(myPolyhedron.writeTextualFormat());
	    for (Integer i:valueList) {
		    s.append(i.toString());
		    s.append('\n');
	    }
	    // The final "." has no newline; toString adds one.
	    s.append('.');
	    return s.toString();
    }

	public String toString() {
		return getTextualFormat() + "\n";
    }

	/**
	 * The state as a trace file holds it: the wire format with its final newline.
	 */
	public String toXTRFormat() {
		return getTextualFormat() + "\n";
	}

	/**
	 * States are equal when their wire formats are: the same locations, zone and values.
	 */
	public boolean equals(Object o) {
		return o instanceof SystemState && getTextualFormat().equals(((SystemState)o).getTextualFormat());
	}

	public int hashCode() {
		return getTextualFormat().hashCode();
	}
    
	public String traceFormat() {
		return myLocationVector.traceFormat();
	}
	  
	public LocationVector getLocationVector() {
		return myLocationVector;
	}
    
	public Polyhedron getPolyhedron() {
		return myPolyhedron;
	}
    
	public Vector<Integer> getVariables() {
		return valueList;
	}

}
