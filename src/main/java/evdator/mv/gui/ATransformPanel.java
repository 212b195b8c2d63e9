package evdator.mv.gui;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiPanel;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.gui.APropEditPanel;
import evdator.manip.ATransformManip;

/**
 * Base of the panels of the move, rotate and mirror tools: the sections of the transform, then
 * the copy choice and the buttons that apply or cancel it.
 */
public abstract class ATransformPanel<T extends ATransformManip> extends APropEditPanel<T>
{
	private static final long serialVersionUID = 1L;

	/**
	 * A value below 1 is treated as 1 by the copies spinner.
	 */
	private final int d_maxCopies;

	/**
	 * @param maxCopies how many copies one application may make
	 */
	public ATransformPanel(EvdatorData data, int maxCopies)
	{
		d_maxCopies = maxCopies;
	}

	/** The name of the transform, shown on its apply button. */
	protected abstract String getXformName();

	/** Adds the copy choice and the apply and cancel buttons, after the other sections. */
	protected void addCompletionPanel()
	{
		addSeparator();
		addSection(new CompletionPnl());
	}

	private class CompletionPnl extends APropEditPanel<T>
	{
		private static final long serialVersionUID = 1L;

		private final guiCheckBox d_copy = initButton(new guiCheckBox(Intl.intl("Copy")));
		/**
		 * The maximum is raised to at least 1, because SpinnerNumberModel rejects a maximum below
		 * its minimum of 1.
		 */
		private final JSpinner d_copies = new JSpinner(new SpinnerNumberModel(1, 1, Math.max(1, d_maxCopies), 1));
		private final JButton d_apply = new JButton(getXformName());
		private final JButton d_cancel = new JButton(Intl.intl("Cancel"));

		CompletionPnl()
		{
			super(ATransformManip.SEL_CHANGED, ATransformManip.TRANSFORM_CHANGED, ATransformManip.COPY_MODE_CHANGED,
					ATransformManip.CANCELLED, ATransformManip.OBJS_TRANSFORMED, ATransformManip.INPUT_CHANGED);
			// Each change of the count is written to the props at once.
			d_copies.addChangeListener(e -> commit());
			d_apply.addActionListener(e -> {
				// props() is null while the panel is bound to no manipulator.
				if (props() != null)
					props().commit(() -> { });
			});
			d_cancel.addActionListener(e -> {
				if (props() != null)
					props().cancel();
			});

			GridBagHelper gb = new GridBagHelper(this, false);
			gb.rowSpace = 1;
			// The count is offered only when more than one copy may be made.
			if (d_maxCopies > 1)
				gb.addRow(d_copy, d_copies);
			else
				gb.addRow(d_copy);
			guiPanel btns = new guiPanel(new GridLayout(1, 2, 4, 0));
			btns.add(d_apply);
			btns.add(d_cancel);
			gb.addRow(btns);
			gb.finalizeRows();
		}

		@Override
		protected void updateFromProps(T props)
		{
			d_copy.setSelected(props.getCopyMode());
			// The shown count is kept within 1 and the maximum, e.g. 0 shows as 1, and 9 with a
			// maximum of 5 shows as 5.
			d_copies.setValue(Math.min(Math.max(1, props.getNumCopies()), Math.max(1, d_maxCopies)));
			d_copies.setEnabled(props.getCopyMode());
			d_apply.setEnabled(props.isTransformValid());
			d_cancel.setEnabled(props.isTransforming());
		}

		@Override
		protected void updateToProps(T props)
		{
			props.setCopyMode(d_copy.isSelected());
			// The model was built from ints, so its value is an Integer.
			props.setNumCopies((Integer) d_copies.getValue());
		}
	}
}
