/*
 * Edits a mirror transform: the shared transform section, a section for the mirror plane, then the
 * completion controls. The plane section writes its plane into the MirrorManip and reloads it from
 * the manip, and it reacts to transform changes, cancellation and transformed objects.
 */
package evdator.mv.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import thunderheadeng.geometry.Plane3d;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.manip.MirrorManip;

public class MirrorPanel extends ATransformPanel<MirrorManip> {
	public MirrorPanel(EvdatorData data) {
		super(data, 1);
		addSeparator();
		addSection(d_planePnl);
		
		addCompletionPanel();
		
		// when the mouse enters the panel, the typed
		// mirror plane is pushed to the manipulator
		addMouseListener(new MouseAdapter() {
			@Override public void mouseEntered(MouseEvent e) {
				// The plane section pushes the plane into its own props.
				d_planePnl.updateToProps(d_planePnl.props());
			}
		});
	}
	
	private static class PlanePnl extends PlanePanel<MirrorManip> {
		public PlanePnl() { super(Intl.intl("Mirror Plane"), MirrorManip.TRANSFORM_CHANGED, MirrorManip.CANCELLED, MirrorManip.OBJS_TRANSFORMED); }
		@Override protected void updateToProps(MirrorManip props) { props.setPlane(getValue()); }
		@Override protected void updateFromProps(MirrorManip props) {
			Plane3d plane = props.getPlane();
			setValue(plane);
		}
		private static final long serialVersionUID = 6567593447487510928L;
	}

	@Override protected String getXformName() { return Intl.intl("Mirror"); }
	
	/**
	 * Field initializers run before the constructor body, so this section exists when addSection
	 * is called.
	 */
	private final PlanePnl d_planePnl = new PlanePnl();
	private static final long serialVersionUID = -4931067610013373121L;
}
