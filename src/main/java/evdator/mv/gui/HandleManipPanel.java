/*
 * Lets the user type an exact location for the manipulation the HandleMgr is carrying out, then
 * commit or cancel it. The location section shows the manipulator's last point, or its starting
 * point if there is no last point yet. Typed points are snapped to the manipulator's constraint
 * when one exists, handed to the HandleMgr, and the render component is repainted. Both sections
 * hold placeholder MerlinProps and read and write the HandleMgr directly, and update refreshes
 * both from it. Nothing is read or applied unless the manager reports it is modifying, and Commit
 * is enabled only after it reports a modification.
 */
package evdator.mv.gui;

import java.awt.Component;
import java.util.Collection;
import java.util.concurrent.Semaphore;

import javax.swing.JButton;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.scene3d.manip.HandleMgr;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitPoint3D;

import evdator.Intl;
import evdator.geom.Geometry;
import evdator.gui.APropEditPanel;
import evdator.gui.IPropEditCommand;
import evdator.util.MerlinProps;

/**
 * Allows hand-operation of manipulators,
 * with commit and cancel buttons.
 */
public class HandleManipPanel extends APropEditPanel<MerlinProps> {

	public HandleManipPanel(HandleMgr handleMgr, Component renderComp) {
		super();
		d_handleMgr = handleMgr;
		d_renderComponent = renderComp;
		
		d_locPanel = new LocPanel();
		d_createPanel = new CreateBtPanel();
		// These props carry no data; both sections' update methods ignore them and work on the
		// HandleMgr.
		d_locPanel.setProps(new MerlinProps());
		d_createPanel.setProps(new MerlinProps());
		
		addSection(d_locPanel);
		addSeparator();
		addSection(d_createPanel);
	}
	
	public void update() {
		// null is enough because both overrides ignore the props argument.
		d_locPanel.updateFromProps(null);
		d_createPanel.updateFromProps(null);
	}
	
	private final Component d_renderComponent;
	private final HandleMgr d_handleMgr;
	private final LocPanel d_locPanel;
	private final CreateBtPanel d_createPanel;
	
	@Override
	public boolean requestFocusInWindow() {
		// Focus goes to the X field so typing starts at the first coordinate.
		return d_locPanel.getXFld().requestFocusInWindow();
	}

	private class LocPanel extends LocationPanel<MerlinProps> {
		@Override
		protected void updateFromProps(MerlinProps props) {
			// tryAcquire returns false at once instead of waiting, so an update that begins while
			// another one in this section holds the permit is dropped rather than nested or
			// blocked.
			if(!d_lock.tryAcquire()) { return; }
			try {
				// find a [valid] point!

				if(!d_handleMgr.isModifying()) { return; }
				Point3d p = d_handleMgr.getManipLast();
				// Before any movement there may be no last point, so the starting point is shown;
				// with neither, the fields are left as they are.
				if(p == null) { p = d_handleMgr.getManipBegin(); }
				if(p == null) { return; }

				setValue(new UnitPoint3D(p, Geometry.LENGTH_UNIT));
			} finally {
				d_lock.release();
			}
		}

		@Override
		protected void updateToProps(MerlinProps props) {
			if(!d_lock.tryAcquire()) { return; }
			try {
				if(!d_handleMgr.isModifying()) { return; }
				
				// apply some snapping to the selected value if appropriate
				IsectInfo isect = null;
				Point3d p = getValue().getPoint3dValue(Geometry.LENGTH_UNIT);
				{
					ISnapConstraint constraint = d_handleMgr.getManipConstraint();
					if(constraint != null) {
						// The first snap result replaces the typed point; an empty result means
						// the point cannot satisfy the constraint, so nothing is applied.
						Collection<IsectInfo> ii = constraint.snapPoint(() -> {}, p);
						if(!ii.isEmpty()) {
							isect = ii.iterator().next();
							p = isect.isectPoint;
						} else {
							p = null;
						}
					}
				}
				
				if(p != null) {
					// isect stays null when the manipulator has no constraint.
					d_handleMgr.manip(isect, p);
					d_renderComponent.repaint();
				}
			} catch(ManipException e) {
				// an invalid typed value is normal
				// flow control; just notify the console
				// about it.
				TeciLogging.logFlowControlException(e);
				return;
			} catch(java.lang.Throwable e) {
				// the above handles "normal" operation;
				// this handles UNEXPECTED failures, like
				// NullPointerExceptions or IllegalArgumentExceptions.
				e.printStackTrace();
			} finally {
				// Runs on every path, including the early returns and both caught exceptions, so
				// the permit is always given back.
				d_lock.release();
			}
		}
		
		/**
		 * A single permit, shared by both update directions of this section.
		 */
		private final Semaphore d_lock = new Semaphore(1);
		private static final long serialVersionUID = -6077636088698020673L;
	}
	
	private class CreateBtPanel extends APropEditPanel<MerlinProps> {
		public CreateBtPanel() {
			d_commitBtn = initButton(new JButton(Intl.intl("Commit")), new IPropEditCommand() {
				@Override
				public void updateProp(Component c, boolean hardValidate) {
					// The button panel is validated first, then the location panel, each strictly
					// only when hardValidate is true; either failure stops the commit.
					if(!validateData(hardValidate, hardValidate)) { return; }
					if(!d_locPanel.validateData(hardValidate, hardValidate)) { return; }
					d_handleMgr.end(true);
				}				
			});
			
			d_cancelBtn = initButton(new JButton(Intl.intl("Cancel")), new IPropEditCommand() {
				@Override
				public void updateProp(Component c, boolean hardValidate) {
					if(!validateData(hardValidate, hardValidate)) { return; }
					d_handleMgr.end(false);
					d_renderComponent.repaint();
				}				
			});
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(d_commitBtn);
			gb.addRow(d_cancelBtn);
		}
		
		private final JButton d_commitBtn;
		private final JButton d_cancelBtn;
		
		@Override
		protected void updateToProps(MerlinProps props) { }		
		@Override
		protected void updateFromProps(MerlinProps props) {
			// Commit needs a manipulation in progress that has changed something, while Cancel
			// needs only a manipulation in progress.
			d_commitBtn.setEnabled(d_handleMgr.isModifying() && d_handleMgr.isModified());
			d_cancelBtn.setEnabled(d_handleMgr.isModifying());
		}
		
		private static final long serialVersionUID = 8098179489673551372L;
	}
	
	private static final long serialVersionUID = -8253549904926373509L;
}
