/*
 * Edits one flow path through a FlowPathBuilder that holds its properties. The constructor makes
 * the widgets, wires the direction toggle, the radio group and the links, then lays out the
 * sections and joins them with separators. updateFromProps copies every shown property into the
 * widgets, and updateToProps copies the user-editable ones back, between pause and resume on the
 * builder. Location, azimuth and zone values are only displayed. The direction arrow is the only
 * flow-direction setting the user can change, by clicking it.
 */
package evdator.feature.flowpaths;

import static evdator.Intl.intl;

import java.awt.Font;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.vecmath.Point3d;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;

import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.windprofiles.WindProfile;
import evdator.gui.APropEditPanel;
import evdator.gui.MerlinComboBox;
import evdator.gui.MerlinUDF;
import evdator.gui.guiUtil;

@SuppressWarnings("rawtypes")
public class NewFlowPathPanel extends APropEditPanel<FlowPathBuilder> {
    private static final long serialVersionUID = 1L;

    // UI references
    private final guiTextField d_name;
    private final ColorButton d_color;
    private final guiComboBox<FlowElement> d_flowElement;
    private final guiComboBox<WindProfile> d_windProfile;
    /**
     * Start and end coordinates, shown in meters and read-only. In one-point mode only the start
     * fields are laid out, though updateFromProps still fills all six.
     */
    private final MerlinUDF d_startLocationX, d_startLocationY, d_startLocationZ,
            d_endLocationX, d_endLocationY, d_endLocationZ;
    private final MerlinUDF d_windPressure;
    private final MerlinUDF d_azimuth;
    /**
     * The zone buttons show room names only; updateFromProps replaces their text each time it
     * runs.
     */
    private final HTMLBtn d_startZone;
    /**
     * The button's text is the direction state itself: it holds either the right or the left arrow
     * entity, and parseDirection reads it back.
     */
    private final HTMLBtn d_direction;
    private final HTMLBtn d_endZone;

    private final guiRadioButton d_constantWindPressure;  // NOTE: d_constantWindPressure has (d_windPressure as Linked, Enabled)
    private final guiRadioButton d_variableWindPressure;  // NOTE: d_variableWindPressure has (d_windProfile as Linked, Enabled)
    private final guiCheckBox d_overwriteColor;  // Note: d_overwriteColor has (d_color as Linked, Enabled)

    // internal
    private final FlowPathBuilder.Mode d_mode;
    /**
     * Top-level sections in display order, which finalizeSections adds to the panel. Sub-panels
     * made with the no-argument newSection are not registered here.
     */
    private final ArrayList<guiPanel> d_sections = new ArrayList<>();
    /**
     * HTML entities rather than literal characters. parseDirection matches on this exact text, so
     * the button text must stay in this form.
     */
    private static final String RIGHT_ARROW = "&rarr;";
    private static final String LEFT_ARROW = "&larr;";


    public NewFlowPathPanel(EvdatorData vd, FlowPathBuilder.Mode mode) {
        // Hands the base class the property keys this editor covers; OVERWRITE_MULTIPLIER and TAGS
        // are in the list but have no widget here.
        super(FlowPath.NAME, FlowPath.FLOW_ELEMENT, FlowPath.OVERWRITE_COLOR, FlowPath.COLOR,
                FlowPath.OVERWRITE_MULTIPLIER, FlowPath.CONSTANT_WIND_PRESSURE, FlowPath.WIND_PRESSURE,
                FlowPath.WIND_PROFILE, FlowPath.AZIMUTH, FlowPath.START_ZONE, FlowPath.END_ZONE,
                FlowPath.DIRECTION, FlowPath.START_LOCATION, FlowPath.END_LOCATION, FlowPath.TAGS);

        d_mode = mode;
        d_name = initValueField(new guiTextField());
        d_color = guiUtil.newColorButton();
        // The color button writes its choice straight into the builder on every change rather than
        // waiting for updateToProps.
        d_color.addObserver((o, arg) -> props().set(FlowPath.COLOR, d_color.getColor()));
        d_flowElement = initComboBox(new MerlinComboBox<>(vd, FlowElement.class));
        d_windProfile = initComboBox(new MerlinComboBox<>(vd, WindProfile.class));
        d_startLocationX = initValueField(new MerlinUDF(0));
        d_startLocationY = initValueField(new MerlinUDF(0));
        d_startLocationZ = initValueField(new MerlinUDF(0));
        d_endLocationX = initValueField(new MerlinUDF(0));
        d_endLocationY = initValueField(new MerlinUDF(0));
        d_endLocationZ = initValueField(new MerlinUDF(0));
        d_windPressure = initValueField(new MerlinUDF(15));
        d_azimuth = initValueField(new MerlinUDF(5));
        d_startZone = new HTMLBtn("");
        d_direction = new HTMLBtn(RIGHT_ARROW);
        d_endZone = new HTMLBtn("");
        d_constantWindPressure = initButton(new guiRadioButton(intl("Constant:")));
        d_variableWindPressure = initButton(new guiRadioButton(intl("Variable:")));
        d_overwriteColor = initButton(new guiCheckBox(intl("Color:")));


        // Listeners
        d_direction.addActionListener(e -> {
            formatDirection(!parseDirection());
            updateToProps(props());
        });


        // Grouping/linking and static properties
        new guiButtonGroup(new AbstractButton[]{d_constantWindPressure, d_variableWindPressure});
        LinkStatus.link(d_constantWindPressure, d_windPressure);
        LinkStatus.link(d_variableWindPressure, d_windProfile);
        LinkStatus.link(d_overwriteColor, d_color);

        d_name.setToolTipText(intl("Name"));
        // Azimuth and coordinates are display-only: updateToProps never reads them back, so these
        // fields reject typing.
        d_azimuth.setEditable(false);
        d_startLocationX.setEditable(false);
        d_startLocationY.setEditable(false);
        d_startLocationZ.setEditable(false);
        d_endLocationX.setEditable(false);
        d_endLocationY.setEditable(false);
        d_endLocationZ.setEditable(false);


        // Build user interface
        buildEditorPanel();
        finalizeSections();


    } // end ctor






