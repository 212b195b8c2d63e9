/*
 * Lets the user choose a schematic room type from a combo box holding every ISchematicRoom.Type.
 * Each entry is shown as an HTML label built from its name and description. The selection is
 * loaded from the props' TYPE value and written back through setIfNotDefault.
 */
package evdator.mv.gui;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;

import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.gui.APropEditPanel;
import evdator.gui.guiUtil;
import evdator.util.MerlinProps;

public class RoomTypePanel<T extends MerlinProps> extends APropEditPanel<T> {
	/** Creates a panel for choosing the schematic room type. */
	public RoomTypePanel() {
		// TYPE is registered as the change this panel reacts to.
		super(ISchematicRoom.TYPE);
		GridBagHelper gb = new GridBagHelper(this);
		gb.rowSpace = 1;
		gb.addRow(guiUtil.lblProp(SchematicRoom.TYPE), d_type);
	}
	// schematic room type
	private final guiComboBox<ISchematicRoom.Type> d_type = initComboBox(guiUtil.newCombo(t -> guiUtil.encodeToHtmlLabel(t.name, t.desc), ISchematicRoom.Type.values()));
	
	@Override protected void updateFromProps(T props) {
		d_type.setSelectedItem(props.get(ISchematicRoom.TYPE));
	}
	
	@Override protected void updateToProps(T props) {
		props.setIfNotDefault(ISchematicRoom.TYPE, (ISchematicRoom.Type) d_type.getSelectedItem());
	}
	
	private static final long serialVersionUID = 1L;
}
