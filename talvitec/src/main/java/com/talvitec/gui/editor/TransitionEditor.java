/*
 * Dialog for editing an edge's guard, synchronisation and assignment text: it fills three text
 * areas from those properties, lays them out beside labels in a grid, and on close writes the
 * trimmed texts back through one execute call before disposing itself. The position reported to
 * the base class is the midpoint of the edge's source and target.
 */
package com.talvitec.gui.editor;

import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * Editor dialog for edges.
 */
public class TransitionEditor extends EditorBase {

  private JTextArea guardTextArea;
  private JTextArea synchronizationTextArea;
  private JTextArea assignmentTextArea;

  /**
   * Integer midpoint of source and target x, e.g. 10 and 25 give 17.
   */
  protected int getElementX() {
    Edge edge = (Edge)element;
    Element source = edge.getSource();
    Element target = edge.getTarget();
    int x1 = source.getX();
    int x2 = target.getX();
    return (x1+x2)/2;
  }

  protected int getElementY() {
    Edge edge = (Edge)element;
    Element source = edge.getSource();
    Element target = edge.getTarget();
    int y1 = source.getY();
    int y2 = target.getY();
    return (y1+y2)/2;
  }


  /**
   * insertFields runs after the base constructor, since it reads the element's properties and adds
   * to editorPanel.
   */
  public TransitionEditor(JFrame frame, Element theElement) {
    super(frame, theElement, "Edit Edge", "xml/Editor.xml");
    insertFields(frame);
  }


  private void insertFields(JFrame frame) {
    guardTextArea = new JTextArea(3,30);
    guardTextArea.setCaretColor(Color.black);
    guardTextArea.setText(getStringProperty("guard"));

    synchronizationTextArea = new JTextArea(3,30);
    synchronizationTextArea.setCaretColor(Color.black);
    synchronizationTextArea.setText(getStringProperty("synchronisation"));

    assignmentTextArea = new JTextArea(3,30);
    assignmentTextArea.setCaretColor(Color.black);
    assignmentTextArea.setText(getStringProperty("assignment"));

    String[] left = { "Guard:", "Sync:", "Update: " };
    JComponent[] right = { guardTextArea, synchronizationTextArea, assignmentTextArea };

    GridBagLayout grid = new GridBagLayout();
    JPanel panel = new JPanel(grid);

    GridBagConstraints c = new GridBagConstraints();
    // One constraints object is reused for every cell, so each field is set again on every pass.
    c.anchor = GridBagConstraints.NORTHWEST;

    for(int i = 0; i < 3; i++) {
      JLabel label = new JLabel(left[i], SwingConstants.LEFT);
      // Mnemonics come from each label's first letter: G, S and U.
      label.setDisplayedMnemonic(left[i].charAt(0));
      label.setLabelFor(right[i]);
      c.gridx = 0; c.gridy = i;
      // Labels keep their size while the scroll panes in column 1 take all extra width and height.
      c.fill = GridBagConstraints.NONE;
      c.weightx = 0.0;
      c.weighty = 0.0;
      panel.add(label, c);

      JScrollPane pane = new JScrollPane(right[i],
          JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
          JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

      c.gridx = 1; 
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1.0;
      c.weighty = 1.0;
      panel.add(pane, c);
    }

    editorPanel.add(panel);
    pack();
    setLocationRelativeTo(frame);
  }

  /**
   * All three properties go in a single execute call, each with x offset -60 and y offsets -30,
   * -15 and 0, 15 apart.
   */
  protected void closeEditor() {
    getDocument().execute
      (createPositionedCommand("guard", guardTextArea.getText().trim(), -60, -30),
       createPositionedCommand("synchronisation", synchronizationTextArea.getText().trim(), -60, -15),
       createPositionedCommand("assignment", assignmentTextArea.getText().trim(), -60, 0));

    dispose();
  }
}
