/*
 * Wraps a NewObject so that, when the action fires, the object is added inside an AMerlinOp run
 * through UIHook.run under the label "NewAction", with false passed as the add call's third
 * argument.
 */
package evdator.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.NewObject;
import evdator.actions.UIHook;
import evdator.data.INamedMerlinObj;
import evdator.data.EvdatorData;

public class NewActionListener<T extends INamedMerlinObj> implements ActionListener {
	private final NewObject<T> d_newObj;
	
	public NewActionListener(NewObject<T> newObj) {
		d_newObj = newObj;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		AMerlinOp op = new AMerlinOp() {
			@Override
			public void run(EvdatorApp app, EvdatorData md) {
				d_newObj.add(app, md, false);
			}
		};
		UIHook.run(UIHook.getComponent(e), "NewAction", op, 0);
	}
}
