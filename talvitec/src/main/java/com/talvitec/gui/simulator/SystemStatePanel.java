package com.talvitec.gui.simulator;

import com.talvitec.gui.canvas.GraphicsElement;
import com.talvitec.model.system.Polyhedron;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.util.MultiChooser2;
import com.talvitec.util.ObservablePointer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the current state of the system (the variables state) in
 * a panel.
 */
public class SystemStatePanel extends JPanel {
// Members
    /**
     * The text area into which the system state is shown.
     */
    private JTextArea myText;
    
    /**
     * A scrollpane to contain the text area.
     */
    private JScrollPane textScrollPane;
    
    /**
     * Pointer to the system, which this panel shows.
     */
    private ObservablePointer system;
    
    /**
     * Pointer to the current state of the system.
     */
    private ObservablePointer currState;
    
    /**
     * Menubar belonging to the window.
     */
    private JMenuBar menuBar;
    
    /**
     * The menu containing the "Variables..." and "Full DBM" items.
     */
    private JMenu varMenu;
    
    /**
     * The menu item for choosing the visible variables.
     */
    private JMenuItem mit;
    
    /**
     * The dbm menu.
     */
    private JCheckBoxMenuItem dbm;
    
    /**
     * Starts true, so the full DBM is shown until the "Full DBM" item is unticked.
     */
    boolean showFullDBM = true;
    
    /**
     * The old visibility of the variables.
     */
    private boolean[] oldVisible;
    
    /**
     * An array telling which of the variables that are visible.
     */
    private boolean[] visible;
    