    ////////////////  Private / Internal  ////////////////////


    private void buildEditorPanel() {
        // Each newSection(d_sections) call appends in order, which fixes the display order: name,
        // properties, wind pressure, flow direction, location.
        guiPanel sect1 = newSection(d_sections);
        sect1.add(new guiLabel(intl("Name:")));
        sect1.add(initValueField(d_name));

        //----------------------------------------------------------------------------------------------------
        guiPanel sect2 = newSection(d_sections);
        guiLabel sect2Title = new guiLabel(intl("Properties"));
        sect2Title.setFont(sect2Title.getFont().deriveFont(Font.BOLD));
        sect2.add(sect2Title, "wrap");

        // Element
        sect2.add(new guiLabel(intl("Element:")), "aligny center");
        sect2.add(d_flowElement, "wmax 180px, wrap");

        // Color
        sect2.add(d_overwriteColor, "aligny center");
        sect2.add(d_color, "width 75px");

        //----------------------------------------------------------------------------------------------------
        guiPanel sect4 = newSection(d_sections);
        guiLabel windPressureTitle = new guiLabel(intl("Wind Pressure"));
        windPressureTitle.setFont(windPressureTitle.getFont().deriveFont(Font.BOLD));
        sect4.add(windPressureTitle, "wrap");
        guiPanel windPressureSect = newSection();
        windPressureSect.add(d_constantWindPressure);
        windPressureSect.add(d_windPressure, "wrap");
        windPressureSect.add(d_variableWindPressure);
        windPressureSect.add(d_windProfile, "growx");
        // The sub-panel is nested rather than registered, so it sits indented 20 px inside its
        // titled section and gets no separator of its own.
        sect4.add(windPressureSect, "gapbefore " + 20 + "px");
        //----------------------------------------------------------------------------------------------------

        //----------------------------------------------------------------------------------------------------
        // Flow Direction
        guiPanel sect5 = newSection(d_sections);
        guiLabel flowDirectionTitle = new guiLabel(intl("Flow Direction"));
        flowDirectionTitle.setFont(flowDirectionTitle.getFont().deriveFont(Font.BOLD));
        sect5.add(flowDirectionTitle, "wrap");
        guiPanel flowDirectionSect = newSection();
        flowDirectionSect.add(new guiLabel(intl("Azimuth:")));
        flowDirectionSect.add(d_azimuth, "wrap");
        flowDirectionSect.add(new guiLabel(intl("Zones:")));
        guiPanel zonesSect = newSection();
        zonesSect.add(d_startZone);
        zonesSect.add(d_direction);
        zonesSect.add(d_endZone);
        flowDirectionSect.add(zonesSect);
        sect5.add(flowDirectionSect, "gapbefore " + 20 + "px");
        //----------------------------------------------------------------------------------------------------

        //----------------------------------------------------------------------------------------------------
        guiPanel sect6 = newSection(d_sections);
        // One-point mode stacks X, Y and Z of the start location. Two-point mode puts start and
        // end side by side for each axis and wraps after each end field.
        if (isOnePoint()) {
            sect6.add(new guiLabel(intl("X:")));
            sect6.add(d_startLocationX, "wrap");  // note: start location X,Y,Z is used by both single and multi point modes
            sect6.add(new guiLabel(intl("Y:")));
            sect6.add(d_startLocationY, "wrap");
            sect6.add(new guiLabel(intl("Z:")));
            sect6.add(d_startLocationZ, "wrap");
        }
        else {  // two-points
            sect6.add(new guiLabel(intl("X1:")));
            sect6.add(d_startLocationX);
            sect6.add(new guiLabel(intl("X2:")));
            sect6.add(d_endLocationX, "wrap");
            sect6.add(new guiLabel(intl("Y1:")));
            sect6.add(d_startLocationY);
            sect6.add(new guiLabel(intl("Y2:")));
            sect6.add(d_endLocationY, "wrap");
            sect6.add(new guiLabel(intl("Z1:")));
            sect6.add(d_startLocationZ);
            sect6.add(new guiLabel(intl("Z2:")));
            sect6.add(d_endLocationZ, "wrap");
        }
        //----------------------------------------------------------------------------------------------------
    } // end editorPanel construction

