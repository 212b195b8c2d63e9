package evdator.gui;

import java.awt.Component;

import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * A split pane whose divider draws no border, so it only shows as a gap between the two sides.
 */
public class InvisibleSplitPane extends JSplitPane
{
	private static final long serialVersionUID = 1L;

	public InvisibleSplitPane(int orientation, boolean continuousLayout, Component left, Component right)
	{
		super(orientation, continuousLayout, left, right);
		hideBorders();
	}

	@Override
	public void updateUI()
	{
		super.updateUI();
		// A look-and-feel change installs a new UI with its own borders, so they are removed
		// again.
		hideBorders();
	}

	private void hideBorders()
	{
		setBorder(null);
		// Only the basic UI gives access to the divider; other UIs keep their divider border.
		if (getUI() instanceof BasicSplitPaneUI ui && ui.getDivider() != null)
			ui.getDivider().setBorder(null);
	}
}
