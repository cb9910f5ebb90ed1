/*
 * Checks that FileHandle's save dialog adds the .q extension to a name typed without one. A Swing
 * timer answers the modal chooser on the event thread while chooseSaveFile waits.
 */
package com.talvitec.util.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileHandleTest {

	/** Answers the chooser's next dialog with the file, as a user typing its name would. */
	private static void answer(JFileChooser chooser, File file) {
		// Must start before chooseSaveFile opens the dialog; it polls every 50 ms and stops at the
		// first tick that finds the chooser showing.
		Timer timer = new Timer(50, null);
		timer.addActionListener(e -> {
			if (chooser.isShowing()) {
				timer.stop();
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
		timer.start();
	}

	@Test
	void savingCompletesTheExtension(@TempDir Path dir) throws Exception {
		FileHandle handle = new FileHandle(null, "Query File");
		answer(handle.getFileChooser(), dir.resolve("queries").toFile());
		assertTrue(handle.chooseSaveFile("Save Queries As", "q"));
		assertEquals(dir.resolve("queries.q").toString(), handle.fullName());
		// b.Q is kept as given, so the extension match ignores case.
		answer(handle.getFileChooser(), dir.resolve("b.Q").toFile());
		assertTrue(handle.chooseSaveFile("Save Queries As", "q"));
		assertEquals(dir.resolve("b.Q").toString(), handle.fullName());
	}
}
