/*
 * Builds the ribbon shown for Source/Sink selections: an element combo box with an Edit button,
 * plus a multiplier schedule field, each paired with a property connection. The single section is
 * built lazily on the first getSections call and reused afterwards. The Edit button opens the
 * element manager dialog for the selected element and is hidden when the selection mixes elements.
 */
package evdator.feature.sourcesink;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.CompElementActions;
import evdator.actions.UIHook;
import evdator.data.CompositePropertyUtil;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.comps.ISelectionRibbon;
import evdator.feature.comps.SelectionRibbonHelper;
import evdator.gui.MerlinComboBox;
import evdator.gui.guiUtil;
import evdator.gui.value.ScheduleField;
import evdator.mv.gui.PropConnections;
import evdator.mv.gui.SelectionEditorPanel;

public class SourceSinkRibbon implements ISelectionRibbon{
	/**
	 * These controls stay null until createSections runs.
	 */
	private guiComboBox<SourceSinkElement> d_elementCB;
	private HTMLBtn d_elementEditBtn;
	private ScheduleField d_multiplierFld;
	private final List<SelectionEditorPanel.EditorPanel> d_sections = new ArrayList<>();

	private void createSections(){
		d_elementCB = new MerlinComboBox<>(EvdatorApp.getAppData(), SourceSinkElement.class, new SourceSinkElement[0]);
		PropConnections.ComboPropConn<SourceSinkElement> elementConn = new PropConnections.ComboPropConn<>(new CompElementActions.DefProp(SourceSink.ELEMENT),
		                                                                   d_elementCB);
		d_elementEditBtn = new HTMLBtn(Intl.intl("Edit..."));
		EditPropSourceSinkElement editElementConn = new EditPropSourceSinkElement(SourceSink.ELEMENT, d_elementEditBtn);
		// The range UnitDoubleVR.ge(0.0, Unit.ONE) rejects negative multipliers, in line with the
		// stream upgrade that strips negative values.
		PropConnections.ScheduleProp multiplierConn = SelectionRibbonHelper.scheduleConn(SourceSink.MULTIPLIER,
		                                           SourceSink.MULTIPLIER.name,
		                                           10,
		                                           UnitDoubleVR.ge(0.0, Unit.ONE));
		d_multiplierFld = multiplierConn.getControl();

		SelectionEditorPanel.EditorPanel mainSect = new SelectionEditorPanel.EditorPanel(new MigLayout("insets 0, aligny center"));
		mainSect.add(guiUtil.lblProp(SourceSink.ELEMENT));
		mainSect.add(d_elementCB, "wmax 180px");
		mainSect.add(d_elementEditBtn, "wrap");
		mainSect.addConnection(elementConn);
		mainSect.addConnection(editElementConn);
		mainSect.add(guiUtil.lblProp(SourceSink.MULTIPLIER));
		mainSect.add(d_multiplierFld, "wrap, span");
		mainSect.addConnection(multiplierConn);
		d_sections.add(mainSect);
	}

	@Override
	public boolean isEnabled(Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared){
		return shared.contains(SourceSink.ELEMENT);
	}

	@Override
	public Collection<SelectionEditorPanel.EditorPanel> getSections(){
		// An empty list means the section has not been built yet; after the first call, the same
		// list is returned each time.
		if(d_sections.isEmpty()){
			createSections();
		}
		return d_sections;
	}

	public static class EditPropSourceSinkElement
			extends PropConnections.ASinglePropConnection<HTMLBtn, TypedProp<SourceSinkElement>>{
		public EditPropSourceSinkElement(TypedProp<SourceSinkElement> prop, HTMLBtn control){
			super(prop, control);
			// The connection itself listens for focus and key events on the button.
			control.addFocusListener(this);
			control.addKeyListener(this);
		}

		@Override
		public void setProp(TypedProp<SourceSinkElement> prop, Collection<? extends IMerlinObj> objs, HTMLBtn comp){}

		@Override
		public void initFromProp(TypedProp<SourceSinkElement> prop, Collection<? extends IMerlinObj> objs, HTMLBtn comp){
			PropValue<SourceSinkElement> val = CompositePropertyUtil.getValue(prop, objs);
			// The button is hidden and its old listeners are dropped first, so a mixed selection
			// leaves it hidden with no action. Only a uniform value, one element shared by all
			// selected objects, shows it again with an action bound to that element.
			comp.setVisible(false);
			comp.clearListeners();
			if(val.isUniform()){
				comp.setVisible(true);
				comp.addActionListener(new EditPropSourceSinkElementAction(val.get()));
			}
		}

		private static class EditPropSourceSinkElementAction extends AMerlinOp implements ActionListener{
			private static SourceSinkElement d_elem;

			public EditPropSourceSinkElementAction(SourceSinkElement elem){
				d_elem = elem;
			}

			@Override
			public void actionPerformed(ActionEvent e){
				// Hands this op to UIHook.run under the name "EditSourceSinkElementAction"; the
				// dialog itself is opened in run.
				UIHook.run(UIHook.getComponent(e), "EditSourceSinkElementAction", this, 0);
			}

			@Override
			public void run(EvdatorApp app, EvdatorData md){
				EditSourceSinkElementMgrOp.showDlg(app, md, d_elem);
			}
		}
	}
}
