/*
 * Builds the property panel for creating an AHS point. It stacks separated sections for the name,
 * the type and design flow rate, the simple AHS choice, a room-location picker and a Create
 * button. The constructor passes the three edited property keys to the base class and registers
 * each input through initValueField or initComboBox. updateFromProps copies builder values into
 * the widgets and hides the location section when AHSPoint.requiresLocation says it is not needed.
 * updateToProps writes the widget values back into the same builder.
 */
package evdator.feature.ahs;

import java.util.function.BiFunction;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Pair;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.feature.ahssimple.SimpleAHS;
import evdator.geom.Geometry;
import evdator.gui.APropEditPanel;
import evdator.gui.MerlinComboBox;
import evdator.gui.MerlinUDF;
import evdator.gui.guiUtil;
import evdator.mv.gui.CreatePanel;
import evdator.mv.gui.RoomLocPanel;

public class NewAHSPointPanel extends APropEditPanel<AHSPointBuilder> {
	private static final long serialVersionUID = 1L;

	private final guiTextField d_nameFld;
	private final guiLabel d_dFlowRateLbl;
	private final guiPanel d_locPnl;
	private final MerlinUDF d_dFlowRateFld;
	private final guiComboBox<AHSPoint.Types> d_typesCB;

	private guiComboBox<SimpleAHS> d_simpleAHSComboBox;
	
	public NewAHSPointPanel(EvdatorData vd) {
		super(AHSPoint.NAME, AHSPoint.DESIGN_FLOW_RATE, AHSPoint.TYPES);
		
		BiFunction<String, String, guiLabel> lbl = (desc, tt) -> guiUtil.lbl(desc, tt);
		
		d_nameFld = initValueField(new guiTextField());
		d_nameFld.setToolTipText(Intl.intl("Name"));
		
		/*
		 * Design Flow Rate
		 */
		d_dFlowRateLbl = lbl.apply(Intl.intl("Design Flow Rate:"), Intl.intl("Enter the design maximum airflow rate for the supply or return."));
		// The rate is validated against a lower bound of 0 through DoubleVR.above.
		d_dFlowRateFld = initValueField(new MerlinUDF(17, DoubleVR.above(0, true)));

		// simple comboboxes are initialized
		d_typesCB = initComboBox(guiUtil.newCombo(
			(types) -> new Pair<String, String>(guiUtil.encodeToHtmlLabel(types.name), guiUtil.encodeToHtmlLabel(types.desc)),
			AHSPoint.Types.values()
		));
		// Starts from an empty SimpleAHS array and is given the data model and the SimpleAHS
		// class. updateFromProps then checks membership with contains before it selects an item.
		d_simpleAHSComboBox = initComboBox(new MerlinComboBox<>(vd, SimpleAHS.class, new SimpleAHS[] {}));
		
		guiPanel d_namePnl = new guiPanel();
		
		GridBagHelper gb = new GridBagHelper(d_namePnl);
	
		gb.addRow(new guiLabel(Intl.intl("Name:")), d_nameFld, 0, 1.0);

		/*
		 * Location
		 */
		d_locPnl = new guiPanel();
		gb = new GridBagHelper(d_locPnl);

		// The setter converts the picked UnitPoint3D to a plain point in Geometry.LENGTH_UNIT
		// before storing it on the builder. The getter wraps the stored LOCATION back in that same
		// unit, so values keep their size in both directions. Selectable rooms are limited by
		// AHSPoint.getRoomFilter().
		RoomLocPanel<AHSPointBuilder> locPanel = new RoomLocPanel<>(
			// setPoint setter
			(builder, room, normal, loc) -> 
				builder.setLocation(room, normal, ((UnitPoint3D)loc).getPoint3dValue(Geometry.LENGTH_UNIT)),
			// getPoint getter
			(props) -> new UnitPoint3D((props.get(AHSPoint.LOCATION)), Geometry.LENGTH_UNIT),
			AHSPoint.getRoomFilter(), AHSPoint.LOCATION
		);
		gb.addRow(locPanel);
		
		/*
		 * Properties
		 */
		
		guiPanel propsPnl = new guiPanel();
		gb = new GridBagHelper(propsPnl);
		gb.rowSpace = 1; // small gap between the rows
		
		gb.addRow(lbl.apply(Intl.intl("Types:"), Intl.intl("Define the type of an AHS Zone Point.")),
				d_typesCB, 1.0);
		gb.addRow(d_dFlowRateLbl, d_dFlowRateFld, 0, 1.0);
		
		// construct simple air handling system drop down menu
		guiPanel ahsPnl = new guiPanel();
		gb = new GridBagHelper(ahsPnl);
		gb.rowSpace = 1; // small gap between the rows
		
		gb.addRow(lbl.apply(Intl.intl("Air Handling System:"), Intl.intl("Define the associated Air Handling System")),
				d_simpleAHSComboBox, 1.0);
		
		/*
		 * Create
		 */

		CreatePanel<AHSPointBuilder> createPnl = new CreatePanel<>(Intl.intl("Create"),
				(builder) -> builder.isValid(), (btn, builder) -> builder.create(btn),
				AHSPointBuilder.VALID_PROPS);

		// d_locPnl is kept as a field rather than a local so that updateFromProps can later show
		// or hide this section.
		addSection(d_namePnl);
		addSeparator();
		
		addSection(propsPnl);
		addSeparator();

		addSection(ahsPnl);
		addSeparator();
		
		addSection(d_locPnl);
		addSeparator();

		addSection(createPnl);
	}

	@Override
	protected void updateFromProps(AHSPointBuilder props) {
		
		d_nameFld.setText(props.get(AHSPoint.NAME));
		d_typesCB.setSelectedItem(props.get(AHSPoint.TYPES));
		
		// set combo-box with precedence on currently selected simpleAHS
		SimpleAHS system = props.get(AHSPoint.AHS);
		// Keeps the builder's current AHS when the combo box lists it; otherwise the first entry
		// is selected.
		if (d_simpleAHSComboBox.contains(system)) {
			d_simpleAHSComboBox.setSelectedItem(system);
		} else {
			d_simpleAHSComboBox.setSelectedIndex(0);
		}
		d_dFlowRateFld.setValue(props.get(AHSPoint.DESIGN_FLOW_RATE));
		
		boolean locVis = AHSPoint.requiresLocation(props);
		d_locPnl.setVisible(locVis);
	}

	@Override
	protected void updateToProps(AHSPointBuilder props) {
		// The casts assume the combo boxes hold AHSPoint.Types and SimpleAHS items and that the
		// flow field yields a UnitDouble.
		props.set(AHSPoint.NAME, d_nameFld.getValue());
		props.set(AHSPoint.TYPES, (AHSPoint.Types) d_typesCB.getSelectedItem());
		props.set(AHSPoint.AHS, (SimpleAHS) d_simpleAHSComboBox.getSelectedItem());
		props.set(AHSPoint.DESIGN_FLOW_RATE, (UnitDouble) d_dFlowRateFld.getValue());
	}
}
