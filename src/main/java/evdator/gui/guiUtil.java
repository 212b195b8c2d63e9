/*
 * Gathers Swing helpers on top of the inherited thunderheadeng utilities: icons and cursors
 * resolved under evdator/icons/, menu items and toolbar buttons built from actions, and cell
 * decoration for lists and combos. Each mutually exclusive set of items gets its own ButtonGroup
 * per call. Decoration runs from decorateComboRenderer into decorateCellRenderer, which asks the
 * object's tree-view entry point for font, visibility, icons and errors. decorateIcons and
 * chooseErrorIcons then overlay a warning or error marker, and formatErrors builds an HTML
 * tooltip. The two error icon sets are static and loaded once. Other helpers format unit values in
 * the app's unit system, measure or shorten text, build HTML labels and combos, and dispatch
 * generic container adds.
 */
package evdator.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.DecoratedIcon;
import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.Pair;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.material.Material;
import evdator.data.schematics.SimError;
import evdator.feature.props.IDisplayProp;
import evdator.treeview.TVEntryPoint;
import evdator.treeview.Util;
import evdator.unitsystem.UnitSystem;
import evdator.util.MerlinUtil;

public class guiUtil extends thunderheadeng.gui.guiUtil {
	public static final int ICON_HEIGHT = 16;

	public static String getFileNameNoExt(String filename) {
		// Only the last dot counts, so "data.tar.gz" gives "data.tar" and a name without a dot
		// comes back unchanged. A name that starts with its only dot, such as ".cfg", gives an
		// empty string.
		int extix = filename.lastIndexOf('.');
		if (extix < 0) { return filename; }
		return filename.substring(0, extix);
	}

	public static ImageIcon loadMerlinIcon(String name) { return loadMerlinIcon(name, -1); }

	public static ImageIcon loadMerlinIcon(String name, int maxDimension) {
		return loadIcon("evdator/icons/" + name, maxDimension);
	}

	public static Cursor createMerlinCursor(String key, String filename, int hotspotx, int hotspoty) {
		return createCursor(key, "evdator/icons/" + filename, hotspotx, hotspoty);
	}

	public static JCheckBoxMenuItem createSelectableMenuItem(SelectableAction action) {
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
		// The action is also the item listener, so it hears each change to the checkbox's state.
		item.addItemListener(action);
		return item;
	}

