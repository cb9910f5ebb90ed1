/*
 * Per-process view of one template: TalvitecSystem.addProcess creates it and feeds it each
 * location and edge of the template, which are wrapped with this process and a running index.
 */
package com.talvitec.model.system;

import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Template;

import java.util.Vector;

public class Process {

	private String name;
	private Template template;
	private Vector<SystemLocation> locations;
	private Vector<SystemEdge> edges;
	private Translator translator;
	private int index;

	Process(String name, int index, Template template, Translator translator) {
		this.name = name;
		this.template = template;
		this.locations = new Vector<>();
		this.edges = new Vector<>();
		this.translator = translator;
		this.index = index;
	}
	
	void addEdge(Edge edge) {
		String sync = (String)edge.getPropertyValue("synchronisation");
		if (sync != null && sync.length() > 0) {
			sync = translator.translate(sync);
		}
		// A non-empty synchronisation label is translated before storing; the index passed is the
		// edge's position, so getEdge(i) returns the edge built with index i.
		edges.add(new SystemEdge(this, edges.size(), sync, edge));
	}
	
	void addLocation(Location location) {
		locations.add(new SystemLocation(this, locations.size(), location));
	}
	
	public SystemEdge getEdge(int edge) {
		return edges.get(edge);
	}

	public SystemLocation getLocation(int i) {
		return locations.get(i);
	}

	/**
	 * Returns the live vector held by this process, not a copy.
	 */
	public Vector<SystemLocation> getLocations() {
		return locations;
	}
	
	public String getName() {
		return name;
	}

	public int getIndex() {
		return index;
	}
	
	public Template getTemplate() {
		return template;
	}

	public Translator getTranslator() {
		return translator; 
	}

}
