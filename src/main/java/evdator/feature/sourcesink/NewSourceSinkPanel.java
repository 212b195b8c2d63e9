/*
 * Property panel for the add-source/sink tool that edits a builder's name, element and location.
 * The constructor stacks four sections divided by separators: the name field, the element combo
 * box, the room-location picker and the create panel. updateFromProps and updateToProps copy the
 * name and element between the widgets and the builder. Location instead travels through the
 * picker's own lambdas. The create panel receives isValid, the create call and VALID_PROPS from
 * the builder.
 */
package evdator.feature.sourcesink;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitPoint3D;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.geom.Geometry;
import evdator.gui.APropEditPanel;
import evdator.gui.MerlinComboBox;
import evdator.mv.gui.CreatePanel;
import evdator.mv.gui.RoomLocPanel;

public class NewSourceSinkPanel extends APropEditPanel<SourceSinkBuilder> {
    private static final long serialVersionUID = 1L;

    private final guiTextField d_nameFld = initValueField(new guiTextField());
    private final guiComboBox<SourceSinkElement> d_elementCB;

    public NewSourceSinkPanel( final EvdatorData vd ) {
        // Only name and element are passed up, matching the two properties copied in
        // updateFromProps and updateToProps; location is left to the room-location picker.
        super(SourceSink.NAME, SourceSink.ELEMENT);

        d_nameFld.setToolTipText(Intl.intl("Name"));

        guiLabel elementLbl = guiUtil.lbl(Intl.intl("Element:"), Intl.intl("Select the Source/Sink element."));
        d_elementCB = initComboBox(new MerlinComboBox<>(vd, SourceSinkElement.class));

        guiPanel d_namePnl = new guiPanel();
        GridBagHelper gb = new GridBagHelper(d_namePnl);

        gb.addRow(new guiLabel(Intl.intl("Name:")), d_nameFld, 0, 1.0);

        guiPanel locPnl = new guiPanel();
        // The helper is rebound to the location panel; the name row has already been placed in the
        // name panel.
        gb = new GridBagHelper(locPnl);

        // The setter converts the picked point to a plain 3D value in Geometry.LENGTH_UNIT, and
        // the getter wraps the stored LOCATION back in that same unit, so both directions agree.
        RoomLocPanel<SourceSinkBuilder> locPanel = new RoomLocPanel<>(
                (props, room, normal, loc) -> props.setLocation(room, normal, loc.getPoint3dValue(Geometry.LENGTH_UNIT)),
                props -> new UnitPoint3D(props.get(SourceSink.LOCATION), Geometry.LENGTH_UNIT),
                SourceSink.getRoomFilter(),
                SourceSink.LOCATION);

        gb.addRow(locPanel);

        final guiPanel propsPnl = new guiPanel(new MigLayout("insets 0, align center"));

        propsPnl.add(elementLbl, "aligny center");
        // Caps the combo box at 180 pixels wide and ends the row after it.
        propsPnl.add(d_elementCB, "wmax 180px, wrap");

        final CreatePanel<SourceSinkBuilder> createPnl = new CreatePanel<>(
                Intl.intl("Create"),
                SourceSinkBuilder::isValid,
                (btn, builder) -> builder.create(btn),
                SourceSinkBuilder.VALID_PROPS);

        addSection(d_namePnl);
        addSeparator();

        addSection(propsPnl);
        addSeparator();

        addSection(locPnl);
        addSeparator();

        addSection(createPnl);
    }

    @Override
    protected void updateFromProps( final SourceSinkBuilder props ) {
        d_nameFld.setText(props.get(SourceSink.NAME));
        d_elementCB.setSelectedItem(props.get(SourceSink.ELEMENT));
    }

    @Override
    protected void updateToProps( final SourceSinkBuilder props ) {
        props.set(SourceSink.NAME, d_nameFld.getValue());
        // The cast matches the combo box's element type, since getSelectedItem returns Object.
        props.set(SourceSink.ELEMENT, (SourceSinkElement) d_elementCB.getSelectedItem());
    }
}
