package evdator.gui.value;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;

import evdator.data.value.IVariant;

/**
 * Edits a variant value in a panel it makes: loads the value into the panel, saves it from there
 * and describes it in a line of text.
 */
public interface IVariantEditor<ValType>
{
	/**
	 * Makes a new panel for the unit source. load and save take that panel and no other.
	 */
	guiPanel getEditorPanel(IUnitSrc unitSrc);

	void load(guiPanel editorPanel, IVariant<ValType> value);

	/** The edited value, or null if the panel holds none. */
	IVariant<ValType> save(guiPanel editorPanel);

	/**
	 * Works on the value alone, with no panel.
	 */
	String describe(IVariant<ValType> value);
}
