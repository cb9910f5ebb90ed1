/*
 * Modal dialog that shows labels as a list of check boxes. The caller uses the static show method,
 * which passes a copy of the caller's flags to the dialog. Row clicks and the All and None buttons
 * change that copy, through the inner model, which also acts as the list's mouse listener. The
 * renderer then draws each row from the same labels and flags arrays. Because the dialog is modal,
 * setVisible blocks, and the caller's array is overwritten only when Ok closed the dialog.
 */
package com.talvitec.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

public class MultiChooser2 extends JDialog {
	private JButton okayButton = new JButton("Ok");

	private JButton cancelButton = new JButton("Cancel");

	private JButton allButton = new JButton("All");

	private JButton noneButton = new JButton("None");

	private JPanel mainPanel = new JPanel(new BorderLayout());

	private JPanel buttonPanel = new JPanel(new FlowLayout());

	private CheckBoxListModel model = new CheckBoxListModel();

	private JList list = new JList(model);

	private JScrollPane scroll = new JScrollPane(list);

	private String[] labels;

	private boolean[] selected;

	/**
	 * Only the Ok button sets this to true, so Cancel or closing the window leaves it false.
	 */
	boolean ok;

	public MultiChooser2(JFrame parent, String title, String[] labels,
			boolean[] selected) {
		// The true argument makes the dialog modal, which is what lets show wait in setVisible
		// until dispose is called.
		super(parent, title, true);
		this.ok = false;
		setLocationRelativeTo(parent);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		this.labels = labels;
		// The model and the renderer read and write these arrays directly by row index, so both
		// must have the same length.
		this.selected = selected;

		this.cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				MultiChooser2.this.dispose();
			}
		});

		this.okayButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ar) {
				ok = true;
				MultiChooser2.this.dispose();
			}
		});

		this.allButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				model.selectAll();
			}
		});

		this.noneButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				model.selectNone();
			}
		});

		buttonPanel.add(allButton);
		buttonPanel.add(noneButton);
		buttonPanel.add(okayButton);
		buttonPanel.add(cancelButton);

		list.setCellRenderer(new CheckBoxRenderer());
		// The model listens for clicks on the list so that it can toggle the flag of the clicked
		// row.
		list.addMouseListener(model);

		mainPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		mainPanel.add(scroll, BorderLayout.CENTER);

		getContentPane().add(mainPanel, BorderLayout.CENTER);
	}

	/**
	 * Returns true and updates selected in place only when the user pressed Ok; otherwise selected
	 * keeps its old values.
	 */
	public static boolean show(JFrame parent, String title, String[] labels,
			boolean[] selected) {
		// The dialog works on a copy, so changes made before Cancel never reach the caller's
		// array.
		boolean[] copy = new boolean[selected.length];
		System.arraycopy(selected, 0, copy, 0, selected.length);
		MultiChooser2 chooser = new MultiChooser2(parent, title, labels, copy);
		chooser.pack();
    // Blocks until one of the buttons or closing the window disposes the dialog.
    chooser.setVisible(true);
		
		if (chooser.ok) {
			System.arraycopy(copy, 0, selected, 0, selected.length);
			return true;
		} else return false;
	}

	class CheckBoxListModel extends AbstractListModel implements MouseListener {
		public void mouseClicked(MouseEvent e) {
			// Only events with a click count of 1 toggle a row, so a double click toggles once:
			// the first event toggles and the second, with count 2, is ignored.
			if (e.getClickCount() == 1) {
				int index = list.locationToIndex(e.getPoint());
				// -1 when the list is empty; a click below the last row is on no row
				if (index < 0 || !list.getCellBounds(index, index).contains(e.getPoint())) {
					return;
				}
				selected[index] = !selected[index];
				// Tells the list that this one row changed so it is drawn again with the new check
				// state.
				fireContentsChanged(this, index, index);
			}
		}

		public void mouseReleased(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mouseEntered(MouseEvent e) {
		}

		public int getSize() {
			return labels.length;
		}

		public Object getElementAt(int index) {
			return labels[index];
		}

		public void selectAll() {
			for (int i = 0; i < selected.length; ++i) {
				selected[i] = true;
			}
			// Reports the whole range as changed so that every row is redrawn.
			fireContentsChanged(this, 0, selected.length - 1);
		}

		public void selectNone() {
			for (int i = 0; i < selected.length; ++i) {
				selected[i] = false;
			}
			fireContentsChanged(this, 0, selected.length - 1);
		}
	}

	/**
	 * One JCheckBox is reused to paint every row, and its text and check state are reset from
	 * labels and selected for each index. The value argument is not used, and rows look the same
	 * whether or not the list has them selected.
	 */
	class CheckBoxRenderer extends JCheckBox implements ListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			setText(labels[index]);
			setSelected(selected[index]);
			setOpaque(false);
			return this;
		}
	}
}