    /**
     * Determines whether the foreground colour of the variables window
     * should be highlighted.
     */
    private boolean restrictedZoneFlag = false;
    
// Constructors
    /**
     * Creates a <code>SystemStatePanel</code>. The visible variables are
     * initially set to "all".
     *
     * @param system A pointer to the system, which this panel will show.
     * @param state A pointer to the current state of the system.
     */
    public SystemStatePanel(ObservablePointer system,
            ObservablePointer state) {
        super(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder("Variables"));
        myText = new JTextArea(0, 10);
        myText.setEditable(false);
        myText.
                setBackground(GraphicsElement.PROCESS_FILL_COL);
        myText.setForeground(Color.BLACK);
        textScrollPane = new JScrollPane(myText,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        add(textScrollPane, BorderLayout.CENTER);

        this.system = system;
        // A new system can change the variable count, so the menu items' enabled state and the
        // visibility array are rebuilt.
        system.addObserver(new Observer() {
                               public void update(Observable o, Object arg) {
                                   createMenus(); // system availability
                                   createVisibleArray(); // number of variables
                               }
                           });

        this.currState = state;
        // Every change of the state pointer redraws the text.
        state.addObserver(new Observer() {
                              public void update(Observable o, Object arg) {
                                  showState();
                              }
                          });
        // Sizes the visibility array now in case the pointer already holds a system.
        createVisibleArray();
    }
    
    private TalvitecSystem getSystem() {
        return (TalvitecSystem)system.dereference();
    }
    
    /**
     * Sets the menubar for this window, and adds the variables selection
     * and full DBM items to the fourth menu of the menubar.
     *
     * @param newMenuBar The menubar for the window that contains this panel.
     */
    public void setMenuBar(JMenuBar newMenuBar) {
        // Set the menu bar
        menuBar = newMenuBar;
      
        // The menu into which the items are inserted.
        varMenu = (JMenu)menuBar.getSubElements()[3];

        // Add a line that says "Variables..."
        mit = varMenu.add(new JMenuItem("Variables..."));
        // Both items start disabled; createMenus enables them only when a system exists.
        mit.setEnabled(false);
        mit.addActionListener(new ActionListener() {
                                  public void actionPerformed(ActionEvent ae) {
                                      selectVariables();
                                  }
                              });
        
        // JMenu.add returns the item it was given, so the cast holds.
        dbm = (JCheckBoxMenuItem)varMenu.add(new JCheckBoxMenuItem("Full DBM"));
        dbm.setMnemonic('D');
        // The check mark must match the flag, because the listener below flips the flag rather
        // than reading the item.
        dbm.setState(showFullDBM);
        dbm.setEnabled(false);
        dbm.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
              showFullDBM = !showFullDBM;
              showState();
           }
        });
                              
        // Enable the menu items if a system exists
        createMenus();
    }
    
    /**
     * Width is fixed at 100 pixels; only the height comes from the layout.
     */
    public Dimension getPreferredSize() {
        return new Dimension(100, super.getPreferredSize().height);
    }
    
    public Dimension getMinimumSize() {
        return new Dimension(100, super.getMinimumSize().height);
    }
    
    /**
     * Shows the current variables state.
     *
     */
    void showState() {
        // A null state clears the text.
        if (getState() != null) {
            StringBuffer s = new StringBuffer();
            Vector<Integer> v = getState().getVariables();
        
            // Show the variables
            for (int i = 0; i < v.size(); i++) {
                // A null array means every variable is shown. Otherwise it is indexed by variable
                // number, so it must have at least as many entries as the state has variables.
                if (visible == null || visible[i]) {
                    s.append(getSystem().getVariableName(i));
                    s.append(" = ");
                    s.append(v.get(i).toString());
                    s.append("\n");
                }
            }
            
            Polyhedron p = getState().getPolyhedron();
            // The full DBM form or the polyhedron's own toString form, chosen by the menu check
            // box.
            if (showFullDBM) s.append(p.dbmAsString());
            else s.append(p.toString());
            
            s.append("\n");
            myText.setText(s.toString());
        } else {
            myText.setText("");
        }
    }
    
    /**
     * Open a window where the user can select which variables that
     * should show up in the variables panel.
     *
     */
      private void selectVariables() {
        // Names are listed in variable-index order, so entry i of the dialog matches visible[i].
        int no = getSystem().getNoOfVariables();
        String[] variables;
        
        // Generate the list of variable names.
        variables = new String[no];
        for (int i = 0; i < no; i++) {
            variables[i] = getSystem().getVariableName(i);
        }
        
        // Bring up a dialog to choose visible variables
        if (MultiChooser2.show(
                (JFrame)menuBar.getTopLevelAncestor(),
                "Visible Variables", variables, visible)) {
            // Redraws only when MultiChooser2.show returns true.
            showState();
        }
    }
    /**
     * Enables the menu items if a system exists.
     */
    private void createMenus() {
        // Menu item for making all or selected variables visible
        mit.setEnabled(getSystem() != null);
        dbm.setEnabled(getSystem() != null);
    }
        
    /**
     * Creates the visible variables list.
     *
     */
    private void createVisibleArray() {
        if (getSystem() != null) {
            int no = getSystem().getNoOfVariables();
            // Initialize all variables to be visible.
            if (visible == null || no != visible.length) {
                visible = new boolean[no];
                // Counts down from no - 1 to 0.
                for (int i = no; i-- > 0;) {
                    visible[i] = true;
                }
            }
        } else {
            // With no system the array is dropped, and showState then treats every variable as
            // visible.
            visible = null;
        }
    }
    
    /**
     * Generate a String suitable for making a menu with a slector for
     * visible variables.
     *
     * @param varName A name of a variable at a certain position in the
     *                variables list.
     *
     * @return A string saying "Show <Variable Name>".
     */
    private String menuDisplayLine(String varName) {
        return "Show " + varName;
    }
    
    /**
     * Extracts the variable name from a String created with the
     * function <code>menuDisplayLine</code>.
     *
     * @param menuDisplayLine A string as returned from
     *                       <code>menuDisplayLine</code>.
     *
     * @return menuDisplayLine with "Show " stripped off the front.
     */
    private String extractVarName(String menuDisplayLine) {
        // 5 is the length of "Show ", so this undoes menuDisplayLine: "Show x" gives "x".
        return menuDisplayLine.substring(5);
    }
    
    /**
     * Returns the current state of the system.
     *
     * @return The current state.
     */
    private SystemState getState() {
        return (SystemState)currState.dereference();
    }
    
    /**
     * Determines whether the foreground colour of the variables window
     * should be highlighted in blue.
     *
     * @param value True if the foreground colour should be blue, false
     *              if it should be black.
     */
    public void setRestrictedZoneFlag(boolean value) {
        // The colour is reset only when the flag actually changes.
        if (value != restrictedZoneFlag) {
            restrictedZoneFlag= value;
            if (value) {
                myText.setForeground(new Color(49,101,255));
            } else {
                myText.setForeground(Color.BLACK);
            }
        }
    }

}