	public static JRadioButtonMenuItem[] createRbMenuItemMutexGroup(SelectableAction... actions) {
		JRadioButtonMenuItem[] items = new JRadioButtonMenuItem[actions.length];
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < actions.length; i++) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(actions[i]);
			items[i] = (JRadioButtonMenuItem) initMenuItem(item, actions[i], group);
		}
		return items;
	}

	public static JRadioButtonMenuItem[] createRbMenuItemMutexGroup(
			Collection<? extends SelectableAction> actions) {
		// The collection is copied to an array in its iteration order, and that order becomes the
		// order of the returned items.
		return createRbMenuItemMutexGroup(actions.toArray(new SelectableAction[actions.size()]));
	}

	public static JToggleButton createToolbarToggleButton(SelectableAction action) {
		JToggleButton button = new JToggleButton(action);
		initToolbarBtn(action, button);
		button.addItemListener(action);
		return button;
	}

	public static JButton createToolbarButton(Action action) {
		JButton btn = new JButton(action);
		initToolbarBtn(action, btn);
		return btn;
	}

	/**
	 * Only buttons whose action has a small icon are changed: their text is cleared so the icon
	 * stands alone. NAME becomes the tooltip only when the short description is null or blank.
	 * Buttons without an icon keep their text.
	 */
	private static void initToolbarBtn(Action action, AbstractButton btn) {
		Icon icon = (Icon) action.getValue(Action.SMALL_ICON);
		if (icon != null) {
			btn.setText("");
			String shortDesc = (String) action.getValue(Action.SHORT_DESCRIPTION);
			if (shortDesc == null || shortDesc.trim().equals("")) {
				btn.setToolTipText((String) action.getValue(Action.NAME));
			}
		}
	}

	public static void addMEMenuItems(JMenu menu, SelectableAction... actions) {
		// A fresh group is made on each call, so only the actions passed together are mutually
		// exclusive.
		ButtonGroup group = new ButtonGroup();
		for (int m = 0; m < actions.length; m++) {
			SelectableAction action = actions[m];
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
			item.addItemListener(action);
			menu.add(item);
			group.add(item);
		}
	}

	public static void addMEToolbarItems(JToolBar tb, SelectableAction... actions) {
		ButtonGroup group = new ButtonGroup();
		for (int m = 0; m < actions.length; m++) {
			JToggleButton item = createToolbarToggleButton(actions[m]);
			tb.add(item);
			group.add(item);
		}
	}

	public static Icon createDisabledIcon(Icon i, Component c) {
		if (i == null) { return null; }
		// An ImageIcon is grayed from its image directly. Any other icon is first painted into an
		// ARGB buffer of its own size. An icon that reports zero width or height makes the
		// BufferedImage constructor throw.
		if (i instanceof ImageIcon icon) { return new ImageIcon(GrayFilter.createDisabledImage(icon.getImage())); }
		BufferedImage bi = new BufferedImage(i.getIconWidth(), i.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.getGraphics();
		i.paintIcon(c, g, 0, 0);
		g.dispose();
		return new ImageIcon(GrayFilter.createDisabledImage(bi));
	}

	/**
	 * Both sets load at class initialisation. The 16-pixel icon stands in for a missing base icon,
	 * and the 8-pixel one is overlaid as a decorator.
	 */
	private static final ErrorIconSet s_warningIcon = new ErrorIconSet("warn16.gif", "warn8.gif");
	private static final ErrorIconSet s_errorIcon = new ErrorIconSet("error16.gif", "error8.gif");

	private static class ErrorIconSet {
		public final Icon icon;
		public final Icon decorator;

		public ErrorIconSet(String iconName16, String iconName8) {
			icon = loadMerlinIcon(iconName16);
			decorator = loadMerlinIcon(iconName8);
		}
	}

	/**
	 * Gets two icons: the enabled one, then the disabled one. If errors is non-empty, each is
	 * overlaid with the error decorator, or replaced by the error icon when missing.
	 */
	public static Icon[] decorateIcons(EvdatorData md, TVEntryPoint<Object> tvep, Runnable redecorate,
			Component comp, IMerlinObj obj, Collection<? extends SimError> errors) {
		// Index 0 is read as the enabled icon and index 1 as the disabled one, so the entry point
		// must return at least two slots.
		Icon[] baseIcons = tvep.getIcons(md, comp, obj, redecorate);
		// With no errors the base array itself is returned, not a copy.
		if (errors.isEmpty()) { return baseIcons; }
		ErrorIconSet icons = chooseErrorIcons(errors);
		// Each slot is handled on its own: a present base icon gets the decorator, and a null one
		// is replaced by the full error icon.
		return new Icon[] { baseIcons[0] != null
			? new DecoratedIcon(baseIcons[0], icons.decorator, 3) : icons.icon,
			baseIcons[1] != null
				? new DecoratedIcon(baseIcons[1], icons.decorator, 3)
				: icons.icon };
	}

	private static ErrorIconSet chooseErrorIcons(Collection<? extends SimError> errors) {
		// Starting at MODERATE means the warning set is kept unless some error's level has a
		// strictly higher severity. Levels at or below MODERATE's severity never switch it.
		SimError.Level maxLevel = SimError.Level.MODERATE;
		for (SimError se : errors) {
			if (se.level.severity > maxLevel.severity) { maxLevel = se.level; }
		}
		return (maxLevel == SimError.Level.MODERATE ? s_warningIcon : s_errorIcon);
	}

	public static boolean decorateComboRenderer(EvdatorData data, JComboBox<?> cb, JList<?> list,
			Object value, JLabel c, boolean isSelected, boolean cellHasFocus) {
		return decorateComboRenderer(data, cb, list, MerlinUtil::getName, value, c, isSelected,
			cellHasFocus);
	}

	public static boolean decorateComboRenderer(EvdatorData data, JComboBox<?> cb, JList<?> list,
			Function<? super IMerlinObj, String> formatObj, Object value, JLabel c, boolean isSelected,
			boolean cellHasFocus) {

		// Repaints both the combo and its popup list; it is passed down as the callback the entry
		// point receives when icons are requested.
		Runnable redecorate = () -> {
			cb.repaint();
			list.repaint();
		};
		return decorateCellRenderer(data, redecorate, formatObj, value, c, isSelected, cellHasFocus);
	}

	public static boolean decorateCellRenderer(EvdatorData data, Runnable redecorate, Object value,
			JLabel c, boolean isSelected, boolean cellHasFocus) {
		return decorateCellRenderer(data, redecorate, MerlinUtil::getName, value, c, isSelected,
			cellHasFocus);
	}

	public static boolean decorateCellRenderer(EvdatorData data, Runnable redecorate,
			Function<? super IMerlinObj, String> formatObj, Object value, JLabel c, boolean isSelected,
			boolean cellHasFocus) {
		// Values that are not IMerlinObj leave the label untouched and return false, so the caller
		// can fall back to its own rendering.
		if (!(value instanceof IMerlinObj obj)) { return false; }
		TVEntryPoint<Object> ep = Util.getEP(value);
		c.setText(formatObj.apply(obj));
		c.setFont(ep.getFont(data, obj));
		// Objects the entry point reports as not visible render disabled, so the label shows the
		// disabled icon set two lines below.
		c.setEnabled(ep.isVisible(data, obj));
		Collection<? extends SimError> errors = ep.getErrors(data, obj);
		Icon[] decorators = decorateIcons(data, ep, redecorate, c, obj, errors);
		c.setIcon(decorators[0]); // "Enabled"
		c.setDisabledIcon(decorators[1]); // "Disabled"
		// A null tooltip when there are no errors clears one left over from an earlier cell, since
		// renderer labels are reused.
		c.setToolTipText(formatErrors(errors));
		c.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
		return true;
	}

	private static String formatErrors(Collection<? extends SimError> errors) {
		if (errors.isEmpty()) { return null; }
		String msg = "";
		for (SimError error : errors) {
			// Errors with an empty cause are skipped. If every one is skipped, the method returns
			// null as if there were no errors.
			if (error.cause.isEmpty()) { continue; }
			if (!msg.isEmpty()) { msg += "<br>"; }
			// Only CRITICAL is bold and labelled as an error; every other level reads "Warning:",
			// including levels that picked the error icon. For example, a CRITICAL cause "x" then
			// a MODERATE cause "y" gives "<html><b>Error: x</b><br>Warning: y</html>", with the
			// labels translated by Intl.
			if (error.level == SimError.Level.CRITICAL) {
				msg += String.format("<b>%s %s</b>", Intl.intl("Error:"), error.cause);
			} else {
				msg += String.format("%s %s", Intl.intl("Warning:"), error.cause);
			}
		}
		if (msg.isEmpty()) { return null; }
		return "<html>" + msg + "</html>";
	}

	/** Auto-detects the unit type of the value. */
	public static String format(UnitDouble ud) {
		int type = UnitSystem.getType(ud.getUnit());
		return format(ud, type);
	}

	/** Uses the given unit type, or auto-detects it if -1. */
	public static String format(UnitDouble ud, int unitType) {
		// -1 marks an unknown type. If detection also fails, the value is formatted in its own
		// unit without conversion.
		if (unitType == -1) { unitType = UnitSystem.getType(ud.getUnit()); }
		if (unitType == -1) { return Global.format(ud); }
		UnitSystem us = EvdatorApp.getApp().getUnitSystem();
		// The value is converted to whichever unit the app's current unit system assigns to that
		// type.
		Unit<?> unit = us.getUnit(unitType);
		return Global.format(ud.convert(unit));
	}

	public static void setLongTooltip(JComponent component, String text) {
		text = text.replace("\n", "<br>");
		text = "<html>" + text + "</html>";
		component.setToolTipText(text);
	}

	/** Counts the wrapped display lines over all paragraphs of the component. */
	public static int getWrappedLines(JTextComponent component) {
		int lines = 0;
		// The root view's first child holds one view per paragraph, and each paragraph's child
		// count is taken as its row count. For example, paragraphs wrapped to 3 and 1 rows give 4.
		View view = component.getUI().getRootView(component).getView(0);
		int paragraphs = view.getViewCount();
		for (int i = 0; i < paragraphs; i++) {
			lines += view.getView(i).getViewCount();
		}
		return lines;
	}

	public static String shorten(String str, int maxPixelWidth, FontMetrics fm) {
		// A string that fits comes back whole. Otherwise the method grows prefixes plus "..." and
		// returns the longest that fits. With 10 px per letter, 9 px for "..." and a 35 px limit,
		// "Hello" gives "H..." (19), then "He..." (29), then stops at "Hel..." (39), returning
		// "He...". If even one letter plus "..." is too wide, the result is an empty string.
		if (fm.stringWidth(str) <= maxPixelWidth) { return str; }
		String prevBestStr = "";
		for (int m = 1; m < str.length(); m++) {
			String testStr = str.substring(0, m) + "...";
			int width = fm.stringWidth(testStr);
			if (width > maxPixelWidth) { return prevBestStr; }
			prevBestStr = testStr;
		}
		return prevBestStr;
	}

	public static JEditorPane newHTMLLabel() {
		JEditorPane editor = new JEditorPane("text/html", "");
		Font font = UIManager.getFont("Label.font");
		// Copies the Swing label font into the HTML body rule, with the size in points, so the
		// pane matches ordinary labels.
		String bodyRule = String.format("body { font-family: %s; font-size: %dpt; }", font.getFamily(),
			font.getSize());
		((HTMLDocument) editor.getDocument()).getStyleSheet().addRule(bodyRule);
		// Transparent and read-only, so the pane reads as a label rather than an editor.
		editor.setOpaque(false);
		editor.setEditable(false);
		return editor;
	}

	public static void initButton(AbstractButton btn, Material mat) {
		if (mat != null) {
			btn.setToolTipText(mat.getName());
		} else {
			// A null material clears any earlier tooltip instead of leaving it in place.
			btn.setToolTipText(null);
		}
	}

	public static String encodeToHtmlLabel(String str) {
		// Null and empty strings come back unchanged. No closing tag is added, since Swing renders
		// any text starting with "<html>" as HTML.
		if (str == null || str.isEmpty()) { return str; }
		return "<html>" + str.replace("\n", "<br>");
	}

	public static Pair<String, String> encodeToHtmlLabel(String v1, String v2) {
		return new Pair<>(encodeToHtmlLabel(v1), encodeToHtmlLabel(v2));
	}

	public static Pair<String, String> encodeToHtmlLabels(String str1, String str2) {
		return new Pair<>(encodeToHtmlLabel(str1), encodeToHtmlLabel(str2));
	}

	public static Window getWindow(Component c) {
		// A Window is its own window. Otherwise the nearest window ancestor is returned, which is
		// null for a component not placed in a window.
		return (c instanceof Window win ? win : SwingUtilities.getWindowAncestor(c));
	}

	public static <T extends ILabeled> guiComboBox<T> newCombo(T... items) {
		// Each item's label is its name and description, both HTML-encoded, handed to the
		// inherited overload that takes a labelling function.
		return newCombo(v -> encodeToHtmlLabels(v.getName(), v.getDescription()), items);
	}

	public static <T> guiComboBox<T> newCombo(T item1, String label1, Object... args) {
		// The extra arguments alternate item, label. With assertions off, an odd count fails on
		// the final label read with an index error.
		assert args.length % 2 == 0;
		List<T> items = new ArrayList<>();
		// Labels are keyed by item, so a duplicate item appears twice in the list but both entries
		// show the last label given for it.
		Map<T, String> labels = new HashMap<>();
		BiConsumer<T, String> add = (item, label) -> {
			items.add(item);
			labels.put(item, label);
		};
		add.accept(item1, label1);
		for (int m = 0; m < args.length;) {
			@SuppressWarnings("unchecked") T item = (T) args[m++];
			String label = (String) args[m++];
			add.accept(item, label);
		}
		guiComboBox<T> result = new guiComboBox<>(items);
		// Show each item's given label:
		result.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Values with no entry in the map get null text.
				setText(labels.get(value));
				return this;
			}
		});
		return result;
	}

	public static Pair<guiRadioButton, guiRadioButton> createPlacementButtons() {
		guiRadioButton d_uniformRB = new guiRadioButton(Intl.intl("Uniform (hex grid)"), false);
		d_uniformRB.setToolTipText(Intl.intl("Places occupants uniformly in a hexagonal grid pattern."));
		guiRadioButton d_randomRB = new guiRadioButton(Intl.intl("Random"), true);
		d_randomRB.setToolTipText(Intl.intl("Places occupants randomly in the space."));
		group(d_uniformRB, d_randomRB);
		return new Pair<>(d_uniformRB, d_randomRB);
	}

	public static void add(Object container, Object item) {
		// Checks run in this order, so a JMenu or JToolBar given a JComponent item takes the first
		// branch as a plain component add.
		if (container instanceof JComponent && item instanceof JComponent) {
			((JComponent) container).add((JComponent) item);
		} else if (container instanceof JMenu && item instanceof Action) {
			((JMenu) container).add((Action) item);
		} else if (container instanceof JToolBar && item instanceof Action) {
			((JToolBar) container).add((Action) item);
		} else if (container instanceof DropDownButton dropDownButton && item instanceof Action action) {
			dropDownButton.addAction(action);
		} else {
			// Pairs that match no branch are rejected with both class names. A null container or
			// item throws on getClass() here instead.
			String msg = String.format("Unable to match types: container=%s, item=%s",
				container.getClass().getName(), item.getClass().getName());
			throw new IllegalArgumentException(msg);
		}
	}

	public static guiLabel lblProp(IDisplayProp<?> prop) {
		// Forwards the property's display name and description to the base class's two-string
		// overload.
		return thunderheadeng.gui.guiUtil.lblProp(prop.getDisplayName(), prop.getDisplayDesc());
	}

	public static guiLabel lblPropHtml(IDisplayProp<?> prop) {
		return thunderheadeng.gui.guiUtil.lblPropHtml(prop.getDisplayName(), prop.getDisplayDesc());
	}
}
