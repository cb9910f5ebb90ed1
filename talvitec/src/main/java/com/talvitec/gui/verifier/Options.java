/*
 * Reads an XML specification of named options, each boolean or a choice among named values, and
 * adds a menu item for each to the given menu. Menu actions store the new value through setOption,
 * which also resets conflicting options, and then notify OptionsChangedListeners. Values are
 * strings held in a name-to-option map, saved and restored as "name value" lines by
 * getTextualFormat and load. Reloading the specification keeps the current value of every option
 * whose name still appears.
 */
package com.talvitec.gui.verifier;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.EventListenerList;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;

public class Options {

	private EventListenerList listenerList = new EventListenerList();
	private Vector<Option> options = new Vector<Option>(); // vector of Option
	/**
	 * Rebuilt only after the values from the previous specification have been carried over.
	 */
	private Map<String, Option> map = new HashMap<String, Option>(); // name -> Option
	private JMenu menu;

	/**
	 * A named entry with display text, used both as one value of a choice option and as the base
	 * of Option; toString supplies the menu text.
	 */
	class Choice {
		protected String name;
		protected String display;
		protected JMenuItem menuItem;
		public Choice(String name, String display) {
			this.name = name;
			this.display = display;
		}

		public String toString() {
			return display;
		}

		public String getName() {
			return name;
		}

		public void setMenuItem(JMenuItem item) {
			menuItem = item;
		}

		public JMenuItem getMenuItem() {
			return menuItem;
		}
	}

	abstract class Option extends Choice {
		protected String value;
		protected String defaultValue;
		public Option(String name, String display, String value) {
			super(name, display);
			defaultValue = value;
			this.value = value;
		}

		public String toString() {
			return display;
		}

		public String getName() {
			return name;
		}

		public String getDefaultValue() {
			return defaultValue;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Also moves the menu item, once built, to show the new value.
		 */
		public void setValue(String s) {
			value = s;
			updateMenu();
		}

		/**
		 * Called as soon as the item is built, so it starts out showing the current value.
		 */
		public void setMenuItem(JMenuItem item) {
			super.setMenuItem(item);
			updateMenu();
		}

		protected abstract void updateMenu();
	}

	class BooleanOption extends Option {
		public BooleanOption(String name, String display, String value) {
			super(name, display, value);
		}

