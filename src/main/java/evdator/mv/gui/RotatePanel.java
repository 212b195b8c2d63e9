/*
 * Edits a rotate transform: the shared transform section, then a base point, an axis vector and an
 * angle, then the completion controls. Each of the three sections writes its value into the
 * RotateManip and reloads it from the manip, and each reacts to cancellation, transformed objects
 * and transform changes. When the mouse enters the panel, only the base point is pushed to the
 * manip, not the axis or angle.
 */
package evdator.mv.gui;

import java.awt.GridBagConstraints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.UnitDouble;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.gui.APropEditPanel;
import evdator.gui.MerlinUDF;
import evdator.manip.RotateManip;

public class RotatePanel extends ATransformPanel<RotateManip> {
	public RotatePanel(EvdatorData data) {
		// The base transform panel gets Integer.MAX_VALUE here, where the mirror panel passes 1.
		super(data, Integer.MAX_VALUE);
		addSeparator();
		addSection(d_locPanel);
		addSeparator();
		addSection(d_axisPanel);
		addSeparator();
		addSection(d_anglePanel);
		
		addCompletionPanel();
		
		// when the mouse enters the panel, the typed
		// rotation base is pushed to the manipulator
		addMouseListener(new MouseAdapter() {
			@Override public void mouseEntered(MouseEvent e) {
				d_locPanel.updateToProps(d_locPanel.props());
			}
		});
	}
	
	private static class BasePanel extends LocationPanel<RotateManip> {
		/**
		 * The labels name the fields as the rotation base, not plain X, Y and Z.
		 */
		public BasePanel() { super(Intl.intl("Rotate Base X"), Intl.intl("Rotate Base Y"), Intl.intl("Rotate Base Z"), new Object[] { RotateManip.CANCELLED, RotateManip.OBJS_TRANSFORMED, RotateManip.TRANSFORM_CHANGED }); }
		/**
		 * getValue is null whenever a field fails validation, and that null is what reaches
		 * setBase.
		 */
		@Override protected void updateToProps(RotateManip props) { props.setBase(getValue()); }
		/**
		 * A null base from the manip is shown as the origin in metres by setValue.
		 */
		@Override protected void updateFromProps(RotateManip props) { setValue(props.getBase()); }
		private static final long serialVersionUID = -2727682185410657540L;
	}
	
	private static class AxisPnl extends VectorPanel<RotateManip> {
		public AxisPnl() { super(Intl.intl("Rotate Axis X"), Intl.intl("Rotate Axis Y"), Intl.intl("Rotate Axis Z"), new Object[] { RotateManip.CANCELLED, RotateManip.OBJS_TRANSFORMED, RotateManip.TRANSFORM_CHANGED }); }
		@Override protected void updateToProps(RotateManip props) { props.setRotateAxis(getValue()); }
		@Override protected void updateFromProps(RotateManip props) { setValue(props.getAxis()); }
		private static final long serialVersionUID = -1221575794825770050L;
	}
	
	private static class AnglePanel extends APropEditPanel<RotateManip> {
		public AnglePanel() {
			super(RotateManip.CANCELLED, RotateManip.OBJS_TRANSFORMED, RotateManip.TRANSFORM_CHANGED);

			// add the angle label and field
			GridBagUtil.add(this, new guiLabel(Intl.intl("Angle:")), 0, 0, 1, 1,  0,0,0,6,  0, 0,0,  GridBagConstraints.WEST);
			GridBagUtil.add(this, d_angleFld, 1, 0, 1, 1,  0,0,0,0,  0, 0,0,  GridBagConstraints.WEST);
		}
		private final MerlinUDF d_angleFld = initValueField(new MerlinUDF(5));
		
		/**
		 * The cast assumes the angle field holds a UnitDouble.
		 */
		@Override protected void updateToProps(RotateManip props) { props.setAngle((UnitDouble) d_angleFld.getValue()); }
		@Override protected void updateFromProps(RotateManip props) {
			UnitDouble angle = props.getAngle();
			d_angleFld.setValue(angle);
		}
		
		private static final long serialVersionUID = -8536934343446714244L;
	}

	@Override protected String getXformName() { return Intl.intl("Rotate"); }
	
	/**
	 * All three sections are built by field initializers before the constructor body adds them.
	 */
	private final BasePanel d_locPanel = new BasePanel();
	private final AxisPnl d_axisPanel = new AxisPnl();
	private final AnglePanel d_anglePanel = new AnglePanel();
	private static final long serialVersionUID = -7001468233547839179L;
}
