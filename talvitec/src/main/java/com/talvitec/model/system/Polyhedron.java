package com.talvitec.model.system;

import com.talvitec.engine.LexicalAnalyser;
import com.talvitec.engine.ProtocolException;

import java.io.IOException;
import java.util.Vector;

/**
 * The clock zone of a state as the engine sends it: constraints x_i - x_j < c or <= c, one line
 * "i j c s" each (s = 1 for <, 0 for <=), closed by a "." line. Index 0 is the zero clock and
 * index k the system's clock k-1. A pair that is not listed has no bound.
 */
public class Polyhedron {

	private static final int INFINITY = Integer.MAX_VALUE;

	private TalvitecSystem system;
	private Vector<int[]> constraints;

	/**
	 * A zone without constraints on the system's clocks.
	 */
	public Polyhedron(TalvitecSystem system) {
		this.system = system;
		this.constraints = new Vector<int[]>();
	}

	/**
	 * Entered with the first token already read. The closing "." is consumed, so the next
	 * nextToken() gives what follows the polyhedron.
	 */
	public static Polyhedron create(TalvitecSystem system, LexicalAnalyser lex) throws ProtocolException, IOException {
		Polyhedron pol = new Polyhedron(system);
		while (lex.getToken() != LexicalAnalyser.EOB) {
			int[] constraint = new int[4];
			for (int k = 0; k < 4; k++) {
				if ((k == 0 ? lex.getToken() : lex.nextToken()) != LexicalAnalyser.INT)
					throw new ProtocolException("While reading polyhedron");
				constraint[k] = lex.getValue();
			}
			if (lex.nextToken() != LexicalAnalyser.NEWLINE) throw new ProtocolException("While reading polyhedron");
			pol.constraints.add(constraint);
			lex.nextToken();
		}
		return pol;
	}

	/**
	 * The constraints as they were read, then ".", e.g. "1 0 5 0\n0 1 0 0\n.\n".
	 */
	public String writeTextualFormat() {
		StringBuffer s = new StringBuffer();
		for (int[] c : constraints) {
			s.append(c[0] + " " + c[1] + " " + c[2] + " " + c[3] + "\n");
		}
		s.append(".\n");
		return s.toString();
	}

	private String clock(int i) {
		return i == 0 ? "0" : system.getClockName(i - 1);
	}

	/**
	 * One constraint a line, e.g. "x <= 5\nx >= 0".
	 */
	public String toString() {
		StringBuffer s = new StringBuffer();
		for (int[] c : constraints) {
			if (s.length() > 0) {
				s.append('\n');
			}
			if (c[1] == 0) {
				s.append(clock(c[0]) + (c[3] == 1 ? " < " : " <= ") + c[2]);
			} else if (c[0] == 0) {
				s.append(clock(c[1]) + (c[3] == 1 ? " > " : " >= ") + (-c[2]));
			} else {
				s.append(clock(c[0]) + " - " + clock(c[1]) + (c[3] == 1 ? " < " : " <= ") + c[2]);
			}
		}
		return s.toString();
	}

	/**
	 * Every entry x_i - x_j of the closed zone, one a line, with "< inf" where there is no bound.
	 * Clocks are never negative, so 0 - x <= 0 holds for every clock x.
	 */
	public String dbmAsString() {
		// A bound is kept as c * 2 + 1 for <= c and c * 2 for < c, so a smaller number is tighter.
		int n = system.getNoOfClocks() + 1;
		int[][] dbm = new int[n][n];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				dbm[i][j] = (i == j || i == 0) ? 1 : INFINITY;
			}
		}
		for (int[] c : constraints) {
			dbm[c[0]][c[1]] = Math.min(dbm[c[0]][c[1]], c[2] * 2 + (c[3] == 1 ? 0 : 1));
		}
		for (int k = 0; k < n; k++) {
			for (int i = 0; i < n; i++) {
				for (int j = 0; j < n; j++) {
					if (dbm[i][k] != INFINITY && dbm[k][j] != INFINITY) {
						int sum = ((dbm[i][k] >> 1) + (dbm[k][j] >> 1)) * 2 + (dbm[i][k] & dbm[k][j] & 1);
						dbm[i][j] = Math.min(dbm[i][j], sum);
					}
				}
			}
		}
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				if (i != j) {
					if (s.length() > 0) {
						s.append('\n');
					}
					s.append(clock(i) + " - " + clock(j));
					if (dbm[i][j] == INFINITY) {
						s.append(" < inf");
					} else {
						s.append(((dbm[i][j] & 1) == 0 ? " < " : " <= ") + (dbm[i][j] >> 1));
					}
				}
			}
		}
		return s.toString();
	}

}
