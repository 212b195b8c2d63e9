/*
 * Builds the flow path ribbon of the selection editor: five editor panels for properties, leakage
 * area, wind pressure, geometry and schedule, each filled with property connections that show the
 * selected objects' values in Swing controls and write user edits back. The panels are built once,
 * on the first call to getSections, and kept in d_sections for later calls. Lambdas inside
 * createSections capture local controls, so changes to the flow element combo and the relative
 * height combo can update labels, units and field visibility elsewhere in the ribbon. Nested
 * connection classes cover controls that plain field connections cannot handle: zone buttons,
 * paired boolean radios, the direction toggle, enabling of the wind panel, the element edit button
 * and the marker dialog.
 */
package evdator.feature.flowpaths;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.CompElementActions;
import evdator.actions.MerlinOpImpl;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.CompositePropertyUtil;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.comps.ISelectionRibbon;
import evdator.feature.comps.SelectionRibbonHelper;
import evdator.feature.windprofiles.WindProfile;
import evdator.gui.MerlinComboBox;
import evdator.gui.MerlinUDF;
import evdator.gui.UnitUpdator;
import evdator.gui.guiUtil;
import evdator.gui.value.ScheduleField;
import evdator.mv.gui.PropConnections;
import evdator.mv.gui.SelectionEditorPanel;
import evdator.unitsystem.UnitSystem;
import evdator.util.MerlinUtil;

/**
 * The FlowPath ribbon of the selection editor
 */
public class FlowPathRibbon implements ISelectionRibbon
{
    // combo used to select the flow element for this flow path
    private guiComboBox<FlowElement> d_flowElementComboBox;
    /**
     * Shown, with a listener for the current element, only when every selected flow path shares
     * one flow element; EditPropFlowElement sets both on each load.
     */
    private HTMLBtn                  d_flowElementEditBtn;
    // combo used to select the wind profile for this flow path
    private guiComboBox<WindProfile> d_windProfileComboBox;

    // panels (sections of editor)
    private final List<SelectionEditorPanel.EditorPanel> d_sections = new ArrayList<>();
    /***
     * The flow path's schedule multiplier
     */
    private ScheduleField                                d_scheduleMultiplierFld;

    /**
     * The different ways to compute a relative height
     */
    private enum RelHtType implements ILabeled
    {
        /**
         * Shown when FORCED_RELATIVE_ELEVATION is null; choosing it writes null to that property
         * through the mapping in createSections.
         */
        FROM_GEOM(Intl.intl("Geometric"),
                Intl
                        .intl("Calculates the Relative Height from the geometry of the Flow Path.\nThis option may restrict the Relative Height based on the geometry\nof attached zones.\nRecommended for all but two-way Flow Element types.")),
        /**
         * Shown when FORCED_RELATIVE_ELEVATION holds a value; choosing it seeds that value from
         * CALCULATED_RELATIVE_ELEVATION.
         */
        CUSTOM(Intl.intl("Custom"),
                Intl.intl("Specifies a custom Relative Height that is unaffected by Flow Path geometry.\nThis option places no restrictions on the specified Relative Height.\nRecommended for two-way Flow Element types.")),
        ;
        
        /**
         * Public and mutable, but read here only through the ILabeled getters, which supply the
         * combo's label and description.
         */
        public String name;
        public String desc;
        
        private RelHtType(String name, String desc)
        {
            this.name = name;
            this.desc = desc;
        }
        
        @Override
        public String getName()
        {
            return name;
        }
        
        @Override
        public String getDescription()
        {
            return desc;
        }
        
    }
    
