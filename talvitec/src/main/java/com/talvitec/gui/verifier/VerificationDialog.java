/*
 * Shows a non-modal dialog with a "Processing query" message, a changeable note, a progress bar
 * and a single Cancel button while a query runs. The dialog wraps a JOptionPane. Closing the
 * window sets the pane's value to null. The pane's value changes are passed on to the listener
 * given at construction, but only while the dialog is visible. Callers construct it, call
 * showDialog, then update it through setNote, setProgressBarLength and setPresentValue.
 */
package com.talvitec.gui.verifier;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class VerificationDialog extends JDialog {
	private JLabel note;
	private JProgressBar progress;

	private JFrame parent;
	private PropertyChangeListener buttonListener;

	/**
	 * Construct new VerificationDialog with given parent and given listener to
	 * button events.
	 */
	public VerificationDialog(JFrame parent, PropertyChangeListener theListener) {
		// Passing false makes the dialog non-modal, so showDialog returns at once and the caller
		// can keep updating the note and progress.
		super(parent, "TALVITEC Model Checker", false);

		this.parent = parent;
		buttonListener = theListener;

		createDialog();
	}

	private void createDialog() {
		note = new JLabel("Please wait...");
		progress = new JProgressBar();

		// The options array replaces the YES_NO buttons with one Cancel button; pressing it sets
		// the pane's value to "Cancel".
		final JOptionPane pane = new JOptionPane(new Object[] { "Processing query", note,
				progress }, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION, null,
				new String[] { "Cancel" });
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(pane, BorderLayout.CENTER);
		pack();

		setLocationRelativeTo(parent);

		addWindowListener(new WindowAdapter() {
			boolean gotFocus = false;

			@Override
			public void windowClosing(WindowEvent we) {
				// A close is thus reported to the listener as a null value, which tells it apart
				// from the "Cancel" label.
				pane.setValue(null);
			}

			@Override
			public void windowActivated(WindowEvent we) {
				// Once window gets focus, set initial focus
				if (!gotFocus) {
					// The flag limits this to the first activation, so later refocusing does not
					// move focus back to the button.
					pane.selectInitialValue();
					gotFocus = true;
				}
			}
		});

		pane.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				// Forward value changes of the option pane to the listener while
				// the dialog is shown
				if (isVisible() && (event.getSource() == pane)
						&& (event.getPropertyName().equals(JOptionPane.VALUE_PROPERTY) || event
								.getPropertyName().equals(JOptionPane.INPUT_VALUE_PROPERTY))) {
					buttonListener.propertyChange(event);
				}
			}
		});
	}

	/**
	 * Open VerificationDialog.
	 */
	public void showDialog() {
		setVisible(true);
	}

	public void setNote(String text) {
		note.setText(text);
		// Repacking resizes the dialog so a longer note still fits.
		pack();
	}

	public void setProgressBarLength(int length) {
		// The progress bar's minimum stays at its default of 0, so setPresentValue values are
		// shown as a share of this length.
		progress.setMaximum(length);
	}

	public void setPresentValue(int value) {
		progress.setValue(value);
	}
}
