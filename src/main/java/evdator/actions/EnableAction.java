/*
 * Turns the ENABLED property on or off for the selected objects as an undoable action, with one
 * instance for each direction. Each instance observes model events and recomputes its own
 * availability from the selection. When run, it adds connected objects that would otherwise stay
 * in the opposite state, asks for confirmation if there are any, then sets ENABLED on the whole
 * set in one write lock and one undo step.
 */
package evdator.actions;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import javax.swing.JOptionPane;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.AMerlinObj;
import evdator.data.CompositePropertyUtil;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ASchematicComp;
import evdator.data.schematics.geom.SchematicRoom;

public class EnableAction extends AMerlinOp implements IEventObserver {
	
	/**
	 * Building these hooks runs the constructor, which reaches EvdatorApp's data to register an
	 * observer, so that data must exist when this class is initialized.
	 */
	public static final UIHook UI_ENABLE_HOOK = new UIHook(new EnableAction(true), Intl.intl("Enable"));
	public static final UIHook UI_DISABLE_HOOK = new UIHook(new EnableAction(false), Intl.intl("Disable"));
	
	private final boolean d_enable;
	
	public EnableAction(boolean enable) {
		d_enable = enable;
		
		EvdatorApp.getApp().getData().getEvents().addObserver(this);
		
		updateEnabled();
	}
	
	@Override
	public void update(Events events) {
		IEventRecord<? extends IMerlinObj> evts = events.getEvents(IMerlinObj.class);
		
		// Availability depends on the selection, on ENABLED values and on which objects exist, so
		// a change to any of these triggers a recompute.
		if (evts.hasChangedObjs(EvdatorData.SELECTION_CHANGED, EvdatorData.ENABLED) ||
				evts.hasRemovedObjs() || evts.hasAddedObjs()) {
			updateEnabled();
		}
	}
	
	
	private void updateEnabled() {
		EvdatorData md = EvdatorApp.getApp().getData();
		
		Set<IMerlinObj> sel = md.selection.getSelected(IMerlinObj.class);
		Set<TypedProp<?>> sharedProps = CompositePropertyUtil.getSupportedProps(IMerlinObj.SupportMode.UNION, sel);
		// If ENABLED is not among the properties reported for the selection, the action is greyed
		// out.
		if (!sharedProps.contains(EvdatorData.ENABLED)) {
			setEnabled(false);
			return;
		}
		
		PropValue<Boolean> val = CompositePropertyUtil.getValue(EvdatorData.ENABLED, sel);
		if (d_enable) {
			setEnabled(val.map(b -> !b).orElse(true));	//Available unless every selected object is already enabled
		} else {
			setEnabled(val.orElse(true));	//Available unless every selected object is already disabled
		}
	}
	
	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		String undoName = d_enable ? Intl.intl("Enable") : Intl.intl("Disable");
		
		// Uses the deep selection here, unlike the shallow selection used for availability, so
		// nested members of the selection are changed as well.
		Set<IMerlinObj> sel = md.selection.getDeepSelected(IMerlinObj.class);
		
		// An empty Optional means the user declined, and nothing is changed.
		Optional<Set<IMerlinObj>> allObjs = collectAndValidate(sel, app, md);
		if (allObjs.isPresent()) {
			try (EvdatorData.WriteLock lock = md.lockWrite()) {
				Undo.begin(undoName);
				
				CompElementActions.setProperty(EvdatorData.ENABLED, allObjs.get(), d_enable);
				
				Undo.end(md);
			}
		}
	}
	
	private Optional<Set<IMerlinObj>> collectAndValidate(Set<IMerlinObj> sel, EvdatorApp app, EvdatorData md) {
		Collection<ASchematicComp> selectedComponents = theUtil.filter(sel, ASchematicComp.class);
		Collection<AMerlinObj> connectedObjs = new LinkedHashSet<>();
		for (ASchematicComp comp : selectedComponents) {
			// The LinkedHashSet merges any object reported by several components and keeps
			// first-seen order.
			connectedObjs.addAll(comp.getConnObjectsForEnable(md));
		}
		
		// Keeps only connected objects that support ENABLED, are in the opposite state and are not
		// already selected. For example, when disabling, a connected room that is already disabled
		// is dropped and causes no prompt.
		IFilteredCollection<AMerlinObj> connObjs = theUtil.filter(connectedObjs, o -> {
			PropValue<Boolean> supported = o.getWithDetails(EvdatorData.ENABLED);
			if (supported.isEmpty()) {
				return false;
			} else {
				if (supported.get() == d_enable) {
					return false;
				}
			}
			return !sel.contains(o);
		});
		
		
		if (!connObjs.isEmpty()) {
			
			// Only SchematicRoom objects are counted in the message, as "1 room" or "N rooms".
			// Other connected kinds are still changed.
			Collection<SchematicRoom> rooms = theUtil.filter(connObjs, SchematicRoom.class);
			String connObjMsg = "";
			if (!rooms.isEmpty()) {
				connObjMsg += String.format(rooms.size() == 1 ? Intl.intl("%d room") : Intl.intl("%d rooms"), rooms.size());
			}
			
			String msg;
			if (d_enable) {
				msg = String.format(Intl.intl("Other connected objects (%s) will be enabled.\n Do you still want to enable selected objects?"), connObjMsg);
			} else {
				msg = String.format(Intl.intl("Other connected objects (%s) will be disabled.\n Do you still want to disable selected objects?"), connObjMsg);
			}
			String title = d_enable ? Intl.intl("Enable?") : Intl.intl("Disable?");
			
			// Any answer other than YES, including closing the dialog, cancels the whole action.
			int choice = md.ui(() -> JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, title, JOptionPane.YES_NO_OPTION));
			if (choice != JOptionPane.YES_OPTION) {
				return Optional.empty();
			}
		}
		
		Set<IMerlinObj> collectedObjs = new LinkedHashSet<>(sel);
		collectedObjs.addAll(connObjs);
		
		return Optional.of(collectedObjs);
	}
	
	
}
