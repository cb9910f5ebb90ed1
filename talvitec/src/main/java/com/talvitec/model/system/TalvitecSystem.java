/*
 * Models a system as the templates of a document, the processes built from them, and the names of
 * its variables and clocks. The document constructor indexes the cloned document's templates by
 * name. addProcess is then called once per process in process order, since each process takes the
 * next index and its locations get indices in the template's visiting order, which
 * LocationVector.create relies on.
 */
package com.talvitec.model.system;

import com.talvitec.model.core2.AbstractVisitor;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.PrototypeDocument;
import com.talvitec.model.core2.Template;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class TalvitecSystem {
	
	private Vector<Process> processes;
	private Vector<String> variables;
	private Vector<String> clocks;
	
	private Map<String, Template> templates;
	private Document document;
	
	public TalvitecSystem() {
		processes = new Vector<Process>();
		templates = new HashMap<String, Template>();
		clocks = new Vector<String>();
		variables = new Vector<String>();
		document = null;
	}

	public TalvitecSystem(Document aDocument) {
		try {
			document = (Document)aDocument.clone();
			// The clone, not the caller's document, gets the fresh prototype.
			document.setPrototype(new PrototypeDocument());
		} catch (CloneNotSupportedException e) {
			assert false;
		}
		
		clocks = new Vector<String>();
		processes = new Vector<Process>();
		templates = new HashMap<String, Template>();
		variables = new Vector<String>();
		Node node = document.getFirst();
		while (node != null) {
			// Templates are keyed by their name property; a later template with a duplicate name
			// replaces the earlier one.
			templates.put((String)node.getPropertyValue("name"), (Template)node);
			node = node.getNext();
		}
	}
	
	public void setVariables(Vector<String> value) {
		variables = value;
	}

	public void setClocks(Vector<String> value) {
		clocks = value;
	}

	public void addProcess(String processName, String templateName, Translator translator) {
		Node node = document.getFirst();
		// Linear search by name, so the first matching template wins, unlike the map built in the
		// constructor.
		while (node != null && !templateName.equals(node.getPropertyValue("name"))) {
			node = node.getNext();
		}
		assert node != null : "Template " + templateName + " not found.";
		
		final Process p = new Process(processName, processes.size(), (Template)node, translator);
		node.acceptSafe(new AbstractVisitor() {
			public void visitLocation(Location location) {
				p.addLocation(location);
			}
			
			public void visitEdge(Edge edge) {
				p.addEdge(edge);
			}
		});
		processes.add(p);
	}
	
	public Process getProcess(int process) {
		return processes.get(process);
	}

	public SystemEdge getEdge(int process, int edge) {
		return getProcess(process).getEdge(edge);
	}

	public SystemLocation getLocation(int process, int location) {
		return getProcess(process).getLocation(location);
	}

	public int getNoOfProcesses() {
		return processes.size();
	}
	
	/**
	 * Returns the first process with that name, or -1 when none matches.
	 */
	public int getProcessIndex(String id) {
		for (int i = 0; i < processes.size(); i++) {
			if (id.equals(getProcess(i).getName())) 
				return i;
		}
		return -1;
	}
	
	/**
	 * SystemState.create reads exactly this many values, so the list set by setVariables fixes the
	 * state layout.
	 */
	public int getNoOfVariables() {
		return variables.size();
	}
	
	public String getVariableName(int i) {
		return variables.get(i);
	}
	
	public int getNoOfClocks() {
		return clocks.size();
	}
	
	public String getClockName(int i) {
		return clocks.get(i);
	}
	
	public String getLocationName(int i, int j) {
		return getProcess(i).getLocation(j).getName() ;
	}

	public Document getDocument() {
		return document;
	}
}
