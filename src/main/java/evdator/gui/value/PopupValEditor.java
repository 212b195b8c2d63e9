package evdator.gui.value;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Predicates;

import evdator.Intl;
import evdator.EvdatorApp;

public class PopupValEditor<T> extends AValEditor<T> implements IValEditor<T>, IEventObserver {
	private static final long serialVersionUID = -5663638864598041174L;
	
	public static enum Mode { HTML, BUTTON, PLAIN_BUTTON };
	private static final String MIXED = Intl.intl("&lt;mixed&gt;");
	
	private final Mode d_mode;
	private final Supplier<? extends IValEditor<T>> d_editor;
	private final boolean d_live;
	private final String d_desc;
	private final Function<T,String> d_formatter;
	private final guiTextField d_fldText;
	private final JButton d_editButton;
	private final HTMLBtn d_htmlBtn;
	private final Predicate<Events> d_needsUpdate;
	
	private IValEditor<T> d_lastEditor;
	
	public PopupValEditor(Mode mode, Class<T> type, String desc, Supplier<? extends IValEditor<T>> popupEditor,
			Function<T,String> formatter) {
		this(mode, type, desc, popupEditor, formatter, Predicates.alwaysFalse());
	}
	
	/**
	 * Constructs a new popup editor.
	 * @param mode Display mode.
	 * @param type Value type.
	 * @param desc Descriptive title of the editor.
	 * @param popupEditor	Returns a new popup editor for editing in the dialog
	 * @param formatter Formats the value for display in the edit text box.
	 * @param needsUpdate Called to determine whether the display needs to be updated.
	 */
	public PopupValEditor(Mode mode, Class<T> type, String desc, Supplier<? extends IValEditor<T>> popupEditor, Function<T,String> formatter,
			Predicate<Events> needsUpdate) {
		super(type);
		d_mode = mode;
		d_formatter = formatter;
		d_editor = popupEditor;
		d_desc = desc;
		d_needsUpdate = needsUpdate;
		// Builds one editor at construction just to learn whether it is live; editValue makes a
		// fresh one from the supplier later.
		d_live = d_editor.get().isLive();
		
		// Create components
		ActionListener editAction = (e)-> SwingUtilities.invokeLater(()-> editValue());
		if (mode == Mode.HTML) {
			d_fldText = null;
			d_editButton = null;
			d_htmlBtn = new HTMLBtn("");
			d_htmlBtn.addActionListener(editAction);
		}
		else
		{
			// Initialize the text field and edit button.
			d_htmlBtn = null;
			d_fldText = new guiTextField();
			d_fldText.setEditable(false);
			
			if (mode == Mode.BUTTON)
			{
				Dimension szFld = d_fldText.getPreferredSize();
				d_fldText.setPreferredSize(new Dimension((int)(szFld.width * 2.5), szFld.height));
			}
			
			d_editButton = new JButton(Intl.intl("Edit..."));
			d_editButton.addActionListener(editAction);
		}
		
		// Layout components
		GridBagHelper gb = new GridBagHelper(this);
		add(gb);
		gb.finalizeRows();
		
		// Update value
		loadValue(getValue());
		
		// If this is a dependent property, add in the event observer
		if (!Predicates.alwaysFalse(needsUpdate))
			EvdatorApp.getAppData().getEvents().addObserver(this);
	}
	
	@Override
	public boolean isLive()
	{
		return d_live;
	}
	
	@Override
	public void update(Events events)
	{
		if (d_needsUpdate.test(events))
			updateText();
	}
	
	/**
	 * Adds the components to the specified grid bag helper
	 * @param gb Grid bag helper to add to.
	 */
	public void add(GridBagHelper gb)
	{
		if (d_mode == Mode.HTML)
			gb.add(d_htmlBtn, 1.0);
		else
			gb.add(d_fldText, 1.0, d_editButton);
	}
	
	@Override
	public T saveValue(Mediator md) {
		// Live editors already pushed their value through setValue in editValue; non-live ones
		// hold changes in d_lastEditor until the commit.
		if (isLive())
			return getValue();
		else if (d_lastEditor != null) {
			T val = d_lastEditor.commit(md);
			// Cleared after commit so the next edit starts from a new editor.
			d_lastEditor = null;
			return val;
		}
		else
			return getValue();
	}
	
	public void loadValue(T value) {
		updateText(value);
		// Keeps a pending non-live editor in step with the value loaded from outside.
		if (d_lastEditor != null)
			d_lastEditor.setValue(value);
	}
	
	/**
	 * @returns Non-live value for this editor, or the empty string if this
	 * is a live value editor.
	 * 
	 * @see thunderheadeng.gui.value.AValEditor#formatNonLiveValue()
	 */
	@Override
	public String formatNonLiveValue()
	{
		if (isLive())
			return "";
		else if (d_lastEditor != null)
			return d_lastEditor.formatNonLiveValue();
		else {
			T value = getValue();
			// Null stands for a mixed selection, shown by updateText as MIXED.
			return (value == null) ? null : d_formatter.apply(value);
		}
	}
	
	/**
	 * Updates the text description in the button.
	 */
	public void updateText() {
		updateText(getValue());
	}
	
	private void updateText(T value) {
		updateText((value == null) ? null : d_formatter.apply(value));
	}
	
	private void updateText(String inText) {
		// A null text means a mixed selection.
		String text = (inText != null) ? inText : MIXED;
		switch (d_mode)
		{
			case HTML:
				d_htmlBtn.setText(text);
				// The tooltip is wrapped in html tags so Swing renders the formatted text; an
				// empty text gives no tooltip.
				String tt = (text.isEmpty()) ? null : "<html>" + text + "</html>";
				d_htmlBtn.setToolTipText(tt);
				break;
			case BUTTON:
			case PLAIN_BUTTON:
				d_fldText.setText(text);
				d_fldText.setCaretPosition(0);
				tt = (text.isEmpty()) ? null : text;
				d_fldText.setToolTipText(tt);
				break;
		}
	}
	
	public boolean editValue() {
		Component comp = (d_htmlBtn != null) ? d_htmlBtn : d_fldText;
		Window parent = SwingUtilities.getWindowAncestor(comp);
		// The pending editor is reused so that edits not yet committed are kept when the dialog is
		// opened again.
		IValEditor<T> editor = (d_lastEditor != null) ? d_lastEditor : d_editor.get();
		if (d_lastEditor == null)
			editor.setValue(getValue());
		
		EditValDlg<T> dlg = new EditValDlg<>(parent, d_desc, editor);
		// Only a result of 1 from the dialog applies the edit; any other result leaves value and
		// text unchanged.
		if (dlg.doModal() == 1) {
			if (isLive())
			{
				// Update value for live editors.
				T newVal = editor.getValue();
				setValue(newVal);
			}
			else
			{
				// Set the text description of the value.
				d_lastEditor = editor;
				updateText(editor.formatNonLiveValue());
				fireNonLiveValueEdited();
			}
			
			return true;
		}
		else
			return false;
	}
	
	public JButton getButton() {
		return d_editButton;
	}
}