    /**
     * Creates the controls and connections of all sections of this ribbon
     */
    private void createSections()
    {
        // flow element combo box
        d_flowElementComboBox = new MerlinComboBox<>(EvdatorApp.getAppData(), FlowElement.class, new FlowElement[0]);
        // The combo reads and writes FLOW_ELEMENT through a DefProp wrapper; the connection is
        // attached to the first section below.
        PropConnections.ComboPropConn<FlowElement> FlowElementConn = new PropConnections.ComboPropConn<>(new CompElementActions.DefProp<>(FlowPath.FLOW_ELEMENT), d_flowElementComboBox);
        
        // flow element edit button
        d_flowElementEditBtn = new HTMLBtn(Intl.intl("Edit..."));
        // The connection manages the edit button: its visibility and its click action are reset
        // each time it loads values.
        final EditPropFlowElement editElementConn = new EditPropFlowElement(FlowPath.FLOW_ELEMENT, d_flowElementEditBtn);
        
        // marker
        final HTMLBtn markerButton = new HTMLBtn(Intl.intl("Edit..."));
        // The button text is set by MarkerPropConn from the selected objects, and clicking it
        // opens the marker dialog.
        MarkerPropConn markerConn = new MarkerPropConn(markerButton);
        
        // zones
        final HTMLBtn zone1Button = new HTMLBtn("");
        // Zone buttons start empty; ZonePropConn sets the zone name, or a mixed marker, when it
        // loads values.
        final ZonePropConn zone1Conn = new ZonePropConn(FlowPath.START_ZONE, zone1Button);
        final HTMLBtn zone2Button = new HTMLBtn("");
        final ZonePropConn zone2Conn = new ZonePropConn(FlowPath.END_ZONE, zone2Button);
        
        // The placeholder arrow is replaced by DirectionPropConn on load, with the right arrow for
        // true, the left arrow for false and "<>" when mixed.
        final HTMLBtn directionButton = new HTMLBtn("&larr;");
        DirectionPropConn directionConn = new DirectionPropConn(FlowPath.DIRECTION, directionButton);
        
        // The checkbox stands for OVERWRITE_MULTIPLIER; onFeChange later relabels it to match the
        // selected flow element's leakage type.
        PropConnections.BoolPropConnection overwriteMultConn = SelectionRibbonHelper.boolConn(FlowPath.OVERWRITE_MULTIPLIER,
                Intl.intl("Multiplier:"));
        guiMultiStateCheckBox overwriteMultCheck = overwriteMultConn.getControl();
        PropConnections.UDPropConnection multiplierConn = multiplierConn();
        MerlinUDF multiplierField = (MerlinUDF)multiplierConn.getControl();
        // Label and value show the base quantity of the selected flow element; no connection
        // writes them, and onFeChange sets their text, unit and value.
        guiLabel baseAreaLabel = new guiLabel("");
        // Made read-only below and registered with UnitUpdator; its display unit is replaced
        // whenever the flow element changes.
        MerlinUDF baseAreaValue = new MerlinUDF(Unit.ONE);
        UnitUpdator.addComp(baseAreaValue);
        baseAreaValue.setEditable(false);
        
        // constant wind pressure option
        guiRadioButton constantWindPressureRadio = new guiRadioButton(Intl.intl("Constant:"));
        // The constant wind pressure field edits WIND_PRESSURE and is enabled only while the
        // constant radio is selected.
        PropConnections.UDPropConnection constantWindPressureConn = SelectionRibbonHelper.udConn(FlowPath.WIND_PRESSURE, 15);
        MerlinUDF constantWindPressure = (MerlinUDF)constantWindPressureConn.getControl();
        
        // variable wind pressure option
        guiRadioButton variableWindPressureRadio = new guiRadioButton(Intl.intl("Variable:"));
        
        // Wind profile combo
        d_windProfileComboBox = new MerlinComboBox<>(EvdatorApp.getAppData(), WindProfile.class, new WindProfile[0]);
        PropConnections.ComboPropConn<WindProfile> WindProfileConn = new PropConnections.ComboPropConn<>(new CompElementActions.DefProp<>(FlowPath.WIND_PROFILE), d_windProfileComboBox);
        
        // The forced and calculated fields share one panel further down, and updateRelHtControls
        // keeps only one of them visible.
        PropConnections.UDPropConnection forcedRelHtConn = SelectionRibbonHelper.udConn(FlowPath.FORCED_RELATIVE_ELEVATION, 0);
        PropConnections.UDPropConnection calcRelHtConn = SelectionRibbonHelper.udConn(FlowPath.CALCULATED_RELATIVE_ELEVATION, 0);
        
        // The combo's value is not a stored property of its own; relHtTypeProp derives it from
        // whether FORCED_RELATIVE_ELEVATION is null.
        guiComboBox<RelHtType> relHtTypeCombo = guiUtil.newCombo(RelHtType.values());
        // a forced relative height means custom; switching to custom starts from the calculated height
        CompElementActions.MappedProp<IMerlinObj, RelHtType, UnitDouble> relHtTypeProp = new CompElementActions.MappedProp<>(new CompElementActions.DefProp<>(FlowPath.FORCED_RELATIVE_ELEVATION),
                (obj, prop) -> prop != null ? RelHtType.CUSTOM : RelHtType.FROM_GEOM, (obj, value) -> value == RelHtType.FROM_GEOM ? null
                        : (UnitDouble)obj.get(FlowPath.CALCULATED_RELATIVE_ELEVATION));
        // Example: with a null forced elevation and a calculated elevation of 1.2 m, the combo
        // shows Geometric; picking Custom writes 1.2 m into the forced elevation, so the custom
        // field starts at that value rather than empty.
        final PropConnections.ComboPropConn<RelHtType> relHtTypeConn = new PropConnections.ComboPropConn<>(relHtTypeProp, relHtTypeCombo);
        guiLabel relHtLbl = new guiLabel(String.format(Intl.intl("%s:"), FlowPath.RELATIVE_ELEVATION.name));
        relHtLbl.setToolTipText(FlowPath.RELATIVE_ELEVATION.desc);
        // Trace with no combo selection: custom is false, so the forced field is hidden and the
        // calculated field shown, and both are disabled because type is null.
        Runnable updateRelHtControls = () -> {
            RelHtType type = (RelHtType)relHtTypeCombo.getSelectedItem();
            boolean custom = type == RelHtType.CUSTOM;
            forcedRelHtConn.getControl().setVisible(custom);
            calcRelHtConn.getControl().setVisible(!custom);
            calcRelHtConn.getControl().setEnabled(type != null);
            forcedRelHtConn.getControl().setEnabled(type != null);
        };
        // Running once here makes the initial visibility match the combo before any item event
        // fires.
        updateRelHtControls.run();
        relHtTypeCombo.addItemListener(e -> {
            // A selection change fires DESELECTED for the old item and SELECTED for the new one;
            // the filter keeps the update from running twice.
            if(e.getStateChange() == ItemEvent.SELECTED)
            {
                updateRelHtControls.run();
            }
        });
        
        // group them with mutually exclusive selection
        new guiButtonGroup(new AbstractButton[] { constantWindPressureRadio, variableWindPressureRadio });
        
        // multiplier field enabled only when the multiplier is overwritten
        LinkStatus.link(overwriteMultCheck, new Component[] { multiplierField });
        
        // each wind pressure control enabled only when its option is selected
        LinkStatus.link(constantWindPressureRadio, new Component[] { constantWindPressure });
        // The profile combo is enabled only while the variable radio is selected, so only one wind
        // pressure source can be edited at a time.
        LinkStatus.link(variableWindPressureRadio, new Component[] { d_windProfileComboBox });
        
        // scheduled multiplier
        ScheduleField scheduledMultiplierFld;
        // The range UnitDoubleVR.ge(0.0, Unit.ONE) limits the schedule multiplier to dimensionless
        // values of zero or more.
        evdator.mv.gui.PropConnections.ScheduleProp scheduleMultiplierConn = SelectionRibbonHelper.scheduleConn(FlowPath.SCHEDULE_MULTIPLIER,
                FlowPath.SCHEDULE_MULTIPLIER.name, 10, UnitDoubleVR.ge(0.0, Unit.ONE));
        scheduledMultiplierFld = scheduleMultiplierConn.getControl();
        d_scheduleMultiplierFld = scheduledMultiplierFld;

        // keep reference and get sections (panels, columns)
        SelectionEditorPanel.EditorPanel section1 = newSection(d_sections);
        // add connections
        section1.addConnection(FlowElementConn);
        // Each connection is attached to the section whose controls it drives.
        section1.addConnection(editElementConn);
        section1.addConnection(markerConn);
        // add components
        section1.add(createTitleLabel(Intl.intl("Properties")), "wrap");
        // A nested panel gives the label and control pairs their own grid; it is not added to
        // d_sections and is indented 20px when placed in the section.
        guiPanel flowCalcSect = newSection();
        flowCalcSect.add(new guiLabel(Intl.intl("Element:")));
        // "wmax 180px" caps the combo width so that long element names do not widen the ribbon.
        flowCalcSect.add(d_flowElementComboBox, "wmax 180px");
        flowCalcSect.add(d_flowElementEditBtn, "wrap");
        flowCalcSect.add(new guiLabel(Intl.intl("Marker:")));
        flowCalcSect.add(markerConn.getControl());
        section1.add(flowCalcSect, "gapbefore 20px, span");
        
        
        SelectionEditorPanel.EditorPanel section2 = newSection(d_sections);
        // add connections
        section2.addConnection(overwriteMultConn);
        section2.addConnection(multiplierConn);
        // add components
        section2.add(createTitleLabel(Intl.intl("Leakage Area")), "wrap");
        guiPanel leakageAreaSect = newSection();
        leakageAreaSect.add(baseAreaLabel);
        leakageAreaSect.add(baseAreaValue, "wrap");
        leakageAreaSect.add(overwriteMultCheck);
        leakageAreaSect.add(multiplierField);
        section2.add(leakageAreaSect, "gapbefore 20px");
        
        
        SelectionEditorPanel.EditorPanel section3 = newSection(d_sections);
        // add connections
        section3.addConnection(new WindPanelPropConn(section3));
        // Both radios connect to CONSTANT_WIND_PRESSURE: selecting Constant writes true, selecting
        // Variable writes false, and only the radio that becomes selected writes.
        section3.addConnection(new BoolRadioPropConn(FlowPath.CONSTANT_WIND_PRESSURE, constantWindPressureRadio, true));
        section3.addConnection(new BoolRadioPropConn(FlowPath.CONSTANT_WIND_PRESSURE, variableWindPressureRadio, false));
        section3.addConnection(constantWindPressureConn);
        section3.addConnection(WindProfileConn);
        // add components
        guiLabel windPressureTitle = new guiLabel(Intl.intl("Wind Pressure"));
        windPressureTitle.setFont(windPressureTitle.getFont().deriveFont(Font.BOLD));
        guiPanel windPressureSect = newSection();
        section3.add(createTitleLabel(Intl.intl("Wind Pressure")), "wrap");
        windPressureSect.add(constantWindPressureRadio);
        windPressureSect.add(constantWindPressure, "wrap");
        windPressureSect.add(variableWindPressureRadio);
        windPressureSect.add(d_windProfileComboBox, "growx");
        section3.add(windPressureSect, "gapbefore 20px");
        
        
        SelectionEditorPanel.EditorPanel section4 = newSection(d_sections);
        // add connections
        section4.addConnection(forcedRelHtConn);
        section4.addConnection(relHtTypeConn);
        section4.addConnection(calcRelHtConn);
        // add connections
        section4.addConnection(zone1Conn);
        section4.addConnection(zone2Conn);
        // add direction toggle
        section4.addConnection(directionConn);
        // Re-runs the visibility update through a listener registered among section4's
        // connections, so the visibility keeps up as those properties are reloaded.
        section4.addConnection(SelectionRibbonHelper.getPropConnListener(evt -> updateRelHtControls.run()));
        // add components
        guiLabel powFlowDirLabel = new guiLabel(Intl.intl("Direction:"));
        powFlowDirLabel.setToolTipText(Intl.intl("Direction of positive flow in results."));
        // FlowLayout with zero gaps lets the forced and calculated fields occupy the same spot,
        // since only one of them is visible at a time.
        guiPanel relHtPnl = new guiPanel(new FlowLayout(FlowLayout.LEFT,0,0));
        relHtPnl.add(forcedRelHtConn.getControl());
        relHtPnl.add(calcRelHtConn.getControl());
        section4.add(createTitleLabel(Intl.intl("Geometry")), "wrap");
        section4.add(relHtLbl, "gapbefore 20px");
        section4.add(relHtTypeCombo);
        section4.add(relHtPnl, "wrap");
        section4.add(powFlowDirLabel, "gapbefore 20px");
        
        // Buttons are laid out as start zone, direction arrow, end zone, so the arrow points from
        // one zone toward the other.
        guiPanel zoneSect = new guiPanel(new MigLayout("insets 0, align center"));
        zoneSect.add(zone1Button);
        zoneSect.add(directionButton);
        zoneSect.add(zone2Button);
        
        section4.add(zoneSect, "span");
        
        
        SelectionEditorPanel.EditorPanel section5 = newSection(d_sections);
        // add connections
        section5.addConnection(scheduleMultiplierConn);
        // add components
        section5.add(createTitleLabel(Intl.intl("Schedule")), "wrap");
        section5.add(guiUtil.lblProp(FlowPath.SCHEDULE_MULTIPLIER), "gapbefore 20px");
        section5.add(scheduledMultiplierFld, "wrap");
        
        
        // add listener for FlowElement combobox changes. This is used to set the
        // units on the label so the user knows what they are inputting.
        Consumer<FlowElement> onFeChange = fe -> {
            // A null element means no uniform selection in the combo; the labels and value then
            // keep whatever they showed before.
            if (fe == null)
                return;
            // The powerlaw model decides which quantity is shown as the base value and what the
            // multiplier checkbox is called.
            FlowElement.PowerlawModel model = fe.get(FlowElement.POWERLAW_MODEL);
            UnitSystem us = EvdatorApp.getApp().getUnitSystem();
            
            String baseAreaLabelText;
            Unit baseAreaValueUnit;
            UnitDouble baseAreaValueValue;
            String overwriteCtrlText;
            if(model == FlowElement.PowerlawModel.LEAKAGE_AREA)
            {
                FlowElement.LeakageAreaType laType = fe.get(FlowElement.LEAKAGE_AREA_TYPE);
                
                // LeakageAreaTypeInfo supplies the unit type, the property holding the base value
                // and, through get, a choice among three suppliers by leakage type.
                FlowElement.LeakageAreaTypeInfo laTypeInfo = new FlowElement.LeakageAreaTypeInfo(laType);
                
                baseAreaValueUnit = us.getUnit(laTypeInfo.unit);
                baseAreaValueValue = fe.get(laTypeInfo.prop);
                // The two get calls use the same case, so labels pair up as "Area:" with "Items:",
                // "Height:" with "Length:", and "Item:" with "Area:".
                baseAreaLabelText = laTypeInfo.get(() -> Intl.intl("Area:"), () -> Intl.intl("Height:"), () -> Intl.intl("Item:"));
                overwriteCtrlText = laTypeInfo.get(() -> Intl.intl("Items:"), () -> Intl.intl("Length:"), () -> Intl.intl("Area:"));
            }
            else
            {
                // Any model other than LEAKAGE_AREA shows CROSS_SECTIONAL_AREA in the unit
                // system's area unit, with "Items:" on the multiplier.
                baseAreaLabelText = Intl.intl("Area:");
                overwriteCtrlText = Intl.intl("Items:");
                baseAreaValueUnit = us.getArea();
                baseAreaValueValue = fe.get(FlowElement.CROSS_SECTIONAL_AREA);
            }
            baseAreaLabel.setText(baseAreaLabelText);
            overwriteMultConn.getControl().setText(overwriteCtrlText);
            baseAreaValue.setDisplayUnit(baseAreaValueUnit);
            baseAreaValue.setValue(baseAreaValueValue);
        };
        // Two triggers: the connection listener refreshes the labels when section1 loads a new
        // selection, and the item listener refreshes them when the user picks another element.
        section1.addConnection(SelectionRibbonHelper.getPropConnListener(evt -> onFeChange.accept((FlowElement)d_flowElementComboBox.getSelectedItem())));
        d_flowElementComboBox.addItemListener(evt -> onFeChange.accept((FlowElement)d_flowElementComboBox.getSelectedItem()));
    }
    
