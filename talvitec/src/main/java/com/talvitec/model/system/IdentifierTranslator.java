package com.talvitec.model.system;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces each whole identifier that is a parameter name by its argument text, so with "id"
 * mapped to "3" the text "n=id+idx" becomes "n=3+idx". Null text stays null.
 */
public class IdentifierTranslator implements Translator {

	private static final Pattern IDENTIFIER = Pattern.compile("\\b[A-Za-z_]\\w*");

	private Map<String, String> map;

	public IdentifierTranslator(Map<String, String> map) {
		this.map = map;
	}

	public String translate(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = IDENTIFIER.matcher(text);
		StringBuffer s = new StringBuffer();
		while (m.find()) {
			String argument = map.get(m.group());
			m.appendReplacement(s, Matcher.quoteReplacement(argument != null ? argument : m.group()));
		}
		m.appendTail(s);
		return s.toString();
	}

}