		/**
		 * Built on first request; the action command is the option name, and a click stores "1" or
		 * "0".
		 */
		public JMenuItem getMenuItem() {
			if (menuItem == null) {
				JCheckBoxMenuItem item = new JCheckBoxMenuItem(display);
				item.setActionCommand(name);
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						boolean state = ((JCheckBoxMenuItem)e.getSource()).getState();
						setOption(e.getActionCommand(), state ? "1" : "0");
						fireOptionsChanged(new OptionsChangedEvent(Options.this));
					}
				});
				setMenuItem(item);
			}
			return menuItem;
		}

		/**
		 * Any value other than "1" leaves the box unchecked.
		 */
		protected void updateMenu() {
			if (menuItem != null && value != null) {
				menuItem.setSelected(value.equals("1"));
			}
		} 
	}

	/**
	 * Shown as a submenu of radio items, one per choice in the order added, grouped so only one is
	 * selected.
	 */
	class ChoiceOption extends Option {
		private Vector choices = new Vector(); // vector of Choice
    
		public ChoiceOption(String name, String display, String value) {
			super(name, display, value);
		}

		protected void updateMenu() {
			if (menuItem != null && value != null && getChoice(value) != null) {
				// Selects the radio item whose choice name equals value. A value that names none
				// of the choices selects nothing.
				getChoice(value).getMenuItem().setSelected(true);
			}
		}

		public List getChoices() {
			return choices;
		}

		public void addChoice(String name, String display) {
			choices.add(new Choice(name, display));
		}

		public Choice getChoice(String name) {
			for (Iterator i = choices.iterator(); i.hasNext(); ) {
				Choice choice = (Choice)i.next();
				if (name.equals(choice.getName())) {
					return choice;
				}
			}
			return null;
		}

		public JMenuItem getMenuItem() {
			if (menuItem == null) {
				JMenu m = new JMenu(display);
				ButtonGroup g = new ButtonGroup();
				for (Iterator j = choices.iterator(); j.hasNext(); ) {
					Choice choice = (Choice)j.next();
					JMenuItem b = new JRadioButtonMenuItem(choice.toString());
					b.setActionCommand(choice.getName());
					m.add(b);
					g.add(b);
					// Stores the option's own name with the clicked choice's name, carried in the
					// action command, as the value.
					b.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							setOption(name, e.getActionCommand()); // *** must be called before firing
							fireOptionsChanged(new OptionsChangedEvent(Options.this));
						}
					});
					choice.setMenuItem(b);
				}
				setMenuItem(m);
			}
			return menuItem;
		}
	}

	public Options(JMenu menu) {
		this.menu = menu;
		setInfoStructure(ClassLoader.getSystemResource("com/talvitec/resource/options.xml"));
	}

	public void setInfoStructure(URL url) {
		setInfoStructure(new InputSource(url.toString()));
	}

	public void setInfoStructure(String info) {
		setInfoStructure(new InputSource(new StringReader(info)));
	}

	private void setInfoStructure(InputSource source) {
		// If parsing fails partway, only the options read before the failure remain, and the map
		// and menu are rebuilt from those.
		options.clear();
		menu.removeAll();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(source);
			// Visits every element in document order, so choices are matched to an option by
			// sequence rather than by nesting.
			NodeIterator i = ((DocumentTraversal)document).createNodeIterator(document.getDocumentElement(), NodeFilter.SHOW_ELEMENT, null, false);
			Node node = i.nextNode();
			while (node != null) {
				if (node.getNodeName().equals("option")) {
					Element element = (Element)node;
					String type = element.getAttribute("type");
					if ("choice".equals(type)) {
						ChoiceOption option = new ChoiceOption(element.getAttribute("name"), element.getAttribute("display"), element.getAttribute("default"));
						// Consumes the run of "choice" elements that directly follows; the first
						// other element is already current, so continue skips the nextNode below.
						for (node = i.nextNode(); node != null && node.getNodeName().equals("choice"); node = i.nextNode()) {
							element = (Element)node;
							option.addChoice(element.getAttribute("name"), element.getAttribute("display"));
						}
						options.add(option);
						continue;
					}
					// Options of any other type are ignored.
					if ("boolean".equals(type)) {
						BooleanOption option = new BooleanOption(element.getAttribute("name"), element.getAttribute("display"), element.getAttribute("default"));
						options.add(option);
					}
				}
				node = i.nextNode();
			}
		} catch (Exception e) {
			// Errors are only reported on standard error; construction still completes.
			System.err.println("error: Cannot read options specification");
		}
		// Done before map.clear, so an option reloaded under the same name keeps its value instead
		// of its default.
		for (Option option : options) {
			Option old = map.get(option.getName());
			if (old != null) {
				option.setValue(old.getValue());
			}
		}
		map.clear();
		for (Option option : options) {
			map.put(option.getName(), option);
			menu.add(option.getMenuItem());
		}
	}

	public void addOptionsChangedListener(OptionsChangedListener ocl) {
		listenerList.add(OptionsChangedListener.class, ocl);   
	}

	public void removeOptionsChangedListener(OptionsChangedListener ocl) {
		listenerList.remove(OptionsChangedListener.class, ocl);
	}

	protected void fireOptionsChanged(OptionsChangedEvent oce) {
		Object[] listeners = listenerList.getListenerList();
		// Walks the pairs from last to first, so the most recently added listener is told first.
		for (int i = listeners.length - 2; i >= 0 ; i -= 2) {
			if (listeners[i] == OptionsChangedListener.class) {
				((OptionsChangedListener)listeners[i + 1]).optionsChanged(oce);
			}
		}
	}

	/**
	 * Any value other than "0" counts as on, including the empty result for a missing trace
	 * option.
	 */
	public boolean traceOn() {
		return !getOption("trace").equals("0");
	}

	public String getOption(String name) {
		Option option = map.get(name);
		if (option != null) {
			return option.getValue();
		} else {
			return "";
		}
	}

	/**
	 * After storing the value, resets the option it conflicts with: trace on excludes
	 * representation "3", and representation "2" excludes reuse "1". Choosing representation "3"
	 * while trace is "1" calls setOption("trace", "0"), which matches no rule, so the recursion
	 * stops there.
	 */
	void setOption(String name, String value) {
		Option option = map.get(name);
		option.setValue(value);
		if (name.equals("trace") && !value.equals("0")) {
			if (getOption("representation").equals("3")) {
				setOption("representation", "0");
			}
		} else if (name.equals("representation") && value.equals("3")) {
			if (!getOption("trace").equals("0")) {
				setOption("trace", "0");
			}
		} else if (name.equals("representation") && value.equals("2")) {
			if (getOption("reuse").equals("1")) {
				setOption("reuse", "0");
			}
		} else if (name.equals("reuse") && value.equals("1")) {
			if (getOption("representation").equals("2")) {
				setOption("representation", "0");
			}
		}
	}

	/**
	 * One line per option in specification order, with no trailing newline.
	 */
	public String getTextualFormat() {
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for (Option option : options) {
			if (!first) {
				sb.append('\n');
			}
			first = false;
			sb.append(option.getName());
			sb.append(' ');
			sb.append(option.getValue());
		}
		return sb.toString();
	}

	/**
	 * Sets the values given in the textual format, e.g. "trace 1\nreuse 0"; names that are not
	 * options here are skipped.
	 */
	public void load(String s) {
		for (String line : s.split("\n")) {
			// The name is the text before the first space and the value everything after it, so
			// "reuse 1" sets reuse to "1".
			Option option = map.get(line.substring(0, Math.max(0, line.indexOf(' '))));
			if (option != null) {
				// Values go straight to the option, so setOption's conflict rules are not applied;
				// listeners are told once, after all lines.
				option.setValue(line.substring(line.indexOf(' ') + 1));
			}
		}
		fireOptionsChanged(new OptionsChangedEvent(this));
	}

}