    /**
     * @return A new panel that is used as a a section in this ribbon
     */
    private SelectionEditorPanel.EditorPanel newSection()
    {
        // "insets 0, aligny top" removes outer padding and top-aligns the content, so sections of
        // different heights line up at the top.
        SelectionEditorPanel.EditorPanel section = new SelectionEditorPanel.EditorPanel(new MigLayout("insets 0, aligny top"));
        return section;
    }
    
    /**
     * Create a new section and add it to the list
     * @param list The list to add to
     * @return The new section
     */
    private SelectionEditorPanel.EditorPanel newSection(List<SelectionEditorPanel.EditorPanel> list)
    {
        // Only panels made through this overload are returned by getSections; the overload without
        // a list is used for nested sub-panels.
        SelectionEditorPanel.EditorPanel section = newSection();
        list.add(section);
        return section;
    }
    
    private guiLabel createTitleLabel(String title)
    {
        guiLabel label = new guiLabel(title);
        // Derives a bold copy of the label's current font, keeping its family and size.
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        return label;
    }
    
    @Override
    public boolean isEnabled(Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared)
    {
        // The ribbon applies only when START_COMP is among the properties shared by the whole
        // selection.
        return shared.contains(FlowPath.START_COMP);
    }
    
    @Override
    public Collection<SelectionEditorPanel.EditorPanel> getSections()
    {
        // create sections if they don't yet exist
        if(d_sections.isEmpty())
        {
            createSections();
        }
        return d_sections;
    }
    
