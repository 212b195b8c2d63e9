package evdator.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import thunderheadeng.gui.guiPanel;

import evdator.util.MerlinProps;

/**
 * A panel that edits a props object: its controls are loaded in {@link #updateFromProps} whenever
 * one of the interesting props changes, and written back in {@link #updateToProps} when the user
 * edits one of the controls set up with the init methods. Panels are put together from sections
 * laid out side by side, with separators between them; nested edit panels share the props.
 */
public abstract class APropEditPanel<T extends MerlinProps> extends guiPanel implements Observer
{
	private static final long serialVersionUID = 1L;

	private final Object[] d_interestingChanges;
	private T d_props = null;
	private final Map<Component, JSeparator> d_priorSeparators = new IdentityHashMap<>();
	private JSeparator d_lastSeparator = null;
	private int d_nextColumn = 0;
	/**
	 * Blocks re-entry. Writing the props notifies observers, which would reload the controls
	 * mid-write. Loading the controls fires their listeners, which would write back.
	 */
	private boolean d_updating = false;

	/**
	 * @param interestingChanges the props whose changes reload the controls; none means every
	 *        change does
	 */
	public APropEditPanel(Object... interestingChanges)
	{
		d_interestingChanges = interestingChanges;
	}

	public T props()
	{
		return d_props;
	}

	/** Binds this panel and the edit panels inside it to props and loads the controls. */
	public void setProps(T props)
	{
		// Stops listening to the old props before switching.
		if (d_props != null)
			d_props.deleteObserver(this);
		d_props = props;
		if (props != null)
			props.addObserver(this);
		// Nested panels get the same props, null included, before this one loads.
		setNestedProps(this, props);
		if (props != null)
			load();
	}

	@SuppressWarnings("unchecked")
	private static void setNestedProps(Container c, MerlinProps props)
	{
		for (Component child : c.getComponents())
		{
			// A nested panel's own setProps passes the props on to its children, so the search
			// stops there.
			if (child instanceof APropEditPanel)
				((APropEditPanel<MerlinProps>) child).setProps(props);
			else if (child instanceof Container)
				setNestedProps((Container) child, props);
		}
	}

	/** Loads the controls from the props. */
	protected void updateFromProps(T props)
	{
	}

	/** Writes the controls to the props. */
	protected void updateToProps(T props)
	{
	}

	/** True, while the observers of the props are told, if one of the changes is among these. */
	public boolean aPropChanged(Object... changes)
	{
		T props = props();
		return props != null && props.aPropChanged(changes);
	}

	@Override
	public void update(Observable o, Object arg)
	{
		// With no interesting props given, every change reloads.
		if (d_interestingChanges.length == 0 || aPropChanged(d_interestingChanges))
			load();
	}

	/** Writes any edit not yet written to the props. */
	public void commit()
	{
		store();
	}

	private void load()
	{
		T props = props();
		if (props == null || d_updating)
			return;
		d_updating = true;
		try
		{
			updateFromProps(props);
		}
		finally
		{
			d_updating = false;
		}
	}

	private void store()
	{
		T props = props();
		if (props == null || d_updating)
			return;
		d_updating = true;
		try
		{
			updateToProps(props);
		}
		finally
		{
			d_updating = false;
		}
	}

	/** Writes a text field to the props when it is committed or loses the focus. */
	protected <F extends JTextField> F initValueField(F fld)
	{
		fld.addActionListener(e -> store());
		fld.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				store();
			}
		});
		return fld;
	}

	/** Writes a combo box to the props when another item is chosen. */
	protected <C extends JComboBox<?>> C initComboBox(C cb)
	{
		cb.addItemListener(e -> {
			// Only the selecting half of a change writes; the deselection of the previous item is
			// ignored.
			if (e.getStateChange() == ItemEvent.SELECTED)
				store();
		});
		return cb;
	}

	/** Writes the panel to the props when the button is used. */
	protected <B extends AbstractButton> B initButton(B btn)
	{
		btn.addActionListener(e -> store());
		return btn;
	}

	/** Runs cmd when the button is used. */
	protected <B extends AbstractButton> B initButton(B btn, IPropEditCommand cmd)
	{
		// The controls are not written here; cmd makes its own change.
		btn.addActionListener(e -> cmd.updateProp(btn, true));
		return btn;
	}

	/** Adds a section right of the last one. */
	public void addSection(Component section)
	{
		GridBagConstraints gbc = newColumn();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(2, 4, 2, 4);
		add(section, gbc);
		if (d_lastSeparator != null)
			d_priorSeparators.put(section, d_lastSeparator);
		d_lastSeparator = null;
		// Sections added after setProps get the props too.
		if (props() != null)
			setNestedProps(this, props());
	}

	/** Adds a vertical separator before the next section. */
	public void addSeparator()
	{
		JSeparator sep = new JSeparator(SwingConstants.VERTICAL);
		GridBagConstraints gbc = newColumn();
		gbc.fill = GridBagConstraints.VERTICAL;
		add(sep, gbc);
		d_lastSeparator = sep;
	}

	/** Shows or hides the separator added just before section. */
	public void setPriorSeparatorVisible(Component section, boolean visible)
	{
		JSeparator sep = d_priorSeparators.get(section);
		if (sep != null)
			sep.setVisible(visible);
	}

	private GridBagConstraints newColumn()
	{
		// Any other layout is replaced when the first column is added.
		if (!(getLayout() instanceof GridBagLayout))
			setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		// All in one row; each section or separator takes the next column.
		gbc.gridx = d_nextColumn++;
		gbc.gridy = 0;
		return gbc;
	}

	@Override
	public void removeAll()
	{
		// Column count and separator records are reset along with the components, so new sections
		// start at column 0.
		super.removeAll();
		d_priorSeparators.clear();
		d_lastSeparator = null;
		d_nextColumn = 0;
	}
}