    private void formatDirection(boolean dir) {
        // true shows the right arrow, false the left.
        d_direction.setText(!dir ? LEFT_ARROW : RIGHT_ARROW);
    }

    private boolean parseDirection() {
        // Returns true only when the right-arrow entity is present, so any other text reads as
        // false.
        return d_direction.getText().contains(RIGHT_ARROW);
    }

    private void finalizeSections() {
        // Adds a separator between sections but not after the last one: five sections give four
        // separators.
        int i = 0;
        for (guiPanel section : d_sections) {
            addSection(section);
            if (i < d_sections.size()-1) addSeparator();
            i++;
        }
    }

    private guiPanel newSection() {
        // Zero insets keep nested sections flush inside their parent.
        return new guiPanel(new MigLayout("insets 0, align center"));
    }

    /**
     * Creates a section and appends it to the given list, so creation order is display order.
     */
    private guiPanel newSection(ArrayList<guiPanel> sections) {
        guiPanel panel = newSection();
        sections.add(panel);
        return panel;
    }

    public boolean isOnePoint() {
        return d_mode == FlowPathBuilder.Mode.ONE_POINT;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void updateFromProps(FlowPathBuilder props) {
        d_name.setText(props.get(FlowPath.NAME));
        d_flowElement.setSelectedItem(props.get(FlowPath.FLOW_ELEMENT));
        d_overwriteColor.setSelected(props.get(FlowPath.OVERWRITE_COLOR));
        d_color.setColor(props.get(FlowPath.COLOR));
        d_constantWindPressure.setSelected(props.get(FlowPath.CONSTANT_WIND_PRESSURE));
        // The variable radio gets the negation, so exactly one of the pair ends up selected
        // whatever the group held before.
        d_variableWindPressure.setSelected(!props.get(FlowPath.CONSTANT_WIND_PRESSURE));
        d_windPressure.setValue(props.get(FlowPath.WIND_PRESSURE));
        d_windProfile.setSelectedItem(props.get(FlowPath.WIND_PROFILE));
        d_azimuth.setValue(props.get(FlowPath.AZIMUTH));
        // Both zones are dereferenced for their names, so the builder must hold a start and an end
        // zone.
        ISchematicRoom start = props.get(FlowPath.START_ZONE);
        ISchematicRoom end = props.get(FlowPath.END_ZONE);
        d_startZone.setText(start.getName());
        d_endZone.setText(end.getName());
        // Point3d coordinates are plain doubles, wrapped here as meters for the unit fields. End
        // values are filled even when the end fields are not laid out.
        d_startLocationX.setValue(new UnitDouble(((Point3d) props.get(FlowPath.START_LOCATION)).x, SI.METER));
        d_startLocationY.setValue(new UnitDouble(((Point3d) props.get(FlowPath.START_LOCATION)).y, SI.METER));
        d_startLocationZ.setValue(new UnitDouble(((Point3d) props.get(FlowPath.START_LOCATION)).z, SI.METER));
        d_endLocationX.setValue(new UnitDouble(((Point3d) props.get(FlowPath.END_LOCATION)).x, SI.METER));
        d_endLocationY.setValue(new UnitDouble(((Point3d) props.get(FlowPath.END_LOCATION)).y, SI.METER));
        d_endLocationZ.setValue(new UnitDouble(((Point3d) props.get(FlowPath.END_LOCATION)).z, SI.METER));
        formatDirection(props.get(FlowPath.DIRECTION));
    }

    @Override
    protected void updateToProps(FlowPathBuilder props) {
        // The writes sit between pause and resume on the builder; keep the two calls paired around
        // the sets.
        props.pause();
        // Only user-editable values are written; azimuth, zones and locations stay as the builder
        // has them.
        props.set(FlowPath.NAME, d_name.getValue());
        props.set(FlowPath.FLOW_ELEMENT, (FlowElement) d_flowElement.getSelectedItem());
        props.set(FlowPath.OVERWRITE_COLOR, d_overwriteColor.isSelected());
        props.set(FlowPath.COLOR, d_color.getColor());
        props.set(FlowPath.CONSTANT_WIND_PRESSURE, d_constantWindPressure.isSelected());
        props.set(FlowPath.WIND_PRESSURE, (UnitDouble) d_windPressure.getValue());
        props.set(FlowPath.WIND_PROFILE, (WindProfile) d_windProfile.getSelectedItem());
        // Direction comes from the arrow text, so it reflects the last click.
        props.set(FlowPath.DIRECTION, parseDirection());
        props.resume();
    }

} // end panel
