package evdator.gui;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

import evdator.data.IMerlinObj;

/**
 * A combo box of the nodes of a {@link NodeComboModel}, each indented by its depth in the tree.
 */
public class NodeComboBox<T extends IMerlinObj> extends JComboBox<Object>
{
	private static final long serialVersionUID = 1L;

	public NodeComboBox(NodeComboModel<T> model)
	{
		super(model);
		setRenderer(new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus)
			{
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Only composite items get decoration and an indent; other items show as plain
				// text.
				if (value instanceof NodeComboModel.CompositeItem<?> item)
				{
					guiUtil.decorateComboRenderer(model.getData(), NodeComboBox.this, list, item.composite, this,
							isSelected, cellHasFocus);
					// The closed box shows the node without indent.
					int indent = index < 0 ? 0 : item.depth * 12;
					// Depth 2 gives a 24 px left inset. The border is set after the decoration, so
					// this indent is what shows.
					setBorder(BorderFactory.createEmptyBorder(1, indent, 1, 0));
				}
				return this;
			}
		});
	}
}
