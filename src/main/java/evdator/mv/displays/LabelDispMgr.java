/*
 * Manages one label display for each geometry source of type T, each a NameDisplay drawn through
 * one TextRenderer that every label made here shares. The font size is read from preferences when
 * the manager is built and again on every update, so a changed preference reaches all labels at
 * the next update. Label placement comes from a function that maps a geometry source to an offset
 * and an anchor. When no function is given, a zero offset and zero anchor are used. A nested
 * action shows or hides every label scene of a model view at once.
 */
package evdator.mv.displays;

import java.util.function.Function;

import javax.vecmath.Point3d;

import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.TextRenderer;
import thunderheadeng.util.Events;

import evdator.MerlinPrefs;
import evdator.actions.AMerlinBoolAction;
import evdator.data.EvdatorData;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.mv.displays.scenefinders.DefSceneProvider;

public class LabelDispMgr<T extends IMerlinGeomSrc> extends AMerlinDispMgr<T, NameDisplay> {
	public LabelDispMgr(EvdatorData data, ModelView mv, Class<T> type, ModelScene scene) {
		// Passes a null placement function, which selects the default zero offset and anchor.
		this(data, mv, type, scene, null);
	}
	public LabelDispMgr(EvdatorData data, ModelView mv, Class<T> type, ModelScene scene,
			Function<IMerlinGeomSrc,Label3DInfo> calcLblInfo) {
		super(data, type, new DefSceneProvider(scene));
		
		// d_tr is declared below, but field initializers run as soon as super returns, so the
		// renderer already exists here.
		d_tr.setFontSize(MerlinPrefs.get(MerlinPrefs.LABEL_FONT_SIZE).intValue());
		d_tr.setPadding(new int[] { 10, 10, 10, 10 });

		
		// default places the label with no offset and no anchor shift;
		// supply a function for other offsets or anchors.
		if(calcLblInfo == null) { d_lblInfoGetter = this::defaultLabelInfo; }
		else { d_lblInfoGetter = calcLblInfo; }
	}
	
	/**
	 * Shared by every NameDisplay this manager creates, so font size and padding changes apply to
	 * all labels together.
	 */
	private final TextRenderer d_tr = new TextRenderer();
	
	@Override
	protected NameDisplay createDisplay(T e, boolean visible, boolean selected) {
		// The NameDisplay constructor runs update, so the name, colour and position are set before
		// visibility and selection are applied.
		NameDisplay rend = new NameDisplay(e, d_lblInfoGetter);
		rend.setRenderer(d_tr);
		rend.setVisible(visible);
		rend.setSelected(selected);
		return rend;
	}
	
	@Override
	public void update(Events events) {
		super.update(events);
		// Runs after the base update so that a font size changed in preferences since the last
		// update reaches the shared renderer.
		d_tr.setFontSize(MerlinPrefs.get(MerlinPrefs.LABEL_FONT_SIZE).intValue());
	}
	
	private final Function<IMerlinGeomSrc,Label3DInfo> d_lblInfoGetter;
	/**
	 * NameDisplay adds offset to the centre of the source's bounds and passes anchor to setAnchor.
	 */
	public record Label3DInfo(Point3d offset, Point3d anchor) { }
	private Label3DInfo defaultLabelInfo(IMerlinGeomSrc obj) {
		// Builds new points on each call, so no two labels share the same Point3d objects.
		return new Label3DInfo(new Point3d(0,0,0), new Point3d(0,0,0));
	}
	
	public static class ToggleLabelsAction extends AMerlinBoolAction {
		private static final long serialVersionUID = 1L;
		ModelView d_mv;
		public ToggleLabelsAction(ModelView mv, String desc, String lbl, boolean initValue) {
			super(lbl, initValue, null);
			putValue(SHORT_DESCRIPTION, desc);
			d_mv = mv;
		}
		@Override protected void work(EvdatorData data, boolean selected) {
			// Shows every label scene of the view's display manager when selected and hides them
			// otherwise, then repaints so the change appears at once.
			d_mv.getDisplayManager().labelScenes.forEach(i -> i.scene.setVisible(selected));
			d_mv.repaint();
		}
	}
}
