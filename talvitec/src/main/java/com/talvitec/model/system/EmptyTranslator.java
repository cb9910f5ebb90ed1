package com.talvitec.model.system;

/**
 * Leaves the text as it is, for templates shown without a process.
 */
public class EmptyTranslator implements Translator {

	public String translate(String text) {
		return text;
	}

}
