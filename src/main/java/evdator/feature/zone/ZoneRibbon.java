/*
 * Ribbon for editing selected rooms, enabled only while the selection holds nothing but
 * `SchematicRoom` objects. Its two sections are created on the first `getSections` call and reused
 * after that. The type section edits the room type through a combo box. The property section edits
 * the temperature schedule and the local-temperature flag, and it hides itself unless the combined
 * room type is `ZONE`. It also shows a fixed, disabled pressure row. The temperature connection
 * fills the field with the default zone temperature when the simulation parameters or the room
 * selection change and the first selected room has no local temperature. This matches what
 * `ZoneFeature`'s observer writes to such rooms.
 */
package evdator.feature.zone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.CompElementActions;
import evdator.data.CompositePropertyUtil;
import evdator.data.IMerlinObj;
import evdator.data.MerlinSelectionModel;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.data.value.Schedule;
import evdator.feature.comps.ISelectionRibbon;
import evdator.feature.simparams.SimParamsFeature;
import evdator.feature.simparams.SimParamsProps;
import evdator.gui.guiUtil;
import evdator.gui.value.ScheduleField;
import evdator.mv.gui.PropConnections;
import evdator.mv.gui.SelectionEditorPanel;

public class ZoneRibbon implements ISelectionRibbon
{
    /**
     * Empty until the first `getSections` call fills it.
     */
    private final ArrayList<SelectionEditorPanel.EditorPanel> d_sections;

    public ZoneRibbon() {
        d_sections = new ArrayList<>();
    }

    private void createSections()
    {
        d_sections.add( new RoomTypeSect() );
        d_sections.add( new RoomPropSect() );
    }

    @Override
    public boolean isEnabled( final Set<TypedProp<?>> shared, final Set<TypedProp<?>> unshared )
    {
        // Throws if the application data is not available. The `shared` and `unshared` sets are
        // not used.
        final MerlinSelectionModel selection = Objects.requireNonNull( EvdatorApp.getAppData() ).selection;
        return selection.isExclusive(SchematicRoom.class);
    }

    @Override
    public Collection<SelectionEditorPanel.EditorPanel> getSections() {
        // Sections are created only while the list is empty, so they are built once and then
        // reused.
        if( d_sections.isEmpty() ) {
            createSections();
        }
        return d_sections;
    }

    private static class RoomTypeSect extends SelectionEditorPanel.EditorPanel
    {
        private static final long serialVersionUID = -7690179246229293050L;

        /**
         * A null entry stands for a mixed selection and shows "<mixed>" with a null value. Real
         * types show an HTML label built from their name and description.
         */
        private final guiComboBox<ISchematicRoom.Type> d_type =
              guiUtil.newCombo( t -> t==null? new Pair<>(Intl.intl("<mixed>"),null) : guiUtil.encodeToHtmlLabel(t.name,t.desc), ISchematicRoom.Type.values() );

        public RoomTypeSect()
        {
            final GridBagHelper gb = new GridBagHelper( this );
            gb.rowSpace = 1;
            // The label comes from the `TYPE` property. The connection below ties the combo box to
            // that property on the selected rooms.
            gb.addRow( guiUtil.lblProp(SchematicRoom.TYPE), d_type );

            // Connections
            addConnection( new PropConnections.ComboPropConn<>(new CompElementActions.DefProp(ISchematicRoom.TYPE), d_type) );
        }
    }

    private static class RoomPropSect extends SelectionEditorPanel.EditorPanel
    {
        private static final long serialVersionUID = -7690179246229293050L;

        // Controls
        private final ScheduleField d_fldTemp = new ScheduleField( SchematicRoom.TEMPERATURE_SCHEDULE.name, 14, UnitDoubleVR.UNBOUNDED );
        /**
         * Label is the temperature schedule's name followed by a colon.
         */
        private final guiMultiStateCheckBox   tempOverwrite = new guiMultiStateCheckBox(String.format(Intl.intl("%s:"), SchematicRoom.TEMPERATURE_SCHEDULE.name ));
        private final guiMultiStateCheckBox   pressureOverwrite;

        public RoomPropSect()
        {
            LinkStatus.link( tempOverwrite, d_fldTemp );

            pressureOverwrite = new guiMultiStateCheckBox( Intl.intl("Pressure:") );
            final guiLabel pressureVariable = new guiLabel( Intl.intl("Variable") );
            LinkStatus.link( pressureOverwrite, pressureVariable );

            final GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(tempOverwrite, d_fldTemp);
            gb.addRow(pressureOverwrite, pressureVariable);

            // The pressure row is fixed: checked, disabled, and showing "Variable". It has no
            // connection, so pressure cannot be edited here.
            pressureOverwrite.setSelected(true);
            pressureOverwrite.setEnabled(false);
            pressureVariable.setEnabled(false);

            // Connections
            addConnection(new TempConne(d_fldTemp));
            // The checkbox edits `TEMP_DEFINEDLOCALLY` on the selected rooms.
            addConnection(new PropConnections.BoolPropConnection(new CompElementActions.DefProp<>(SchematicRoom.TEMP_DEFINEDLOCALLY), tempOverwrite));
        }

        private void updateState()
        {
            final Collection<IMerlinObj> objs = getObjects();
            // Combines the type across all bound objects. When the result has no value,
            // `orElse(false)` hides the section. It is shown only when the value is `ZONE`.
            final PropValue<ISchematicRoom.Type> type = CompositePropertyUtil.getValue(ISchematicRoom.TYPE, objs);
            setVisible(type.map( t->t==ISchematicRoom.Type.ZONE).orElse(false));
        }

        @Override
        public void bind( Collection<IMerlinObj> objs ) {
            // `super.bind` runs first so that `getObjects` returns the new selection before
            // visibility is recomputed.
            super.bind( objs );
            updateState();
        }

        @Override
        public void update( final Events events )
        {
            super.update( events );
            // Visibility is recomputed only when room objects changed, for example after the type
            // is edited in the other section.
            if( events.getEvents(ISchematicRoom.class).hasChangedObjs() ) {
                updateState();
            }

        }

        /**
         * Schedule connection for the temperature field. It adds the default-temperature display
         * on top of the normal property binding.
         */
        private class TempConne extends PropConnections.ScheduleProp
        {
            public TempConne(ScheduleField control) {
                super(new CompElementActions.DefProp<>(SchematicRoom.TEMPERATURE_SCHEDULE), control);
            }

            @Override
            public void update(Events events) {
                // Show the default zone temperature when the selected room does not define its own
                super.update( events );
                // Same two triggers as the observer in `ZoneFeature`, so the field shows the value
                // that observer writes.
                if(    events.getEvents(EvdatorData.class).containsChange(EvdatorData.SIM_PARAMS_CHANGED)
                    || events.getEvents(SchematicRoom.class).containsChange(EvdatorData.SELECTION_CHANGED) )
                {
                    final MerlinSelectionModel sel = Objects.requireNonNull( EvdatorApp.getAppData() ).selection;
                    final Set<SchematicRoom> room = sel.getSelected( SchematicRoom.class );
                    // Only the first room returned by the set's iterator is checked.
                    if( !room.iterator().next().getTempDefinedLocally() ) {
                        final SimParamsProps simData = EvdatorApp.getAppData().getComponentData(SimParamsFeature.GUID);
                        // Set after `super.update`, so this default is the value left in the
                        // field.
                        d_fldTemp.setValue(Schedule.newConstant(simData.get(SimParamsProps.defaultZoneTemp)));
                    }
                }
            }
        }

    }
}
