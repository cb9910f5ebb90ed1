package com.talvitec.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MainOptionsTest {

	@Test
	void settingsLoadIntoMainUnderPrefixMain() {
		Main.serverHost = "example.invalid";
		Main.serverPort = 4711;
		Main.nativeOnly = true;
		Main.defaultEditorZoom = 0.5;
		TalvitecOptions.getOptionsFrom(Main.class, "main");
		Main.serverHost = "localhost";
		Main.serverPort = 2350;
		Main.nativeOnly = false;
		Main.defaultEditorZoom = 1.0;
		// Another prefix leaves Main as it is.
		TalvitecOptions.loadOptionsInto(Main.class, "msc");
		assertEquals(2350, Main.serverPort);
		TalvitecOptions.loadOptionsInto("com.talvitec.gui.Main", "main");
		assertEquals("example.invalid", Main.serverHost);
		assertEquals(4711, Main.serverPort);
		assertTrue(Main.nativeOnly);
		assertEquals(0.5, Main.defaultEditorZoom);
		Main.serverHost = "localhost";
		Main.serverPort = 2350;
		Main.nativeOnly = false;
		Main.defaultEditorZoom = 1.0;
		// The stored options go back to the defaults, in case a later test saves them.
		TalvitecOptions.getOptionsFrom(Main.class, "main");
	}
}
