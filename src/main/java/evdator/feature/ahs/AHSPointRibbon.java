/*
 * Builds the selection ribbon controls shown when AHS zone points are selected. Each control is
 * tied to a point property through a PropConnection, so edits are written to the selected objects
 * and mixed values can be shown. The controls form two sections: type and design flow rate, then
 * air handling system and schedule multiplier. Sections are built lazily, once, on the first
 * getSections call, and the ribbon applies to any selection sharing the ROOM property.
 */
package evdator.feature.ahs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.CompElementActions;
import evdator.feature.ahssimple.SimpleAHS;
import evdator.feature.comps.ISelectionRibbon;
import evdator.feature.comps.SelectionRibbonHelper;
import evdator.gui.MerlinComboBox;
import evdator.gui.MerlinUDF;
import evdator.gui.guiUtil;
import evdator.gui.value.ScheduleField;
import evdator.mv.gui.PropConnections;
import evdator.mv.gui.SelectionEditorPanel;

public class AHSPointRibbon
    implements ISelectionRibbon
{
    /**
     * Kept as fields, unlike the other controls, which live only inside createSections.
     */
    private guiComboBox<SimpleAHS> d_simpleAHSComboBox;
    private ScheduleField d_multiplierFld;
    
    /**
     * Empty until createSections runs. Being empty is the signal that the sections have not been
     * built yet.
     */
    private final ArrayList<SelectionEditorPanel.EditorPanel> d_sections;
    
    
    public AHSPointRibbon()
    {
        this.d_sections = new ArrayList<>();
    }
    
    
    /**
     * Must run only once, since each call appends two more sections through newSection.
     */
    private void createSections()
    {
        //@formatter:off
        guiComboBox<AHSPoint.Types> typeCB = guiUtil.newCombo(
            (type) -> {
                // A null type is what the combo shows for a mixed selection, so it is labelled
                // "<mixed>" with no description.
                return type != null
                        ? guiUtil.encodeToHtmlLabels(type.name, type.desc)
                        : new Pair<>(Intl.intl("<mixed>"), null);
            },
            AHSPoint.Types.values()
        );
        //@formatter:on
        
        MerlinUDF flowRateField = new MerlinUDF(17, DoubleVR.above(0.0, true));
        
        // The combo is built from the model data, so its choices come from the SimpleAHS objects
        // there.
        d_simpleAHSComboBox = new MerlinComboBox<>(EvdatorApp.getAppData(), SimpleAHS.class);
        PropConnections.ComboPropConn<SimpleAHS> systemConn = new PropConnections.ComboPropConn<>(
                new CompElementActions.DefProp<>(AHSPoint.AHS), d_simpleAHSComboBox);

        // The multiplier is a schedule field limited to values of zero or more, without units.
        PropConnections.ScheduleProp multiplierConn =
                SelectionRibbonHelper.scheduleConn(AHSPoint.MULTIPLIER, AHSPoint.MULTIPLIER.name,
                        10, UnitDoubleVR.ge(0.0, Unit.ONE));
        d_multiplierFld = multiplierConn.getControl();
        
        // Creating the section through newSection also registers it in d_sections, in order, so
        // the type and flow section comes first.
        SelectionEditorPanel.EditorPanel section1 = newSection();
        section1.addConnection(
                new PropConnections.ComboPropConn<>(new CompElementActions.DefProp<>(AHSPoint.TYPES), typeCB));
        section1.addConnection(
                new PropConnections.UDPropConnection(new CompElementActions.DefProp<>(AHSPoint.DESIGN_FLOW_RATE),
                        flowRateField));

        SelectionEditorPanel.EditorPanel section2 = newSection();
        section2.addConnection(systemConn);
        section2.addConnection(multiplierConn);
        
        {
            GridBagHelper gb = new GridBagHelper(section1);
            gb.rowSpace = 1;
            //@formatter:off
            gb.addRow(new Object[] {new guiLabel(Intl.intl("Types:")), 
                                    typeCB,
                                    0,
                                    1.0 });
            // The flow-rate row has no 0 entry, unlike the other rows.
            gb.addRow(new Object[] {new guiLabel(Intl.intl("Design Flow Rate:")),
                                    flowRateField,
                                    1.0 });
            //@formatter:on
        }
        {
            GridBagHelper gb = new GridBagHelper(section2);
            gb.rowSpace = 1;
            //@formatter:off
            gb.addRow(new Object[] {new guiLabel(Intl.intl("Air Handling System:")),
                                    d_simpleAHSComboBox, 
                                    0,
                                    1.0 });
            gb.addRow(new Object[] {guiUtil.lblProp(AHSPoint.MULTIPLIER), 
                                    d_multiplierFld,
                                    0,
                                    1.0 });
            //@formatter:on
        }
    }
    
    
    /**
     * Every panel made here is kept, so getSections returns exactly the panels this method
     * created.
     */
    private SelectionEditorPanel.EditorPanel newSection()
    {
        SelectionEditorPanel.EditorPanel panel = new SelectionEditorPanel.EditorPanel();
        d_sections.add(panel);
        return panel;
    }
    

    
    @Override
    public boolean isEnabled(Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared)
    {
        // Only the shared set is checked, so the ribbon shows only when every selected object has
        // a ROOM property.
        return shared.contains(AHSPoint.ROOM);
    }

    
    @Override
    public Collection<SelectionEditorPanel.EditorPanel> getSections()
    {   
        // Lazy creation means the controls are built on the first call and reused afterwards.
        if(d_sections.isEmpty())
            createSections();
        
        return d_sections;
    }
}
