package evdator.mv.gui;

import java.awt.Component;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.swing.JButton;

import thunderheadeng.gui.GridBagHelper;

import evdator.gui.APropEditPanel;
import evdator.util.MerlinProps;

/**
 * A button that creates the object a builder describes; it is enabled while the builder is valid.
 */
public class CreatePanel<B extends MerlinProps> extends APropEditPanel<B>
{
	private static final long serialVersionUID = 1L;

	private final Predicate<B> d_isValid;
	private final JButton d_createBtn;

	/**
	 * @param validProps the props of the builder that decide whether it is valid
	 */
	public CreatePanel(String label, Predicate<B> isValid, BiConsumer<Component, B> create, Object... validProps)
	{
		// Changes of validProps refresh the button.
		super(validProps);
		d_isValid = isValid;
		d_createBtn = new JButton(label);
		// The button stays disabled until the first update from the props.
		d_createBtn.setEnabled(false);
		d_createBtn.addActionListener(e -> {
			B props = props();
			// Validity is tested again on click, since the props may have changed after the button
			// was enabled.
			if (props != null && d_isValid.test(props))
				create.accept(d_createBtn, props);
		});
		GridBagHelper gb = new GridBagHelper(this, false);
		gb.addRow(d_createBtn);
		gb.finalizeRows();
	}

	@Override
	protected void updateFromProps(B props)
	{
		d_createBtn.setEnabled(d_isValid.test(props));
	}
}
