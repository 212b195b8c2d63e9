/*
 * Builds a read-only ribbon section for a selection that shares the TEMPERATURE, PRESSURE and
 * DENSITY node properties. isEnabled gates it, and getSections creates one panel with three
 * non-editable unit fields, each bound to its property through bind. Each field is labelled with a
 * red, cyan or gray square icon and sized to a common preferred size.
 */
package evdator.feature.results;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Collection;
import java.util.List;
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

class ZoneSelectionRibbon implements ISelectionRibbon {

	@Override
	public boolean isEnabled(Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared) {

		// All three properties must be shared across the selection; the unshared set plays no
		// part.
		return shared.contains(NodeProps.TEMPERATURE) 
				&& shared.contains(NodeProps.PRESSURE) 
				&& shared.contains(NodeProps.DENSITY);
	}

	@Override
	public Collection<SelectionEditorPanel.EditorPanel> getSections() {
		// The constructor numbers differ, but all three fields end up with the size computed from
		// temp below.
		MerlinUDF temp = new MerlinUDF(14);
		temp.setEditable(false);
		MerlinUDF pres = new MerlinUDF(15);
		pres.setEditable(false);
		MerlinUDF dens = new MerlinUDF(22);
		dens.setEditable(false);
		
		// Takes temp's preferred width times 1.25, truncated, so 90 px gives 112. That one
		// Dimension is applied to all three fields.
		Dimension prefSize = new Dimension(
				(int) (temp.getPreferredSize().width * 1.25), 
				temp.getPreferredSize().height);
		
		temp.setPreferredSize(prefSize);
		pres.setPreferredSize(prefSize);
		dens.setPreferredSize(prefSize);
		
		SelectionEditorPanel.EditorPanel panel = new SelectionEditorPanel.EditorPanel();
		
		// Binding happens before layout and labels; each call adds one connection to the panel.
		bind(panel, NodeProps.TEMPERATURE, temp);
		bind(panel, NodeProps.PRESSURE, pres);
		bind(panel, NodeProps.DENSITY, dens);
		
		panel.setLayout(new MigLayout(""));

		int squareIconDim = 16;
		ColorIcon tempIcon = new ColorIcon(Color.RED, squareIconDim, squareIconDim, 1);
		ColorIcon presIcon = new ColorIcon(Color.CYAN, squareIconDim, squareIconDim, 1);
		ColorIcon densIcon = new ColorIcon(Color.GRAY, squareIconDim, squareIconDim, 1);
		
		guiLabel tempLabel = guiUtil.lblProp(NodeProps.TEMPERATURE);
		guiLabel presLabel = guiUtil.lblProp(NodeProps.PRESSURE);
		guiLabel densLabel = guiUtil.lblProp(NodeProps.DENSITY);
		tempLabel.setIcon(tempIcon);
		presLabel.setIcon(presIcon);
		densLabel.setIcon(densIcon);

		// The "newline" on presLabel splits the grid, putting temperature alone on the first row
		// and pressure and density side by side on the second.
		panel.add(tempLabel, "growy");
		panel.add(temp, "grow");
		panel.add(presLabel, "growy, newline");
		panel.add(pres, "grow");
		panel.add(densLabel, "growy");
		panel.add(dens, "grow");
		
		// List.of returns an unmodifiable one-element list.
		return List.of(panel);
	}
	
	/**
	 * Connects prop to control by wrapping the property in a DefProp inside a UDPropConnection and
	 * adding it to the editor; prop must be typed to UnitDouble.
	 */
	private void bind(SelectionEditorPanel.EditorPanel editor, TypedProp<UnitDouble> prop, guiUnitDoubleField control) {
		PropConnections.IPropConnection binding = new PropConnections.UDPropConnection(new CompElementActions.DefProp<>(prop), control);
		editor.addConnection(binding);
	}

}
