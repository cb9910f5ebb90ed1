package com.talvitec.util.files;

import com.talvitec.util.StringUtils;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * A file name together with the file chooser that picks it. The chooser and its filters are kept
 * between uses, so it opens in the last directory with the last filter.
 */
public class FileHandle {
    private Component parent;

    private JFileChooser chooser = new JFileChooser();

    /** The current file, or null when there is none. */
    private File file;

    public FileHandle(Component parent, String description) {
        this.parent = parent;
        chooser.getAccessibleContext().setAccessibleDescription(description);
    }

    /** Adds a filter to the chooser and makes it the selected one. */
    public void addFilter(FileFilter filter) {
        chooser.addChoosableFileFilter(filter);
        chooser.setFileFilter(filter);
    }

    /**
     * Shows the chooser, starting at the current file, with the title on the dialog and its
     * approve button. Returns true and takes the chosen file when the user approves.
     */
    public boolean ask(String title) {
        chooser.setSelectedFile(file);
        if (chooser.showDialog(parent, title) != JFileChooser.APPROVE_OPTION) {
            return false;
        }
        file = chooser.getSelectedFile();
        return true;
    }

    /**
     * Asks for a file to save to; a name without the extension gets it, e.g. "net" gives "net.q".
     */
    public boolean chooseSaveFile(String title, String extension) {
        if (!ask(title)) {
            return false;
        }
        if (!StringUtils.endsWithIgnoreCase(fullName(), "." + extension)) {
            setNew(getDirName(), getName() + "." + extension);
        }
        return true;
    }

    public JFileChooser getFileChooser() {
        return chooser;
    }

    /** Sets the current file by its path; null leaves no file. */
    public void setName(String path) {
        file = (path == null) ? null : new File(path);
    }

    public void setNew(String dir, String name) {
        file = new File(dir, name);
    }

    /** Forgets the current file. */
    public void renew() {
        file = null;
    }

    public boolean hasFile() {
        return file != null;
    }

    /** The absolute path of the current file, or null. */
    public String fullName() {
        return (file == null) ? null : file.getAbsolutePath();
    }

    public String getDirName() {
        return file.getAbsoluteFile().getParent();
    }

    /** The file name without its directory. */
    public String getName() {
        return file.getName();
    }

    public boolean exists() {
        return file != null && file.exists();
    }

    public boolean isFile() {
        return file != null && file.isFile();
    }

    public boolean canWrite() {
        return file != null && file.canWrite();
    }

    /** A stream writing the current file, or null when there is none. */
    public OutputStream outStream() throws IOException {
        return (file == null) ? null : new FileOutputStream(file);
    }

    /** A stream reading the current file, or null when there is none. */
    public InputStream inStream() throws IOException {
        return (file == null) ? null : new FileInputStream(file);
    }
}
