package com.talvitec.util.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileHandleTest {

	/** Answers the chooser's next dialog with the file, as a user typing its name would. */
	private static void answer(JFileChooser chooser, File file) {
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
	void savingFindsExistingFilesAndCompletesTheExtension(@TempDir Path dir) throws Exception {
		FileHandle handle = new FileHandle(null, "Query File");
		GUIFileFilter xta = new GUIFileFilter("xta", "XTA"), xml = new GUIFileFilter("xml", "XML");
		handle.addFilter(xta);
		handle.addFilter(xml);
		// The last filter added is the chooser's current one, compared by identity when saving.
		assertSame(xml, handle.getFileChooser().getFileFilter());

		File file = dir.resolve("net.xml").toFile();
		handle.setName(file.getPath());
		assertFalse(handle.exists() || handle.isFile() || handle.canWrite());
		try (OutputStream out = handle.outStream()) {
			out.write('x');
		}
		assertTrue(handle.exists() && handle.isFile() && handle.canWrite());
		assertEquals(dir.toFile().getAbsolutePath(), handle.getDirName());
		assertEquals("net.xml", handle.getName());
		handle.setName(null);
		assertFalse(handle.exists() || handle.hasFile());
		assertNull(handle.fullName());
		assertNull(handle.outStream());

		answer(handle.getFileChooser(), dir.resolve("queries").toFile());
		assertTrue(handle.chooseSaveFile("Save Queries As", "q"));
		assertEquals(dir.resolve("queries.q").toString(), handle.fullName());
		answer(handle.getFileChooser(), dir.resolve("b.Q").toFile());
		assertTrue(handle.chooseSaveFile("Save Queries As", "q"));
		assertEquals(dir.resolve("b.Q").toString(), handle.fullName());
	}
}