    /**
     * Shows a zone of the flow path on a button; clicking the button selects the zone.
     */
    public static class ZonePropConn
            extends PropConnections.ASinglePropConnection<HTMLBtn, CompElementActions.IObjectProp<IMerlinObj, ISchematicRoom>>
    {
        /**
         * @param prop FlowPath.START_ZONE or FlowPath.END_ZONE
         * @param control The control on the UI
         */
        public ZonePropConn(TypedProp<ISchematicRoom> prop, HTMLBtn control)
        {
            // DefProp wraps START_ZONE or END_ZONE; the zone is read-only here because setProp
            // writes nothing.
            super(new CompElementActions.DefProp<>(prop), control);
            control.addActionListener(this);
        }
        
        @Override
        public void setProp(CompElementActions.IObjectProp<IMerlinObj, ISchematicRoom> prop,
                Collection<? extends IMerlinObj> objs, HTMLBtn comp)
        {
            // do nothing
        }
        
        @Override
        public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, ISchematicRoom> prop,
                Collection<? extends IMerlinObj> objs, HTMLBtn comp)
        {
            // Dropping the previous listeners makes a click select only the zone of the current
            // selection, never one from an earlier load.
            comp.clearListeners();
            PropValue<ISchematicRoom> value = prop.get(EvdatorApp.getAppData(), objs);
            // With a mixed value the button shows "<mixed>" and gets no listener, so clicking it
            // does nothing.
            if(!value.isUniform())
            {
                comp.setText(Intl.intl("&lt;mixed&gt;"));
                return;
            }
            ISchematicRoom zone = value.get();
            comp.setText(MerlinUtil.getName(zone));
            // Don't add an action listner if this is exterior :)
            if(zone.equals(FlowPath.AMBIENT_ZONE))
                return;
            comp.addActionListener(evt -> {
                // use the unified UI hook callback
                AMerlinOp op = new MerlinOpImpl((app, md) -> {
                    // The selection change runs under the data write lock, and the undo entry that
                    // restores the previous selection is inserted before the selection is
                    // replaced, so undo returns to the flow path.
                    try(EvdatorData.WriteLock lock = md.lockWrite())
                    {
                        Undo.begin(Intl.intl("Select Zone"));
                        Undo.insertUndoEntry_restoreSelection(md);
                        md.selection.set(zone);
                        Undo.end(md);
                    }
                });
                UIHook.run(UIHook.getComponent(evt), "FlowPathRibbon.ZonePropConn.initFromProp", op, 0);
            });
        }
        
    }
    
    /**
     * Connects booleans to their radio buttons
     */
    public static class BoolRadioPropConn
            extends PropConnections.ASinglePropConnection<guiRadioButton, CompElementActions.IObjectProp<IMerlinObj, Boolean>>
    {
        /**
         * The property value that this radio stands for: true for the constant radio, false for
         * the variable radio.
         */
        private final boolean d_valueWhenSelected;
        
        public BoolRadioPropConn(TypedProp<Boolean> prop, guiRadioButton control, boolean valueWhenSelected)
        {
            super(new CompElementActions.DefProp<>(prop), control);
            d_valueWhenSelected = valueWhenSelected;
            control.addItemListener(this);
        }
        
        @Override
        public void setProp(CompElementActions.IObjectProp<IMerlinObj, Boolean> prop,
                Collection<? extends IMerlinObj> objs, guiRadioButton comp)
        {
            // Returns with nothing to write when no objects are selected.
            if(objs.isEmpty())
                return;
            // Example: clicking Variable fires SELECTED on it, which writes false; Constant fires
            // DESELECTED, is no longer selected and returns here, so a single toggle causes
            // exactly one write.
            if(!comp.isSelected())
                return;
            SelectionEditorPanel.setPropRecursive(Intl.intl("Set Wind Pressure"), prop, objs, d_valueWhenSelected);
            comp.setModified(false);
        }
        
        @Override
        public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, Boolean> prop,
                Collection<? extends IMerlinObj> objs, guiRadioButton comp)
        {
            if(objs.isEmpty())
                return;
            PropValue<Boolean> value = prop.get(EvdatorApp.getAppData(), objs);
            // With mixed values the group is cleared first, because a button group would otherwise
            // keep one radio selected.
            if(!value.isUniform())
            {
                ButtonGroup group = comp.getModel().getGroup();
                if(group != null)
                    group.clearSelection();
            }
            // Example: a uniform true selects the constant radio, since true equals its value, and
            // deselects the variable radio; a mixed value gives false for both.
            comp.setSelected(value.map(b -> b == d_valueWhenSelected).orElse(false));
            comp.setModified(false);
            
        }
    }
    
    public static class DirectionPropConn
            extends PropConnections.ASinglePropConnection<HTMLBtn, CompElementActions.IObjectProp<IMerlinObj, Boolean>>
    {
        /**
         * HTML arrow entities; parse matches them by substring, so other markup around the arrow
         * does not affect the result.
         */
        private static final String POSITIVE = "&rarr;";
        private static final String NEGATIVE = "&larr;";
        
        /**
         * Set by a user click and cleared after a load or a write; isModified reports it, because
         * the button holds no edit state of its own.
         */
        private boolean d_modified = false;
        
        public DirectionPropConn(TypedProp<Boolean> prop, HTMLBtn control)
        {
            super(new CompElementActions.DefProp<>(prop), control);
            // Any listeners already on the button are removed before the toggle listener and the
            // connection itself are registered.
            control.clearListeners();
            control.addActionListener((e) -> {
                // Click cycle: "<>" parses to null and becomes the right arrow (true); right flips
                // to left, and left flips back to right.
                Boolean direction = parse(control);
                // update text if needed
                if(direction == null)
                    direction = true;
                else
                    direction = !direction;
                // and update
                d_modified = true;
                control.setText(format(direction));
            });
            control.addActionListener(this);
        }
        
        /**
         * @param comp the direction button
         * @return True if the button shows POSITIVE, false if it shows NEGATIVE, otherwise null
         */
        private static Boolean parse(HTMLBtn comp)
        {
            if(comp.getText().contains(POSITIVE))
            {
                return true;
            }
            else if(comp.getText().contains(NEGATIVE))
            {
                return false;
            }
            else
            {
                return null;
            }
        }
        
        /**
         * @param dir the direction, or null if mixed
         * @return dir?pos:neg
         */
        private static String format(Boolean dir)
        {
            // A null value gives "&lt;&gt;", shown as "<>"; it contains neither arrow, so parse
            // maps it back to null.
            return dir != null ? (dir ? POSITIVE : NEGATIVE) : "&lt;&gt;";
        }
        
        @Override
        protected boolean isModified(HTMLBtn comp)
        {
            return d_modified;
        }
        
        @Override
        public void setProp(CompElementActions.IObjectProp<IMerlinObj, Boolean> prop,
                Collection<? extends IMerlinObj> objs, HTMLBtn comp)
        {
            // A mixed "<>" parses to null, so nothing is written until the user has clicked the
            // button at least once.
            if(comp.getText() == null || objs.isEmpty())
                return;
            Boolean direction = parse(comp);
            if(direction == null)
                return;
            SelectionEditorPanel.setPropRecursive(Intl.intl("Set Flow Direction"), prop, objs, direction);
            d_modified = false;
        }
        
        @Override
        public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, Boolean> prop,
                Collection<? extends IMerlinObj> objs, HTMLBtn comp)
        {
            if(objs.isEmpty())
                return;
            // A mixed value maps to null through orElse and is shown as "<>".
            PropValue<Boolean> val = prop.get(EvdatorApp.getApp().getData(), objs);
            String text = format(val.orElse(null));
            comp.setText(text);
            d_modified = false;
        }
        
    }
    
    /**
     * The wind panel is enabled only if every flow path connects to the ambient zone.
     */
    public static class WindPanelPropConn
            extends PropConnections.AMultiPropConnection<SelectionEditorPanel.EditorPanel, TypedProp<ISchematicRoom>>
    {
        public WindPanelPropConn(SelectionEditorPanel.EditorPanel control)
        {
            // Watches both zone properties, since the wind panel depends on the pair of zones.
            super(Arrays.asList(FlowPath.START_ZONE, FlowPath.END_ZONE), control);
        }

        @Override
        public void setProps(Collection<? extends TypedProp<ISchematicRoom>> props, Collection<? extends IMerlinObj> objs,
                SelectionEditorPanel.EditorPanel comp)
        {
            // do nothing.
        }

        @Override
        public void initFromProp(Collection<? extends TypedProp<ISchematicRoom>> props, Collection<? extends IMerlinObj> objs,
                SelectionEditorPanel.EditorPanel comp)
        {
            // Only objects with START_ZONE defined locally are checked; an empty result makes
            // allMatch true, which leaves the panel enabled.
            boolean connectedToAmbient = CompElementActions.flattenToLocallyDefined(FlowPath.START_ZONE, objs)
                    .stream().allMatch(obj -> {
                // Checked only with assertions on; it expects that any object defining START_ZONE
                // locally also supports END_ZONE.
                assert obj.isSupportedLocally(FlowPath.END_ZONE);
                ISchematicRoom start = obj.get(FlowPath.START_ZONE);
                ISchematicRoom end = obj.get(FlowPath.END_ZONE);
                return FlowPath.isExterior(new Pair<>(start, end));
            });
            comp.setEnabled(connectedToAmbient);
        }
    }
    
    /**
     * Shows the edit button only when the selection shares one flow element; the button edits that element.
     */
    public static class EditPropFlowElement
            extends PropConnections.ASinglePropConnection<HTMLBtn, TypedProp<FlowElement>>
    {
        public EditPropFlowElement(TypedProp<FlowElement> prop, HTMLBtn control)
        {
            super(prop, control);
            // The connection listens for focus and key events on the button instead of action
            // events.
            control.addFocusListener(this);
            control.addKeyListener(this);
        }
        
        @Override
        public void setProp(TypedProp<FlowElement> prop, Collection<? extends IMerlinObj> objs, HTMLBtn comp)
        {
            // do nothing
        }
        
        @Override
        public void initFromProp(TypedProp<FlowElement> prop, Collection<? extends IMerlinObj> objs, HTMLBtn comp)
        {
            // The button is hidden and stripped of listeners first; it is shown again with a fresh
            // action only when the flow element value is uniform.
            PropValue<FlowElement> val = CompositePropertyUtil.getValue(prop, objs);
            comp.setVisible(false);
            comp.clearListeners();
            if(val.isUniform())
            {
                comp.setVisible(true);
                // The action captures the element present at load time, and the next load replaces
                // it.
                comp.addActionListener(new EditPropFlowElementAction(val.get()));
            }
        }
        
        private static class EditPropFlowElementAction
                extends AMerlinOp
                implements ActionListener
        {
            /**
             * The flow element this action edits, held per instance so each button edits its own
             * element.
             */
            private final FlowElement d_elem;
            
            public EditPropFlowElementAction(FlowElement elem)
            {
                d_elem = elem;
            }
            
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Routes the edit through UIHook, the same path the zone button uses to select a
                // zone.
                UIHook.run(UIHook.getComponent(e), "EditFlowElementAction", this, 0);
            }
            
            @Override
            public void run(EvdatorApp app, EvdatorData md)
            {
                EditFlowElementsMgrOp.showDlg(app, md, d_elem);
            }
        }
        
    }
    
    /**
     * This is connection between the "Edit Marker" prop on the FlowPathRibbon and the prop-editing dialog to set the
     * FlowPath's color/size/etc.
     */
    public static class MarkerPropConn
            extends PropConnections.AMultiPropConnection<HTMLBtn, TypedProp<?>>
    {
        /**
         * The selection from the last load; the dialog edits these objects and the button text
         * describes them. It is null until the first load.
         */
        private Collection<? extends IMerlinObj> d_objs;
        
        public MarkerPropConn(HTMLBtn control)
        {
            // The watched properties are the ones the marker dialog edits: the color override, the
            // color and the size.
            super(Set.of(FlowPath.OVERWRITE_COLOR, FlowPath.COLOR, FlowPath.SIZE), control);
            control.clearListeners();
            control.addActionListener((evt) -> {
                // Show dialog to edit the marker ;)
                Window window = SwingUtilities.getWindowAncestor(getControl());
                FlowPathMarkerDlg dlg = new FlowPathMarkerDlg(window, d_objs);
                // Only a doModal result of 1 saves the dialog and refreshes the button text; any
                // other result discards the edits.
                if(dlg.doModal() == 1)
                {
                    dlg.save();
                    // set the button text ;)
                    getControl().setText(FlowPathMarkerDlg.getDescription(d_objs));
                }
            });
            control.addActionListener(this);
        }
        
        @Override
        protected void initFromProp(Collection<? extends TypedProp<?>> props, Collection<? extends IMerlinObj> objs,
                HTMLBtn comp)
        {
            // just get the objs set and use them to create the text
            d_objs = objs;
            getControl().setText(FlowPathMarkerDlg.getDescription(d_objs));
        }
        

        @Override
        public void setProps(Collection<? extends TypedProp<?>> props, Collection<? extends IMerlinObj> objs,
                HTMLBtn comp)
        {
            // do nothing, the props are set in the dialog
        }
        
    }
    
    /**
     * Returns the multiplier connection; its field starts with the dimensionless unit and changes
     * its display unit to match the stored value.
     */
    public static PropConnections.UDPropConnection multiplierConn()
    {
        MerlinUDF field = new MerlinUDF(Unit.ONE);
        return new PropConnections.UDPropConnection(new CompElementActions.DefProp<>(FlowPath.MULTIPLIER), field) {
            @Override
            public void initFromVal(PropValue<UnitDouble> val, guiValueField<UnitDouble> comp)
            {
                // show the value in the display unit of its unit type
                if(val.isUniform() && val.get() != null)
                {
                    UnitDouble udVal = val.get();
                    UnitSystem us = EvdatorApp.getAppData().getUnitSystem();
                    int unitType = UnitSystem.getType(udVal.getUnit());
                    field.setDisplayUnit(us.getUnit(unitType));
                }
                super.initFromVal(val, comp);
            }
        };
    }
}
