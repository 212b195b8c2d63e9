/*
 * Builds a read-only ribbon section for a selection that carries the DP, FLOW0 and FLOW1 node
 * properties. isEnabled decides whether the section applies, and getSections then builds one
 * panel. The panel has three non-editable unit fields, each bound to its property through bind and
 * labelled with a colored square icon.
 */
package evdator.feature.results;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.ColorIcon;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;

import evdator.actions.CompElementActions;
import evdator.feature.comps.ISelectionRibbon;
import evdator.gui.MerlinUDF;
import evdator.gui.guiUtil;
import evdator.mv.gui.PropConnections;
import evdator.mv.gui.SelectionEditorPanel;

class SelectionRibbon implements ISelectionRibbon {

	/**
	 * Only the shared set is consulted, and all three properties must be in it; the unshared set
	 * is ignored.
	 */
	@Override
	public boolean isEnabled(Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared) {
		return shared.contains(NodeProps.DP)
				&& shared.contains(NodeProps.FLOW0) 
				&& shared.contains(NodeProps.FLOW1);
	}

	@Override
	public Collection<SelectionEditorPanel.EditorPanel> getSections() {
		// The size for all three fields is taken from dp's preferred size below, so the numbers
		// passed to these constructors do not decide the final widths.
		MerlinUDF dp = new MerlinUDF(15);
		dp.setEditable(false);
		MerlinUDF flow0 = new MerlinUDF(17);
		flow0.setEditable(false);
		MerlinUDF flow1 = new MerlinUDF(17);
		flow1.setEditable(false);
		
		// Widens dp's preferred width by a quarter, truncated to int, so 81 px becomes 101. The
		// same Dimension is then given to all three fields so their columns line up.
		Dimension prefSize = new Dimension(
				(int) (dp.getPreferredSize().width * 1.25), 
				dp.getPreferredSize().height);
		
		dp.setPreferredSize(prefSize);
		flow0.setPreferredSize(prefSize);
		flow1.setPreferredSize(prefSize);
		
		SelectionEditorPanel.EditorPanel panel = new SelectionEditorPanel.EditorPanel();
		
		// Each call registers a connection on the panel that links the property to its field.
		bind(panel, NodeProps.DP, dp);
		bind(panel, NodeProps.FLOW0, flow0);
		bind(panel, NodeProps.FLOW1, flow1);
		
		panel.setLayout(new MigLayout(""));

		int squareIconDim = 16;
		ColorIcon dPIcon = new ColorIcon(Color.MAGENTA, squareIconDim, squareIconDim, 1);
		ColorIcon flow0Icon = new ColorIcon(Color.GREEN, squareIconDim, squareIconDim, 1);
		ColorIcon flow1Icon = new ColorIcon(new Color(99, 130, 85), squareIconDim, squareIconDim, 1);  //mallard (green-yellow)
		
		guiLabel dPLabel = guiUtil.lblProp(NodeProps.DP);
		guiLabel flow0Label = guiUtil.lblProp(NodeProps.FLOW0);
		guiLabel flow1Label = guiUtil.lblProp(NodeProps.FLOW1);
		dPLabel.setIcon(dPIcon);
		flow0Label.setIcon(flow0Icon);
		flow1Label.setIcon(flow1Icon);
		
		// With "newline" on flow0Label, the first row holds only the DP label and field, and the
		// second row holds the FLOW0 pair followed by the FLOW1 pair.
		panel.add(dPLabel, "growy");
		panel.add(dp, "grow");
		panel.add(flow0Label, "growy, newline");
		panel.add(flow0, "grow");
		panel.add(flow1Label, "growy");
		panel.add(flow1, "grow");
		
		return Arrays.asList(panel);
	}
	
	/**
	 * Wraps prop in a DefProp, pairs it with the control in a UDPropConnection, and adds that
	 * connection to the editor; the property must hold UnitDouble values.
	 */
	private void bind(SelectionEditorPanel.EditorPanel editor, TypedProp<UnitDouble> prop, guiUnitDoubleField control) {
		PropConnections.IPropConnection binding = new PropConnections.UDPropConnection(new CompElementActions.DefProp<>(prop), control);
		editor.addConnection(binding);
	}
	
}
