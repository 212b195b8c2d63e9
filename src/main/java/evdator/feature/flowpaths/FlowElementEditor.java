/*
 * Builds the Swing editor for a single FlowElement: shared fields at the top, a CardLayout holding
 * one card per power-law model, and a read-only panel of derived laminar and turbulent
 * coefficients. Every input is registered in a Bindings map that pairs the component with a load
 * lambda and a store lambda. init loads every binding and then runs the post-load handlers in
 * d_onInit. commit and the coefficient preview store back only components that are showing and
 * enabled, so when several cards bind the same property, only the visible card's field writes it.
 * Selecting a model in the combo box swaps the visible card and the visibility of the coefficients
 * panel, and that choice in turn decides which fields store.
 */
package evdator.feature.flowpaths;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.ComponentSizeFixer;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.data.value.APiecewiseFunction1d;
import evdator.data.value.IFunction1d;
import evdator.gui.ManagerDlg;
import evdator.gui.guiUtil;
import evdator.gui.value.PopupValEditor;
import evdator.unitsystem.UnitSystem;

/**
 * Editor panel for flow elements.
 */
class FlowElementEditor extends guiPanel implements IEditor<FlowElement>
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Registry of every bound component in this editor; it is filled while the constructor builds
     * the cards and is read by init, commit and the coefficient preview.
     */
    private final Bindings d_bindings = new Bindings();
    /**
     * Handlers run by init right after all bindings are loaded, for UI state that depends on
     * loaded values, such as which leakage-area row is visible.
     */
    private final List<Consumer<FlowElement>> d_onInit
            = new ArrayList<>();
    
    public FlowElementEditor(Window owner, UnitSystem us)
    {
        // Three columns that match what addRow adds: label on the left, growing glue in the
        // middle, and the field on the right.
        super(new MigLayout("insets 0", "[left][grow][right]"));
        
        guiTextField name = d_bindings.bind(FlowElement.NAME, new guiTextField());
        // Disabled, so Bindings.store skips it and the editor never writes the name back to the
        // element; it is shown only.
        name.setEnabled(false);
        guiTextField desc = d_bindings.bind(FlowElement.DESC, new guiTextField());
        ColorButton color = d_bindings.bind(FlowElement.COLOR, guiUtil.newColorButton());
        guiComboBox<FlowElement.PowerlawModel> cbPowerLaw = FlowElementMgrDlg.getModelBox();
        // The model combo needs a custom binding because Bindings.bind(prop, fld) only handles
        // text fields, value fields and color buttons.
        d_bindings.bind(cbPowerLaw, new Binding<>(
                (data) -> cbPowerLaw.setSelectedItem(data.get(FlowElement.POWERLAW_MODEL)),
                (data) -> data.set(FlowElement.POWERLAW_MODEL, (FlowElement.PowerlawModel)cbPowerLaw.getSelectedItem())
        ));
        
        //Controls common to the entire editor
        addRow(this, Intl.intl("Name:"), null, name, "growx, wrap");
        // The description field is given a preferred width of 2.5 times normal so longer text
        // fits.
        addRow(this, Intl.intl("Description:"), null, desc, "width pref*2.5, growx, wrap");
        addRow(this, Intl.intl("Color:"), null, color, "sg 1, wrap");
        addRow(this, Intl.intl("Model:"), null, cbPowerLaw, "sg 1, wrap");
        add(new guiSeparator(), "growx, span, wrap");
        
        //Controls used to define/edit power law-specific coefficients
        guiPanel cardsPanel = new guiPanel(new CardLayout());
        // Each card is keyed by its model's toString(), which is the same key the combo listener
        // passes to CardLayout.show, so the two must stay in step.
        cardsPanel.add(createCardOrificeArea(us), FlowElement.PowerlawModel.ORIFICE_AREA.toString());
        cardsPanel.add(createCardLeakageArea(us), FlowElement.PowerlawModel.LEAKAGE_AREA.toString());
        cardsPanel.add(createCardStairwell(us), FlowElement.PowerlawModel.STAIRWELL.toString());
        cardsPanel.add(createCardShaft(us), FlowElement.PowerlawModel.SHAFT.toString());
        cardsPanel.add(createCardSelfRegulatingVent(us), FlowElement.PowerlawModel.SELF_REG_VENT.toString());
        cardsPanel.add(createCardQvP(us), FlowElement.PowerlawModel.Q_V_P.toString());
        cardsPanel.add(createCardConstantMassFlowFan(us), FlowElement.PowerlawModel.CONSTANT_MASS_FLOW_FAN.toString());
        cardsPanel.add(createCardConstantVolumeFlowFan(us), FlowElement.PowerlawModel.CONSTANT_VOLUME_FLOW_FAN.toString());
        cardsPanel.add(createCardPerformanceCurve(us), FlowElement.PowerlawModel.PERFORMANCE_CURVE.toString());
        // TWOWAY_ONE and TWOWAY_TWO get separate card instances with their own fields, because a
        // Swing component can have only one parent and one entry in the bindings map.
        cardsPanel.add(createCardTwoWay(us), FlowElement.PowerlawModel.TWOWAY_ONE.toString());
        cardsPanel.add(createCardTwoWay(us), FlowElement.PowerlawModel.TWOWAY_TWO.toString());
        add(cardsPanel, "grow, span, wrap");
        
        //Controls used to show editor-specific coefficients
        guiPanel coefficientPanel = new guiPanel(new MigLayout());
        // Read-only outputs filled by updateCoefs; they are not bound, so they never write into a
        // FlowElement.
        ValueField<Double> coefLam = ValueFields.doubleFld();
        coefLam.setEditable(false);
        ValueField<Double> coefTurb = ValueFields.doubleFld();
        coefTurb.setEditable(false);
        
        add(new guiSeparator(), "growx, span, wrap");
        addRow(coefficientPanel, Intl.intl("Laminar Coefficient:"), null, coefLam, "sg 1, wrap");
        addRow(coefficientPanel, Intl.intl("Turbulent Coefficient:"), null, coefTurb, "sg 1, wrap");
        add(coefficientPanel, "grow, span, wrap");
        
        //Connect interactive controls
        //-------------------------------------------------------------
        
        //Switch editor area when the powerlaw model is changed
        cbPowerLaw.addItemListener((evt) -> {
            // Item listeners fire for both the deselected and the selected item; acting only on
            // SELECTED avoids switching cards twice per change.
            if (evt.getStateChange() == ItemEvent.SELECTED)
            {
                CardLayout cards = (CardLayout) cardsPanel.getLayout();
                cards.show(cardsPanel, ((FlowElement.PowerlawModel)evt.getItem()).toString());
                // Hidden for the self-regulating vent, Q-v-P, and both constant-flow fan models,
                // which have no laminar or turbulent coefficient display; every other model shows
                // it.
                coefficientPanel.setVisible(
                        !(evt.getItem().equals(FlowElement.PowerlawModel.SELF_REG_VENT)
                        || evt.getItem().equals(FlowElement.PowerlawModel.Q_V_P)
                        || evt.getItem().equals(FlowElement.PowerlawModel.CONSTANT_MASS_FLOW_FAN)
                        || evt.getItem().equals(FlowElement.PowerlawModel.CONSTANT_VOLUME_FLOW_FAN)));
            }
        });
        
        //Update coefficients when needed
        ComponentSizeFixer.fromExistingContainer(this).setAllPreferredWidthToMax();
        // Builds a scratch FlowElement from the visible, enabled fields and reads its derived
        // coefficients, so the preview never touches the element being edited; it does nothing
        // while validation fails, leaving the previous values in place.
        Runnable updateCoefs = () -> {
            if (validateData(false, false))
            {
                FlowElement temp = new FlowElement("");
                // The scratch element starts from the FlowElement("") constructor, so properties
                // whose fields are hidden keep whatever that constructor sets.
                d_bindings.store(temp);
                coefLam.setValue(temp.getLaminarFlow());
                coefTurb.setValue(temp.getTurbulentFlow());
            }
        };
        // Recomputes the preview on every notification from this panel's comm observable.
        getComm().addObserver((src, arg) -> updateCoefs.run());
        
        // Recomputes when the panel is added to a container hierarchy, so the preview matches the
        // loaded element, then clears the modified flag so the editor starts out unmodified once
        // displayed.
        this.addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                updateCoefs.run();
                FlowElementEditor.this.setModified(false);
            }
            @Override public void ancestorRemoved(AncestorEvent event) {}
            @Override public void ancestorMoved(AncestorEvent event) {}
        });
    }
    
    private guiPanel createCardOrificeArea(UnitSystem us)
    {
        guiPanel card = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));
        // Area must be above zero, with the validator's flag set to false; the value is shown in
        // the unit system's area unit.
        ValueField<UnitDouble> crossSectionalArea = d_bindings.bind(FlowElement.CROSS_SECTIONAL_AREA,
                ValueFields.udFld(
                        UnitDoubleVR.above(0, SI.METER.pow(2), false),
                        us.getArea()));
        // The flow exponent is limited to between 0.5 and 1, with both ends passed as true to the
        // validator; the same bound range is used on the leakage and performance-curve cards.
        ValueField<Double> pressureExponent = d_bindings.bind(FlowElement.PRESSURE_EXPONENT,
                ValueFields.doubleFld(DoubleVR.between(0.5, 1, true, true)));
        ValueField<Double> dischargeCoef = d_bindings.bind(FlowElement.DISCHARGE_COEFFICIENT,
                ValueFields.doubleFld(DoubleVR.between(0.1, 1, true, true)));
        ValueField<Double> reynoldsNumber = d_bindings.bind(FlowElement.REYNOLDS_NUMBER,
                ValueFields.doubleFld(DoubleVR.above(1, true)));
        
        addRow(card, Intl.intl("Cross-Sectional Area:"), null, crossSectionalArea);
        addRow(card, Intl.intl("Flow Exponent:"), null, pressureExponent);
        addRow(card, Intl.intl("Discharge Coefficient:"), null, dischargeCoef);
        addRow(card, Intl.intl("Reynolds Number:"), null, reynoldsNumber);
        
        return card;
    }
    
    private guiPanel createCardLeakageArea(UnitSystem us)
    {
        // MigLayout hidemode 3 gives invisible components no space, so hiding two of the three
        // area-per rows collapses them instead of leaving gaps.
        guiPanel card = new guiPanel(new MigLayout("insets 0, hidemode 3", "[left][grow][fill, right]"));
        ValueField<Double> pressureExponent = d_bindings.bind(FlowElement.PRESSURE_EXPONENT,
                ValueFields.doubleFld(DoubleVR.between(0.5, 1, true, true)));
        ValueField<Double> dischargeCoef = d_bindings.bind(FlowElement.DISCHARGE_COEFFICIENT,
                ValueFields.doubleFld(DoubleVR.between(0.1, 1, true, true)));
        ValueField<UnitDouble> presDiff = d_bindings.bind(FlowElement.PRESSURE_DIFFERENCE,
                ValueFields.udFld(
                        UnitDoubleVR.above(1, SI.PASCAL, true),
                        us.getPressure()));
        
        //Area Type
        guiComboBox<FlowElement.LeakageAreaType> leakAreaType = new guiComboBox<>(FlowElement.LeakageAreaType.values());
        // Custom binding for the leakage-type combo, since enum combos are not handled by the
        // generic bind.
        d_bindings.bind(leakAreaType, new Binding<>(
                (data) -> leakAreaType.setSelectedItem(data.get(FlowElement.LEAKAGE_AREA_TYPE)),
                (data) -> data.set(FlowElement.LEAKAGE_AREA_TYPE, (FlowElement.LeakageAreaType)leakAreaType.getSelectedItem())
        ));

        ValueField<UnitDouble> leakAreaPerItem = d_bindings.bind(FlowElement.LEAKAGE_AREA_PER_ITEM,
                ValueFields.udFld(DoubleVR.above(0, false), us.getArea()));

        ValueField<UnitDouble> leakAreaPerLen = d_bindings.bind(FlowElement.LEAKAGE_AREA_PER_LENGTH,
                ValueFields.udFld(DoubleVR.above(0, false), us.getLength()));

        ValueField<UnitDouble> leakAreaPerArea = d_bindings.bind(FlowElement.LEAKAGE_AREA_PER_AREA,
                ValueFields.udFld(DoubleVR.above(0, false), us.getUnit(10)));

        // Row labels embed the current units, e.g. the area unit, a slash and the length unit for
        // the per-length row, so they reflect the unit system passed to the constructor.
        String areaPerItem = String.format(Intl.intl("Area per Item (%s)"), us.getArea().toString() + "/" + Intl.intl("unit"));
        String areaPerLength = String.format(Intl.intl("Area per Unit Length (%s)"), us.getArea().toString() + "/" + us.getLength().toString());
        String areaPerArea = String.format(Intl.intl("Area per Unit Area (%s)"), us.getArea().toString() + "/" + us.getArea().toString());

        addRow(card, Intl.intl("Type:"), null, leakAreaType);

            // The returned label, glue and field are kept so updateFields can show or hide the
            // whole row as a unit.
            List<Component> laPerItemComps = addRow(card, areaPerItem, Intl.intl("Total leakage area per item."), leakAreaPerItem);
            List<Component> laPerLenComps = addRow(card, areaPerLength, Intl.intl("Total leakage per length of the item."), leakAreaPerLen);
            List<Component> laPerAreaComps = addRow(card, areaPerArea, Intl.intl("Total leakage per area of the item."), leakAreaPerArea);

        addRow(card, Intl.intl("Flow Exponent:"), Intl.intl("Flow coefficient for leakage at the reference pressure difference."), pressureExponent);
        addRow(card, Intl.intl("Discharge Coefficient:"), "Discharge coefficient for the leakage at the reference pressure difference.", dischargeCoef);
        addRow(card, Intl.intl("Pressure Difference:"), Intl.intl("Reference pressure difference for the associated leakage."), presDiff);
        
        // Shows only the row that matches the selected type (ITEM, LENGTH or AREA); the other two
        // rows are hidden and therefore skipped by Bindings.store, so only the active area-per
        // value is written.
        Consumer<FlowElement.LeakageAreaType> updateFields = (type) -> {
            laPerItemComps.forEach((item) -> item.setVisible(type == FlowElement.LeakageAreaType.ITEM));
            laPerLenComps.forEach((item) -> item.setVisible(type == FlowElement.LeakageAreaType.LENGTH));
            laPerAreaComps.forEach((item) -> item.setVisible(type == FlowElement.LeakageAreaType.AREA));
            card.revalidate();
            card.repaint();
        };
        
        // Reacts to both the select and deselect events of a change; each call reads the current
        // selection, so the result is the same either way.
        leakAreaType.addItemListener((evt) -> {
            updateFields.accept((FlowElement.LeakageAreaType)leakAreaType.getSelectedItem());
        });
        // Needed after load because setting the combo to the value it already holds fires no item
        // event, which would leave the row visibility stale.
        d_onInit.add((fe) -> updateFields.accept((FlowElement.LeakageAreaType)leakAreaType.getSelectedItem()));
        
        return card;
    }
    
    private guiPanel createCardStairwell(UnitSystem us)
    {
        guiPanel card = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));
        ValueField<UnitDouble> dz = d_bindings.bind(FlowElement.STAIR_SHAFT_DZ,
                ValueFields.udFld(DoubleVR.above(0, false), us.getLength()));
        ValueField<UnitDouble> crossSectionalArea = d_bindings.bind(FlowElement.CROSS_SECTIONAL_AREA,
                ValueFields.udFld(
                        UnitDoubleVR.above(0, SI.METER.pow(2), false),
                        us.getArea()));
        // Not bound to a property on load: the field always shows 0.5, and storing always writes
        // 0.5 whatever the element held before.
        ValueField<Double> pressureExponent = ValueFields.doubleFld();
        d_bindings.bind(pressureExponent, new Binding<>(
                (fe) -> pressureExponent.setValue(0.5),
                (fe) -> fe.set(FlowElement.PRESSURE_EXPONENT, 0.5)
        ));
        // Read-only but still enabled, so Bindings.store still writes the fixed 0.5 whenever this
        // card is visible.
        pressureExponent.setEditable(false);
        ValueField<UnitDouble> peopleDens = d_bindings.bind(FlowElement.PEOPLE_DENSITY,
                ValueFields.udFld(DoubleVR.above(0, true), us.getPersonsDensity()));
        String stOpen = Intl.intl("Open"), stClosed = Intl.intl("Closed");
        guiComboBox<String> stairTreads = new guiComboBox<>(new String[] { stOpen, stClosed });
        d_bindings.bind(stairTreads, new Binding<>(
                (data) -> {
                    // The boolean is unboxed for the ternary, so the stored value must be non-null
                    // here.
                    Boolean value = data.get(FlowElement.STAIR_TREADS_OPEN);
                    stairTreads.setSelectedItem(value ? stOpen : stClosed);
                },
                (data) -> {
                    String item = (String)stairTreads.getSelectedItem();
                    // Stores true only when the Open entry is selected, and false for Closed.
                    data.set(FlowElement.STAIR_TREADS_OPEN, item == stOpen);
                }));
        addRow(card, Intl.intl("Distance Between Levels:"), Intl.intl("Vertical distance between doorways of the stairwell."), dz);
        addRow(card, Intl.intl("Cross-Sectional Area:"), Intl.intl("Horizontal cross-section area of stairwell shaft."), crossSectionalArea);
        addRow(card, Intl.intl("Flow Exponent:"), Intl.intl("Assumed exponent = 0.5 for stairwell."), pressureExponent);
        addRow(card, Intl.intl("People Density:"), Intl.intl("People density influences flow resistance in stairwell."), peopleDens);
        addRow(card, Intl.intl("Stair Treads:"), Intl.intl("Indicate if the stair treads are open to flow."), stairTreads);
        
        return card;
    }
    
    private guiPanel createCardShaft(UnitSystem us)
    {
        guiPanel card = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));
        ValueField<UnitDouble> dz = d_bindings.bind(FlowElement.STAIR_SHAFT_DZ,
                ValueFields.udFld(DoubleVR.above(0, false), us.getLength()));
        ValueField<UnitDouble> crossSectionalArea = d_bindings.bind(FlowElement.CROSS_SECTIONAL_AREA,
                ValueFields.udFld(DoubleVR.above(0, false), us.getArea()));
        ValueField<UnitDouble> perimeter = d_bindings.bind(FlowElement.PERIMETER,
                ValueFields.udFld(DoubleVR.above(0, false), us.getLength()));
        ValueField<UnitDouble> roughness = d_bindings.bind(FlowElement.ROUGHNESS,
                ValueFields.udFld(DoubleVR.above(0, false), us.getLength()));
        // Bound and read-only; its value comes only from the shaft calculation below, but it is
        // still loaded from and stored to PRESSURE_EXPONENT.
        ValueField<Double> flowExponent = d_bindings.bind(FlowElement.PRESSURE_EXPONENT,
                ValueFields.doubleFld(DoubleVR.above(0, false)));
        flowExponent.setEditable(false);
        
        addRow(card, Intl.intl("Distance Between Levels:"), Intl.intl("Vertical distance between shaft openings."), dz);
        addRow(card, Intl.intl("Cross-Sectional Shaft Area:"), Intl.intl("Horizontal cross-sectional area of the shaft, not the opening."), crossSectionalArea);
        addRow(card, Intl.intl("Perimeter:"), Intl.intl("Perimeter of shaft. Used with cross-sectional\narea to calculate hydraulic diameter."), perimeter);
        addRow(card, Intl.intl("Roughness:"), Intl.intl("Average size of protrusions from shaft wall into airflow."), roughness);
        addRow(card, Intl.intl("Flow Exponent:"), null, flowExponent);
        
        //Connect event listeners
        Arrays.asList(crossSectionalArea, perimeter, roughness)
                .forEach((vf) -> vf.addValueChangeListener((evt) -> {
            //When input parameters change, recalculate flow exponent after
            //  verifying input is valid
            if (card.validateData(false, false))
            {
                // The inputs are converted to SI metres and square metres before the calculation,
                // so the result does not depend on the display units. Only changes to area,
                // perimeter and roughness trigger this; the current dz value is read at that time.
                FlowPathMathUtil.ShaftCalcOutput result = FlowPathMathUtil.getShaftData(
                        dz.getValue().get(SI.METER),
                        crossSectionalArea.getValue().get(SI.METER.pow(2)),
                        perimeter.getValue().get(SI.METER),
                        roughness.getValue().get(SI.METER));
                // Writing the computed exponent changes a bound field, so the next store or
                // coefficient preview picks it up.
                flowExponent.setValue(result.flowExponent);
            }
        }));
        
        return card;
    }
    
    /**
     * Creates the card for editing the Q-v-P curve data in a popup editor.
     * @param us unit system
     * @return The Q_v_P card
     */
    private guiPanel createCardQvP(UnitSystem us)
    {
        guiPanel card = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));
        // A single spline editor instance is created per card and handed out by the popup's
        // supplier each time, so the value set on load is the one the popup opens with.
        CubicFlowFunction.CubicSplineEditor editor = new CubicFlowFunction.CubicSplineEditor(
                FlowElement.Q_V_P_CURVE, 4, 1);
        
        PopupValEditor<APiecewiseFunction1d> popupEditor = new PopupValEditor<>(
                PopupValEditor.Mode.PLAIN_BUTTON,
                APiecewiseFunction1d.class,
                Intl.intl("Edit Input"),
                () -> editor,
                f -> Intl.intl("Cubic Spline"));
        
        d_bindings.bind(popupEditor, new Binding<>(
                (data) -> {
                    IFunction1d bindFunc = data.get(FlowElement.Q_V_P_CURVE);
                    // Whatever function type the element holds is converted to piecewise form with
                    // the dimensionless unit before being shown.
                    APiecewiseFunction1d func = bindFunc.toPiecewise(Unit.ONE);
                    popupEditor.setValue(func);
                    // The popup button and the inner editor are both given the loaded function;
                    // resetSeries then rebuilds the editor's plotted series from it.
                    editor.setValue(func);
                    editor.resetSeries();
                },
                (data) -> {
                    // Stores the inner editor's value, not the popup's, so edits made in the popup
                    // reach the element only through the shared editor instance.
                    data.set(FlowElement.Q_V_P_CURVE, (IFunction1d)editor.getValue());
                }
        ));
        // Rebuilds the plotted series whenever the popup reports a new value.
        popupEditor.addValueListener((e) -> editor.resetSeries());
        
        // The two constraints are joined to "wrap, shrink 50" for the popup button.
        addRow(card, Intl.intl("Curve Data:"), Intl.intl("Modeled relationship between Pressure Difference and Volume Flow Rate"),
                popupEditor, "wrap", "shrink 50");
        
        return card;
    }
    
    private guiPanel createCardSelfRegulatingVent(UnitSystem us)
    {
        guiPanel card = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));
        // The flow-rate unit is derived as the unit system's volume unit divided by its time unit.
        ValueField<UnitDouble> maxFlowRate = d_bindings.bind(FlowElement.MAX_FLOW_RATE,
                ValueFields.udFld(DoubleVR.above(0, false), us.getVolume().divide(us.getTime())));
        ValueField<UnitDouble> regulatingPressure = d_bindings.bind(FlowElement.REGULATING_PRESSURE,
                ValueFields.udFld(DoubleVR.above(0, false), us.getPressure()));
        ValueField<UnitDouble> reverseFlowFraction = d_bindings.bind(FlowElement.REVERSE_FLOW_FRACTION,
                ValueFields.udFld(DoubleVR.above(0, false), us.getUnit(10)));
        
        addRow(card, Intl.intl("Max Flow Rate:"), Intl.intl("Maximum airflow rate allowed through paths using this element."),
                maxFlowRate);
        addRow(card, Intl.intl("Regulating Pressure:"), Intl.intl("Approximate pressure difference above which airflow will be limited to the maximum flow rate."), 
                regulatingPressure);
        addRow(card, Intl.intl("Reverse Flow Fraction:"), Intl.intl("Fraction of the Maximum Flow Rate that this element is limited to when the pressure difference is negative."),
                reverseFlowFraction);
        
        return card;
    }
    
    private guiPanel createCardConstantMassFlowFan(UnitSystem us)
    {
        guiPanel card = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));
        
        //Create fields
        ValueField<UnitDouble> maxFlowRate = d_bindings.bind(FlowElement.CONSTANT_FAN_MAX_FLOW_RATE,
                ValueFields.udFld(UnitSystem.getType(17, false), 
                        UnitDoubleVR.ge(0, SI.KILOGRAM.divide(SI.SECOND))));
        
        addRow(card, Intl.intl("Design (max) Flow Rate:"), Intl.intl("Maximum constant mass flow rate allowed of this fan."),
                maxFlowRate);
        
        return card;
    }
    
    private guiPanel createCardConstantVolumeFlowFan(UnitSystem us)
    {
        guiPanel card = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));
        
        //Create fields
        ValueField<UnitDouble> maxFlowRate = d_bindings.bind(FlowElement.CONSTANT_FAN_VOLUME_FLOW_RATE,
                ValueFields.udFld(DoubleVR.above(0, false), us.getVolume().divide(us.getTime())));
        
        addRow(card, Intl.intl("Design (max) Flow Rate:"), Intl.intl("Maximum volumetric flow rate allowed of this fan."),
                maxFlowRate);
        
        return card;
    }
    
    /**
     * Similar to createCardQvP, this card allows editing of fan
     * performance data.
     * @param us unit system
     * @return the performance card
     */
    private guiPanel createCardPerformanceCurve(UnitSystem us)
    {
        guiPanel card = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));
        
        ValueField<Double> cutOffRatio = d_bindings.bind(FlowElement.PERFORMANCE_CURVE_CUTOFF_RATIO,
                    ValueFields.doubleFld(DoubleVR.above(0, false)));
        ValueField<UnitDouble> equivalentOrificeArea = d_bindings.bind(FlowElement.PERFORMANCE_CURVE_ORIFICE_AREA,
                            ValueFields.udFld(DoubleVR.above(0, false), us.getArea()));
        ValueField<Double> pressureExponent = d_bindings.bind(FlowElement.PRESSURE_EXPONENT,
                            ValueFields.doubleFld(DoubleVR.between(.5, 1, true, true)));
        
        // Every row on this card shares the size group perfcurve, so all rows get the same height.
        addRow(card, Intl.intl("Flow Exponent:"), null, pressureExponent, "sgy perfcurve, wrap");
        addRow(card, Intl.intl("Cut-off Ratio:"), null, cutOffRatio, "sgy perfcurve, wrap");
        addRow(card, Intl.intl("Equivalent Orifice Area:"), null, equivalentOrificeArea, "sgy perfcurve, wrap");
        
        // Works like the Q-v-P card, but uses a cubic polynomial editor and resetSeriesWithMarks
        // instead of resetSeries.
        CubicPolyFunction1dEditor editor = new CubicPolyFunction1dEditor(FlowElement.PERFORMANCE_CURVE);
        PopupValEditor<APiecewiseFunction1d> popupEditor = new PopupValEditor<>(
                PopupValEditor.Mode.HTML,
                APiecewiseFunction1d.class,
                Intl.intl("Edit Fan Performance Data"),
                () -> editor,
                f -> Intl.intl("Edit..."));
        d_bindings.bind(popupEditor, new Binding<>(
                (data) -> {
                    IFunction1d bindFunc = data.get(FlowElement.PERFORMANCE_CURVE);
                    // Converted to piecewise form with the dimensionless unit so any function type
                    // the element holds can be edited.
                    APiecewiseFunction1d func = bindFunc.toPiecewise(Unit.ONE);
                    popupEditor.setValue(func);
                    editor.setValue(func);
                    editor.resetSeriesWithMarks();
                },
                (data) -> {
                    // The fan curve is stored from the shared inner editor's value.
                    data.set(FlowElement.PERFORMANCE_CURVE, (IFunction1d)editor.getValue());
                }
        ));
        popupEditor.addValueListener((e) -> editor.resetSeriesWithMarks());
        
        addRow(card, "Fan Performance Data:", null, popupEditor, "sgy perfcurve, wrap");
        
        return card;
    }

    private guiPanel createCardTwoWay(UnitSystem us) {
        guiPanel card = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));
        ValueField<UnitDouble> height = d_bindings.bind(FlowElement.DOOR_HEIGHT,
            ValueFields.udFld(DoubleVR.above(0, false), us.getLength()));
        ValueField<UnitDouble> width = d_bindings.bind(FlowElement.DOOR_WIDTH,
            ValueFields.udFld(DoubleVR.above(0, false), us.getLength()));
        ValueField<Double> dischargeCoef = d_bindings.bind(FlowElement.DISCHARGE_COEFFICIENT,
                ValueFields.doubleFld(DoubleVR.between(0.1, 1, true, true)));
        
        // Label and tooltip come from the property's own name and desc fields instead of Intl
        // lookups.
        addRow(card, FlowElement.DOOR_HEIGHT.name, FlowElement.DOOR_HEIGHT.desc, height);
        addRow(card, FlowElement.DOOR_WIDTH.name, FlowElement.DOOR_WIDTH.desc, width);
        addRow(card, FlowElement.DISCHARGE_COEFFICIENT.name, FlowElement.DISCHARGE_COEFFICIENT.desc, dischargeCoef);

        return card;
    }
    
    /**
     * Adds a labelled row (label, glue, component) to a MigLayout panel.
     * @param migPanel The panel to add the row to
     * @param intl The label
     * @param tooltip Optional custom tooltip.
     * @param comp Component to add
     * @param compConstraints If specified, apply to comp
     * @return added components
     */
    private static List<Component> addRow(guiPanel migPanel, String intl, String tooltip,
            Component comp, String... compConstraints)
    {
        // Returns label, glue and field in that order so callers can change the visibility of the
        // whole row together.
        List<Component> comps = new ArrayList<>();
        
        guiLabel label = new guiLabel(intl);
        // A null tooltip leaves the label without one; rows given an empty string still get one
        // set.
        if (tooltip != null)
            label.setToolTipText(tooltip);
        comps.add(label);
        migPanel.add(label);
        
        Component glue = Box.createGlue();
        comps.add(glue);
        migPanel.add(glue, "");
        
        comps.add(comp);
        // Extra constraints replace the default "wrap" entirely, so callers that pass constraints
        // must include "wrap" themselves to end the row.
        if (compConstraints.length > 0)
            migPanel.add(comp, String.join(", ", compConstraints));
        else
            migPanel.add(comp, "wrap");
        
        return comps;
    }
    
    @Override
    public void init(FlowElement dataObj) {
        // The callback loads every binding from dataObj and only then runs the d_onInit handlers,
        // which read combo selections that the load has just set; it uses dataObj rather than its
        // own argument.
        ManagerDlg.defaultInit(this, dataObj, (obj) -> {
            d_bindings.load(dataObj);
            d_onInit.forEach((handler) -> handler.accept(dataObj));
        });
    }

    @Override
    public FlowElement commit(FlowElement dataObj) {
        // The title and key strings are passed through to ManagerDlg.defaultCommit; the callback
        // writes only showing, enabled fields into dataObj.
        return ManagerDlg.defaultCommit(this, dataObj, Intl.intl("Edit Flow Element"),
                "FlowElementEditor.commit",
                (obj) -> {
                    d_bindings.store(dataObj);
                });
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }

    /**
     * Maps each component to its load and store lambdas; a component bound twice keeps only its
     * last binding.
     */
    private static class Bindings
    {
        /**
         * HashMap iteration order is unspecified, so load and store visit bindings in no fixed
         * order and no binding may depend on another having run first.
         */
        private final Map<Component, Binding<FlowElement>> d_bindings
                = new HashMap<>();
        
        public Bindings()
        {
        }
        
        public void load(FlowElement dataObj)
        {
            // Loads every binding, hidden cards included, so switching models later shows fields
            // already filled from the element.
            for (Binding<FlowElement> binding : d_bindings.values())
                binding.updateComp.accept(dataObj);
        }
        
        public void store(FlowElement dataObj)
        {
            // Showing requires the component and all its ancestors to be visible and the panel to
            // be on screen, so calling this while the editor is not displayed writes nothing.
            for (Map.Entry<Component, Binding<FlowElement>> entry : d_bindings.entrySet())
            {
                Component comp = entry.getKey();
                
                //Only showing and enabled components write their values,
                //so hidden or disabled components do not overwrite settings
                if (comp.isShowing() && comp.isEnabled())
                    entry.getValue().updateData.accept(dataObj);
            }
        }
        
        /**
         * Returns the component so creation and binding fit in one expression.
         */
        public <F extends Component> F bind(F comp, Binding<FlowElement> binding)
        {
            d_bindings.put(comp, binding);
            return comp;
        }
        
        /**
         * Binds a property to a text field, value field or color button.
         * @param <T> property value type
         * @param <F> field type
         * @param prop property to bind
         * @param fld field to bind
         * @return the field
         */
        @SuppressWarnings("unchecked")
        public <T, F extends Component> F bind(TypedProp<T> prop, F fld)
        {
            // Picks load and store lambdas from the field's runtime type; the casts are unchecked,
            // so the property's value type must match what the field holds, or a
            // ClassCastException occurs when the lambda runs.
            Binding<FlowElement> bindObj;
            if (fld instanceof guiTextField)
            {
                guiTextField gtf = (guiTextField)fld;
                bindObj = new Binding<>(
                        (data) -> gtf.setValue(data.get((TypedProp<String>)prop)),
                        (data) -> data.set((TypedProp<String>)prop, gtf.getValue()));
            }
            else if (fld instanceof ValueField)
            {
                // Raw ValueField, so any value passes through and is cast to T when stored.
                ValueField vf = (ValueField)fld;
                bindObj = new Binding<>(
                        (data) -> vf.setValue(data.get(prop)),
                        (data) -> data.set(prop, (T)vf.getValue()));
            }
            else if (fld instanceof ColorButton)
            {
                ColorButton cb = (ColorButton)fld;
                bindObj = new Binding<>(
                        (data) -> cb.setColor(data.get((TypedProp<Color>)prop)),
                        (data) -> data.set((TypedProp<Color>)prop, cb.getColor()));
            }
            else
                throw new IllegalArgumentException(fld.getClass().getName() + " not supported");
            
            return bind(fld, bindObj);
        }
    }
    
    /**
     * Pairs two directions of transfer: updateComp copies from the data object into the component,
     * and updateData copies from the component back into the data object.
     */
    private static class Binding<T>
    {
        public final Consumer<T> updateComp;
        public final Consumer<T> updateData;
        
        public Binding(Consumer<T> updateComp, Consumer<T> updateData)
        {
            this.updateComp = updateComp;
            this.updateData = updateData;
        }
    }
}
