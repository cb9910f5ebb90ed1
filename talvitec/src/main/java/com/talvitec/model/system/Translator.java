package com.talvitec.model.system;

/**
 * Shows a template's label text for one process: the template's parameters are replaced by the
 * arguments of that process.
 */
public interface Translator {
	String translate(String text);
}
