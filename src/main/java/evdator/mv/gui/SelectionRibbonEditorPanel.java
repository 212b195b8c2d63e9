/*
 * Builds the property ribbon for the current selection as a vertical stack of editor sections.
 * getActivePanels picks the sections from the property sets shared by the selected objects. It
 * packs name, visibility and provider rows, then material, color and opacity rows, into small
 * panels of at most three rows, and appends reusable sections for rooms, bounds, floors and
 * imported geometry. With an empty selection only the level option, new-group and BIM generation
 * panels are offered, and FloorProp routes their edits to md.floorOptions inside one undo step.
 * updateLayout rebuilds the children from d_activePanels on the event queue. The bounds and room
 * sections compute their values on worker threads, and a volatile last-thread field lets a newer
 * run supersede older ones.
 */
package evdator.mv.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.TypedProp;

import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.CompElementActions;
import evdator.actions.NewGroup;
import evdator.actions.SetActiveFloor;
import evdator.actions.SetWorkingGroup;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.actions.floorextract.GenerateModelFromBIM;
import evdator.data.CompositePropertyUtil;
import evdator.data.GeomComposite;
import evdator.data.IMerlinObj;
import evdator.data.IOpacity;
import evdator.data.ImportType;
import evdator.data.ImportedGeom;
import evdator.data.MerlinSelectionModel;
import evdator.data.NamedMerlinObj;
import evdator.data.Opacity;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorComposite;
import evdator.data.schematics.FloorOptions;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.ahs.AHSPoint;
import evdator.feature.comps.INameRibbonPropProvider;
import evdator.feature.comps.ISelectionRibbon;
import evdator.feature.comps.SelectionRibbonHelper;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.results.DataNode;
import evdator.geom.Geometry;
import evdator.geom.IMerlinGeomSrc;
import evdator.gui.MaterialBtn;
import evdator.gui.MerlinUDF;
import evdator.gui.NodeComboBox;
import evdator.gui.NodeComboModel;
import evdator.gui.guiUtil;
import evdator.unitsystem.UnitSystem;
import evdator.util.MerlinUtil;

/**
 * Ribbon editor that shows the property sections matching the current selection.
 */
public final class SelectionRibbonEditorPanel extends SelectionEditorPanel<ISelectionRibbon> {
	/**
	 * Compatability with serializable interfaces
	 */
	static final long serialVersionUID = 1L;

	/**
	 * Working Z, level height and Z filter section, added only when all three floor properties are
	 * shared by every selected object.
	 */
	private final EditorPanel d_floorSect;

	/**
	 * Area and volume section, added when every selected object supports ISchematicRoom.AREA.
	 */
	private final EditorPanel d_roomInfoSect;
	/**
	 * Added when any selected object is a geometry source, then removed again if the selection
	 * holds flow paths, AHS points or data node vis leaves.
	 */
	private final BoundsSect d_boundsSect; //!< The bounds section
	/**
	 * Object type and import type editor, shown only when the imported-geometry type properties
	 * are shared by the whole selection.
	 */
	private final EditorPanel d_sceneGeomSect;
	/**
	 * Group picker for new components; with the two panels below it, offered only for an empty
	 * selection.
	 */
	private final NewCompGroupPnl d_newCompGroupPnl;
	private final FloorSortPnl d_floorSortPnl;
	private final ActiveFloorPnl d_activeFloorPnl;
	/**
	 * Global BIM generation button for the empty selection; the field below holds the
	 * selection-context variant, shown with imported geometry.
	 */
	private final EditorPanel d_generateModelFromBIM;
	private final EditorPanel d_generateModelFromBIMSel;

	/**
	 * Creates a new schematic-centric editor pane.
	 */
	public SelectionRibbonEditorPanel(EvdatorData vd) {
		// The superclass gets a supplier instead of a fixed list, so the registered
		// ISelectionRibbon components are looked up through the application whenever it calls it.
		super(vd, (Supplier<Collection<ISelectionRibbon>>)()->EvdatorApp.getApp().getComponents(ISelectionRibbon.class));

		// These sections are built once and reused for every selection; getActivePanels adds these
		// same instances, while name and material rows are rebuilt on each call.
		d_newCompGroupPnl = new NewCompGroupPnl(vd);
		d_floorSortPnl = new FloorSortPnl(vd);
		d_activeFloorPnl = new ActiveFloorPnl(vd);
		d_generateModelFromBIM = new GenerateModelSect(true);
		d_generateModelFromBIMSel = new GenerateModelSect(false);
		d_floorSect = new FloorSect();
		d_roomInfoSect = new RoomInfoSect();
		d_boundsSect = new BoundsSect();
		d_sceneGeomSect = new SceneGeomPnl();

		updatePanels();

		// updateLayout only schedules its work on the event queue, so the sections appear after
		// the constructor has returned.
		updateLayout();
	}

	/**
	 * Used only as a height reference for a one-line label; it is never added to a container.
	 */
	private static final guiLabel s_dmyLbl = new guiLabel("blah");
	private static void adjustHeight(JComponent comp) {
		// Keeps the preferred width and sets the height two pixels below a plain label's height,
		// so a combo box lines up with the label rows next to it.
		comp.setPreferredSize(new Dimension(comp.getPreferredSize().width, s_dmyLbl.getPreferredSize().height-2));
	}

	@Override
	protected List<EditorPanel> getActivePanels(Set<IMerlinObj> objs) {
		// The order of this list is the display order, since updateLayout adds the sections in
		// sequence.
		List<EditorPanel> activePanels = new ArrayList<>();

		MerlinSelectionModel sel = d_md.selection;
		// No selection means no object properties to edit, so only the global level and model
		// panels are returned.
		if (objs.isEmpty()) {
			activePanels.add(d_floorSortPnl);
			activePanels.add(d_newCompGroupPnl);
			activePanels.add(d_activeFloorPnl);
			activePanels.add(d_generateModelFromBIM);
			return activePanels;
		}

		// Both sets decide which rows appear: most tests require a property in the intersection,
		// while the material test also accepts it from the union when color is shared.
		Set<TypedProp<?>> propTypes = CompositePropertyUtil.getSupportedProps(IMerlinObj.SupportMode.INTERSECTION, objs); // i.e. the common set
		Set<TypedProp<?>> unshared = CompositePropertyUtil.getSupportedProps(IMerlinObj.SupportMode.UNION, objs); // i.e. any property is in this set

		// Property rows go into fresh panels of up to three rows each; prepareNewPropRow flushes a
		// full panel into activePanels and starts a new one.
		GridBagHelper propgb = new GridBagHelper(new EditorPanel());
		propgb.rowSpace = 1;

		// Row adders are ordered by their key, with name at 0 and visibility at 50, so providers
		// can slot their rows before, between or after them.
		GroupedSequence nameRoot = new GroupedSequence("nameRoot", 0, null);
		if (shouldAddNameProp(propTypes, unshared)) {
			// The name field is editable only if every selected object's entry point allows
			// renaming; a single non-renamable object makes it read-only for the whole selection.
			nameRoot.add(0, (INameRibbonPropProvider.INameRibbonPropAdder)(panel,rowPropgb)->addNameProp(panel, rowPropgb, objs.stream().allMatch((obj)->EntryPointFactory.get(obj).tvEntryPoint.canRename(d_md, obj))));
		}
		if (shouldAddVisibilityProp(propTypes, unshared)) {
			nameRoot.add(50, (INameRibbonPropProvider.INameRibbonPropAdder)SelectionRibbonEditorPanel::addVisibilityProp);
		}
		// Each enabled provider may register more row adders in the same ordered sequence.
		for (INameRibbonPropProvider provider : EvdatorApp.getApp().getComponents(INameRibbonPropProvider.class)) {
			if (provider.isEnabled(propTypes, unshared)) {
				provider.addPropAdders(nameRoot);
			}
		}

		// A one-element array lets the lambda below replace the current helper when a panel fills
		// up, which a captured local variable could not do.
		GridBagHelper[] namePropgb = {propgb};
		nameRoot.traverse(seq->{
			Object data = seq.current.data;
			if (data instanceof INameRibbonPropProvider.INameRibbonPropAdder adder) {
				// Each adder gets exactly one row; for example, if the current panel already holds
				// three rows, it is pushed to activePanels and the row starts a new panel.
				GridBagHelper rowPropgb = namePropgb[0] = prepareNewPropRow(namePropgb[0], activePanels, 1);
				EditorPanel panel = (EditorPanel)rowPropgb.getPanel();
				adder.add(panel, rowPropgb);
			}
		});
		// Copied back so the material and color rows continue in whatever panel the name rows left
		// open.
		propgb = namePropgb[0];

		// material
		int colorCount = 0;
		// The material, color and opacity rows are counted first so they stay together: with two
		// name rows and all three present, 2 + 3 > 3 starts a new panel, while a lone color row (2
		// + 1) fits.
		if (testMaterialProp(propTypes, unshared)) {
			colorCount++;
		}
		if (testColorProp(propTypes)) {
			colorCount++;
		}
		if (testOpacityProp(propTypes)) {
			colorCount++;
		}
		propgb = prepareNewPropRow(propgb, activePanels, colorCount);
		addMaterialProp(propTypes, unshared, propgb);
		addColorProp(propTypes, propgb, sel);
		addOpacityProp(propTypes, propgb);
		// Adds the last panel only if it received at least one row, so an unused empty panel is
		// never shown.
		finalizePropPnl(propgb, activePanels);

		// Sections contributed by ISelectionRibbon components follow the basic property panels.
		activePanels.addAll(loadEditorsFromRibbons(propTypes, unshared));

		if (propTypes.contains(ISchematicRoom.AREA)) {
			activePanels.add(d_roomInfoSect);
		}

		// One geometry source is enough for the bounds section; the loop stops at the first one.
		for (IMerlinObj ice : objs) {
			if (ice instanceof IMerlinGeomSrc) {
				activePanels.add(d_boundsSect);
				break;
			}
		}

		if (propTypes.contains(Floor.WORKING_Z) && propTypes.contains(Floor.ZMIN_FILTER) && propTypes.contains(Floor.ZMAX_FILTER)) {
			activePanels.add(d_floorSect);
		}

		// These removals run after the additions, so they override the geometry test; removing a
		// section that was never added leaves the list unchanged.
		if (filter(objs, FlowPath.class).size() > 0) {
			activePanels.remove(d_boundsSect);
		}

		if (filter(objs, AHSPoint.class).size() > 0) {
			activePanels.remove(d_boundsSect);
		}

		if (filter(objs, DataNode.VisLeaf.class).size() > 0) {
			activePanels.remove(d_boundsSect);
		}

		// Both imported-geometry properties must be shared before the scene geometry editor and
		// the context BIM button are offered.
		if (propTypes.contains(ImportedGeom.PROP_OBJECT_TYPE) && propTypes.contains(ImportedGeom.PROP_IMPORTED_TYPE)) {
			activePanels.add(d_sceneGeomSect);
			activePanels.add(d_generateModelFromBIMSel);
		}

		return activePanels;
	}

	@Override
	protected void updateLayout() {
		// The rebuild runs on the event queue: all children are removed, then each active section
		// is added after a separator, and updateComponentTreeUI applies the current look and feel
		// to the new children.
		EventQueue.invokeLater(()->{
			removeAll();

			for (EditorPanel panel : d_activePanels) {
				addSeparator();
				addSection(panel);
			}

			SwingUtilities.updateComponentTreeUI(this);
		});
	}

	/**
	 * The name row requires NAME to be supported by every selected object; the union set is not
	 * consulted.
	 */
	private static boolean shouldAddNameProp(Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared) {
		return shared.contains(NamedMerlinObj.NAME);
	}

	private static void addNameProp(EditorPanel panel, GridBagHelper propgb, boolean editable) {
		guiTextField fldName = new guiTextField();
		Dimension d = fldName.getPreferredSize();
		// The field is widened to one and a half times its default preferred width, keeping the
		// height.
		fldName.setPreferredSize(new Dimension((int)(1.5*d.width), d.height));
		fldName.setEditable(editable);
		// The connection ties the field to NAME for the bound objects, so edits and refreshes go
		// through PropConnections.
		panel.addConnection(new PropConnections.NamePropConnection((fldName)));
		propgb.addRow(new Object[]{guiUtil.lblProp(NamedMerlinObj.NAME), fldName, 0, 1.0});
	}

	/**
	 * Whether visibility should be added.
	 */
	public static boolean shouldAddVisibilityProp(Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared) {
		// Visibility is offered only when every selected object supports EvdatorData.VISIBILITY.
		return shared.contains(EvdatorData.VISIBILITY);
	}

	private static void addVisibilityProp(EditorPanel panel, GridBagHelper propgb) {
		// A multi-state check box can show a third state, which this code elsewhere reads as a
		// mixed selection.
		guiMultiStateCheckBox ckVisible = new guiMultiStateCheckBox(EvdatorData.VISIBILITY.name);
		panel.addConnection(new PropConnections.VisPropConnection(ckVisible));
		propgb.addRow(new Object[]{ckVisible,0});
	}

	private static GridBagHelper prepareNewPropRow(GridBagHelper gb, List<EditorPanel> panels, int rowsToAdd) {
		// A panel holds at most three rows; for example, a panel on row 2 asked for 2 more rows (2
		// + 2 > 3) is appended to panels and a new empty panel with the same row spacing is
		// returned.
		if (gb.getCurrentRow() + rowsToAdd > 3) {
			panels.add((EditorPanel)gb.getPanel());
			EditorPanel panel = new EditorPanel();
			gb = new GridBagHelper(panel);
			gb.rowSpace = 1;
		}
		return gb;
	}

	private static void finalizePropPnl(GridBagHelper gb, List<EditorPanel> panels) {
		// An untouched helper is on row 0, so its empty panel is dropped.
		if (gb.getCurrentRow() > 0) {
			panels.add((EditorPanel)gb.getPanel());
		}
	}

	private static boolean testMaterialProp(Set<TypedProp<?>> propTypes, Set<TypedProp<?>> propTypesUnion) {
		// Material is shown when all objects support it, or when all support color and at least
		// one supports material; && binds tighter than ||.
		return propTypes.contains(EvdatorData.MATERIAL) || testColorProp(propTypes) && propTypesUnion.contains(EvdatorData.MATERIAL);
	}

	private static void addMaterialProp(Set<TypedProp<?>> propTypes, Set<TypedProp<?>> propTypesUnion, GridBagHelper propgb) {
		if (testMaterialProp(propTypes, propTypesUnion)) {
			MaterialBtn btn = new MaterialBtn(true);
			((EditorPanel)propgb.getPanel()).addConnection((new PropConnections.MaterialConn(btn)));
			// The label text comes from the property itself through guiUtil.lblProp.
			propgb.addRow(new Object[]{guiUtil.lblProp(EvdatorData.MATERIAL),btn,1.0,0});
		}
	}

	/**
	 * Color needs EvdatorData.COLOR in the shared set; unlike material, a partial presence is not
	 * enough.
	 */
	private static boolean testColorProp(Set<TypedProp<?>> propTypes) {
		return propTypes.contains(EvdatorData.COLOR);
	}

	private static void addColorProp(Set<TypedProp<?>> propTypes, GridBagHelper propgb, MerlinSelectionModel sel) {
		if (testColorProp(propTypes)) {
			// The button starts out showing "<multiple>"; its connection fills in the actual
			// shared color.
			ColorButton cb = newColorButton();
			((EditorPanel)propgb.getPanel()).addConnection(new PropConnections.ColorConn(cb));

			JComponent lblComp;
			// Without imported geometry in the selection, the label becomes a check box that turns
			// an explicit color on or off through ColorDefProp; with imported geometry it is a
			// plain label and no such toggle is offered.
			if (sel.isDeepEmpty(ImportedGeom.class)) {
				guiMultiStateCheckBox colorCB = new guiMultiStateCheckBox(String.format(Intl.intl("%s:"), EvdatorData.COLOR.name));
				LinkStatus.link(colorCB, cb);
				((EditorPanel)propgb.getPanel()).addConnection((new PropConnections.BoolPropConnection(new ColorDefProp(), colorCB)));
				lblComp = colorCB;
			} else {
				lblComp = guiUtil.lblProp(EvdatorData.COLOR);
			}
			propgb.addRow(new Object[]{lblComp,cb,1.0,0});
		}
	}

	private static boolean testOpacityProp(Set<TypedProp<?>> propTypes) {
		return propTypes.contains(EvdatorData.OPACITY);
	}

	private static void addOpacityProp(Set<TypedProp<?>> propTypes, GridBagHelper propgb) {
		if (testOpacityProp(propTypes)) {
			// The field works in percent, while the stored opacity is a fraction converted by
			// OpacityUDProp.
			MerlinUDF opacityFld = new MerlinUDF(NonSI.PERCENT);
			((EditorPanel)propgb.getPanel()).addConnection(new OpacityConn(opacityFld));
			propgb.addRow(new Object[]{guiUtil.lblProp(EvdatorData.OPACITY),opacityFld,1.0});
		}
	}

	/**
	 * For {@link evdator.data.IOpacity}.
	 */
	private static class OpacityConn extends PropConnections.UDPropConnection {
		/**
		 * Blank input is allowed, input is limited to 0 through 100 percent with both ends
		 * included, and the field is five columns wide.
		 */
		public OpacityConn(guiUnitDoubleField fld) {
			super(new OpacityUDProp(), fld);
			fld.setEmptyAllowed(true);
			fld.setValueRange(UnitDoubleVR.between(0, 100, NonSI.PERCENT, true,true));
			fld.setColumns(5);
		}

		/**
		 * Adapts the stored IOpacity fraction to a percent UnitDouble and back, delegating storage
		 * to a DefProp on EvdatorData.OPACITY.
		 */
		private static class OpacityUDProp implements CompElementActions.IObjectProp<IMerlinObj,UnitDouble> {
			private final CompElementActions.IObjectProp<IMerlinObj,IOpacity> d_opacity = new CompElementActions.DefProp<>(EvdatorData.OPACITY);

			@Override
			public PropValue<UnitDouble> get(EvdatorData md, Collection<? extends IMerlinObj> objs) {
				// The fraction is rounded to a whole percent, e.g. 0.456 is shown as 46 percent,
				// so finer precision is not displayed.
				return d_opacity.get(md, objs).map((opac)->{
					double cval = opac.getValue();
					return new UnitDouble(Math.round(cval*100), NonSI.PERCENT);
				});
			}

			@Override
			public void set(EvdatorData md, Collection<? extends IMerlinObj> objs, UnitDouble newVal) {
				UnitDouble udval = (UnitDouble)newVal;
				// Percent is scaled back to a fraction, e.g. 46 percent is stored as an Opacity of
				// 0.46f.
				IOpacity opacityVal = new Opacity((float)(udval.getValue(NonSI.PERCENT)*0.01));
				d_opacity.set(md, objs, opacityVal);
			}
		}
	}

	/**
	 * Exposes whether a color is set as a Boolean: it reads true when the color value is non-null,
	 * and writing maps true to white and false to null.
	 */
	private static class ColorDefProp implements CompElementActions.IObjectProp<IMerlinObj,Boolean> {
		private final CompElementActions.DefProp<IMerlinObj,Color> d_wrappedProp;

		public ColorDefProp() {
			d_wrappedProp = new CompElementActions.DefProp<>(EvdatorData.COLOR);
		}
		@Override
		public void set(EvdatorData md, Collection<? extends IMerlinObj> objs, Boolean newVal) {
			Color newColor = getNewColor(newVal);
			d_wrappedProp.set(md, objs, newColor);
		}

		@Override
		public PropValue<Boolean> get(EvdatorData md, Collection<? extends IMerlinObj> objs) {
			PropValue<Color> val = d_wrappedProp.get(md, objs);
			// The Boolean follows the wrapped color value: a non-null color reads as true.
			return val.map((v)->v != null);
		}

		private Color getNewColor(Boolean newVal) {
			// Unchecking clears the color to null; checking sets white as the starting color,
			// which the color button can then change.
			if (!newVal) {
				return null;
			}
			return Color.WHITE;
		}
	}

	private static ColorButton newColorButton() {
		// The horizontal margin is cut to 3 pixels while the top and bottom margins are kept.
		ColorButton cb = new ColorButton(1);
		cb.setText(Intl.intl("<multiple>"));
		Insets margin = cb.getMargin();
		cb.setMargin(new Insets(margin.top, 3, margin.bottom, 3));
		return cb;
	}

	/** The floor section panel.
	 * This panel holds fields for the working Z, the level height and the Z min/max filters.
	 */
	private static class FloorSect extends EditorPanel {
		/** Compatibility with serializable interfaces. */
		private static final long serialVersionUID = 5269600870831455532L;

		//! Constructor
		public FloorSect () {
			MerlinUDF workingZFld = new MerlinUDF(0);
			MerlinUDF heightFld = new MerlinUDF(0);
			MerlinUDF zminFld = new MerlinUDF(0);
			// aliasValue ties Floor.CURR_FLOOR on the min field and Floor.NEXT_FLOOR on the max
			// field below to the CURR_LEVEL and NEXT_LEVEL labels.
			zminFld.aliasValue(Floor.CURR_FLOOR, Intl.intl("CURR_LEVEL"), "");
			MerlinUDF zmaxFld = new MerlinUDF(0);
			zmaxFld.aliasValue(Floor.NEXT_FLOOR, Intl.intl("NEXT_LEVEL"), "");

			// Each field is bound through a DefProp to one floor property of the selected floors.
			addConnection(new PropConnections.UDPropConnection(new CompElementActions.DefProp<>(Floor.WORKING_Z), workingZFld));
			addConnection(new PropConnections.UDPropConnection(new CompElementActions.DefProp<>(Floor.HEIGHT), heightFld));
			addConnection(new PropConnections.UDPropConnection(new CompElementActions.DefProp<>(Floor.ZMIN_FILTER), zminFld));
			addConnection(new PropConnections.UDPropConnection(new CompElementActions.DefProp<>(Floor.ZMAX_FILTER), zmaxFld));

			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 3;
			gb.addRow(new Object[] {Intl.intl("Working Z:"), workingZFld, 1.0, 0});
			gb.addRow(new Object[] {Intl.intl("Level Height:"), heightFld, 1.0, 0});
			gb.addRow(new Object[] {Intl.intl("Z Min Filter:"), zminFld, 1.0, 0});
			gb.addRow(new Object[] {Intl.intl("Z Max Filter:"), zmaxFld, 1.0, 0});
		}
	}

	/**
	 * Offers a header and a group picker that sets the working group used for new schematic
	 * components on the active floor; the picker is disabled while automatic level sorting is on.
	 */
	private static class NewCompGroupPnl extends EditorPanel {
		private static final long serialVersionUID = 5997508668479008215L;

		private final EvdatorData d_md;
		private final NodeComboBox<?> d_nodeCB;
		private final guiLabel d_nodeLbl;

		public NewCompGroupPnl(EvdatorData md) {
			d_md = md;
			SchematicNodeComboModel nodeModel = new SchematicNodeComboModel(md);
			d_nodeCB = new NodeComboBox(nodeModel);
			Dimension prefSize = d_nodeCB.getPreferredSize();
			// A preferred width under 300 is forced to 120 (e.g. 250 becomes 120), while wider
			// combos keep their size; the height is then aligned by adjustHeight.
			if (prefSize.width < 300) {
				prefSize.width = 120;
				d_nodeCB.setPreferredSize(prefSize);
			}
			SelectionRibbonEditorPanel.adjustHeight(d_nodeCB);

			d_nodeLbl = new guiLabel(Intl.intl("Group:"));

			guiLabel title = new guiLabel(Intl.intl("New Schematic Components"));
			title.setFont(title.getFont().deriveFont(Font.BOLD));

			GridBagHelper gb = new GridBagHelper(this,false);
			gb.rowSpace = 1;
			gb.addRow(new Object[]{title, 0});
			gb.addIdentRow(new Object[]{d_nodeLbl,d_nodeCB});
			gb.finalizeRows();
		}

		private void updateEnabledStatus() {
			// When AUTO_SELECT_FLOOR is on, the group is chosen automatically, so the label and
			// combo are disabled.
			boolean nodeEnabled = !d_md.floorOptions.get(FloorOptions.AUTO_SELECT_FLOOR);
			d_nodeLbl.setEnabled(nodeEnabled);
			d_nodeCB.setEnabled(nodeEnabled);
		}

		@Override
		public void bind(Collection<IMerlinObj> objs) {
			super.bind(objs);
			// Runs after super.bind so the enabled state matches the current options whenever the
			// panel is shown.
			updateEnabledStatus();
		}

		@Override
		public void update(Events events) {
			// Only FloorOptions changes matter here; super.update is not called, so other events
			// leave the panel unchanged.
			if (events.isAffected(FloorOptions.class)) {
				updateEnabledStatus();
			}
		}
	}

	/**
	 * Lists the active floor and its GeomComposite descendants, preceded by an "<Add New...>"
	 * entry and a separator; picking a node starts an undoable working-group change, and picking
	 * the first entry creates a new group.
	 */
	private static class SchematicNodeComboModel extends NodeComboModel<GeomComposite> {
		private static final long serialVersionUID = -5915100069213541260L;

		private final static String NEW_GROUP_ITEM = Intl.intl("<Add New...>");

		private final EvdatorData d_data;
		private final ListDataListener d_listener;

		public SchematicNodeComboModel(EvdatorData md) {
			super(md, GeomComposite.class, new RootFinder());
			d_data = md;
			// Each contentsChanged on the model runs an operation that, under the write lock, sets
			// the active floor's working group to the model's selected node between Undo.begin and
			// Undo.end.
			d_listener = new ListDataListener() {
				@Override
				public void contentsChanged(ListDataEvent e) {
					AMerlinOp op = new AMerlinOp() {
						public void run(EvdatorApp app, EvdatorData md) {
							try (EvdatorData.WriteLock lock = md.lockWrite()) {
								Undo.begin(Intl.intl("Change Working Group"));
								@SuppressWarnings("unchecked")
								NodeComboModel<GeomComposite> model = (NodeComboModel<GeomComposite>)e.getSource();
								SetWorkingGroup.setWorkingGroup(md, md.activeFloor(), model.getSelectedNode());
								Undo.end(md);
							}
						}
					};
					UIHook.run(UIHook.getComponent(e), "SelectionEditorPane.SchematicNodeComboModel.ListDataListener.contentsChanged", op, 20);
				}

				@Override
				public void intervalAdded(ListDataEvent e) {
				}

				@Override
				public void intervalRemoved(ListDataEvent e) {
				}
			};
			// Registering as an observer makes update run on data events, which keeps the selected
			// node in step with the active floor's working group.
			md.getEvents().addObserver(this);
		}

		private static class RootFinder implements NodeComboModel.RootFinder<GeomComposite> {
			@Override
			public Collection<? extends GeomComposite<?>> getRoots(EvdatorData md) {
				// The only root is the active floor; with includeRoot true and an always-true
				// filter, the floor itself and all its groups are listed.
				return Arrays.asList(md.activeFloor());
			}

			@Override
			public boolean includeRoot() {
				return true;
			}

			@Override
			public Predicate<? super GeomComposite> getFilter(EvdatorData md) {
				return Predicates.alwaysTrue();
			}
		}

		@Override
		protected Collection<?> getObjects() {
			Collection<?> superObjs = super.getObjects();
			// The capacity allows for the two extra entries placed before the model's own objects.
			ArrayList<Object> objs = new ArrayList<>(superObjs.size() + 2);
			objs.add(NEW_GROUP_ITEM);
			objs.add(new JSeparator(SwingConstants.HORIZONTAL));
			objs.addAll(superObjs);
			return objs;
		}

		@Override
		public void setSelectedItem(Object anObject) {
			// An identity check is enough because getObjects inserts this same string instance;
			// choosing it does not change the selection but adds a new group to the active floor.
			if (anObject == NEW_GROUP_ITEM) {
				AMerlinOp op = new AMerlinOp() {
					@Override
					public void run(EvdatorApp app, EvdatorData md) {
						Floor activeFloor = md.floors.getActive();
						NewGroup.addNewGroup(EvdatorApp.getApp(), md, Arrays.asList(activeFloor), activeFloor);
					}
				};
				UIHook.run(null, "SelectionEditorPanel.SchematicNodeComboModel.setSelectedItem", op, 20);
			} else {
				super.setSelectedItem(anObject);
			}
		}

		@Override
		public void update(Events events) {
			// The listener is detached while the model refreshes, so the selection changes made
			// here do not reach d_listener and do not start a "Change Working Group" operation; it
			// is re-attached at the end.
			removeListDataListener(d_listener);

			super.update(events);

			// The selection is resynced only when the active floor or some floor's working group
			// changed; other events keep the user's current choice.
			boolean update = false;
			for (EventChannel<? extends FloorComposite> channel : events.getAffectedChannels(FloorComposite.class)) {
				if (channel.hasChangedObjs(FloorComposite.ACTIVE_FLOOR)) {
					update = true;
					break;
				}
			}
			for (EventChannel<? extends Floor> channel : events.getAffectedChannels(Floor.class)) {
				if (channel.hasChangedObjs(Floor.WORKING_GROUP)) {
					update = true;
					break;
				}
			}
			if (update) {
				setSelectedNode(d_data.activeFloor().getWorkingGeomGroup());
			}

			addListDataListener(d_listener);
		}
	}

	private static class SceneGeomPnl extends EditorPanel {

		/**
		 * Compatibility with serializable interfaces
		 */
		private static final long serialVersionUID = 7501610581410197415L;

		public SceneGeomPnl() {
			// The object type comes from the imported file, so the field shows it without allowing
			// edits.
			guiTextField objType = new guiTextField();
			addConnection(new PropConnections.TextPropConnection(ImportedGeom.PROP_OBJECT_TYPE, objType));
			objType.setEnabled(false);

			// Each entry shows the type name with its description as the second pair value; a null
			// entry maps to an empty name.
			guiComboBox<ImportType> importTypes = guiUtil.newCombo((type)->{
				if (type == null) {
					return new Pair<String, String>("",null);
				}
				return new Pair<String,String>(type.name, type.desc);
			}, Stream.of(ImportType.values()).sorted((t1,t2)->{
				if (t1 == t2) {
					return 0;
				} else if (t1 == ImportType.IGNORED) {
					return -1;
				} else if (t2 == ImportType.IGNORED) {
					return 1;
				}
				return t1.name.compareToIgnoreCase(t2.name);
			}).collect(Collectors.toList()));
			// The combo is bound to PROP_IMPORTED_TYPE of the selected imported geometry.
			addConnection(new PropConnections.ComboPropConn(new CompElementActions.DefProp(ImportedGeom.PROP_IMPORTED_TYPE), importTypes));

			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 3;
			{
				guiLabel typelbl = new guiLabel(Intl.intl("Object Type:"));
				typelbl.setToolTipText(Intl.intl("The object type as specified in the imported file."));
				guiLabel itypelbl = new guiLabel(Intl.intl("Import Type:"));
				itypelbl.setToolTipText(
						"<html>" + Intl.intl("The object type used when generating model elements.<br>This is determined automatically if imported from an IFC file."));
				gb.addRow(new Object[] {typelbl, objType, 1.0, 0});
				gb.addRow(new Object[] {itypelbl, importTypes, 1.0, 0});
			}
		}
	}

	/**
	 * Edits the default level height in floor options; after storing it, if exactly one floor
	 * exists, it has no children and an application is running, the user is asked whether the base
	 * level should take the new height.
	 */
	private static class AutoFloorDistUDConn extends PropConnections.UDPropConnection {
		public AutoFloorDistUDConn(TypedProp<UnitDouble> prop, guiUnitDoubleField fld) {
			super(new FloorProp<>(prop, (md,objs,newVal)->{
				Collection<Floor> floors = md.floors.getMembers(Floor.class);
				if (floors.size() == 1) {
					Floor baseFloor = floors.iterator().next();
					Application app = Application.getApp();
					if (baseFloor.getChildren().size() == 0 && app != null) {
						String msg = Intl.intl("Would you like to apply the new Default Height to the base level?");
						String title = Intl.intl("Apply Default Height");
						int opts = JOptionPane.YES_NO_OPTION;
						// The dialog is modal, so the undo step begun by FloorProp.set stays open
						// until the user answers; only a Yes changes the base floor.
						int result = JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, title, opts);
						if (result == JOptionPane.YES_OPTION) {
							baseFloor.setHeight(newVal);
						}
					}
				}
			}), fld);
		}

		@Override
		protected boolean isDataEmpty() {
			// The value lives in floor options rather than in the selection, which is empty when
			// this panel is shown, so the data is never reported as empty.
			return false;
		}
	}

	private static class FloorSortPnl extends EditorPanel {

		/**
		 * Compatibility with serializable interfaces
		 */
		private static final long serialVersionUID = -1767295841240590359L;
		/**
		 * Auto-creation is only meaningful together with auto sorting, which link2 below
		 * expresses.
		 */
		private final guiMultiStateCheckBox d_autoCreateFloorsCB = new guiMultiStateCheckBox(Intl.intl("Automatically create levels"));
		private final guiUnitDoubleField d_autoFloorDistFld;
		private final guiMultiStateCheckBox d_autoSortCompsCB;

		public FloorSortPnl(EvdatorData md) {
			guiUtil.setLongTooltip(d_autoCreateFloorsCB, Intl.intl("Automatically create new levels when adding/modifying schematics\ncomponents if they are outside the <b>Level height</b> of the previous level."));

			guiLabel distLbl = new guiLabel(Intl.intl("Default Height:"));
			distLbl.setToolTipText(Intl.intl("The minimum distance between levels to automatically create a new level."));
			d_autoFloorDistFld = new MerlinUDF(0, DoubleVR.above(0, false));

			d_autoSortCompsCB = new guiMultiStateCheckBox(Intl.intl("Auto sort schematics components"));
			guiUtil.setLongTooltip(d_autoSortCompsCB, Intl.intl("Automatically sort new and modified schematics components (rooms, doors, etc.)\ninto appropriate levels."));

			// The field height is set two pixels below the check box height so the rows line up.
			d_autoFloorDistFld.setPreferredSize(new Dimension(d_autoFloorDistFld.getPreferredSize().width, d_autoCreateFloorsCB.getPreferredSize().height-2));

			// The first control of each call is linked to the controls after it: create-levels to
			// the height label and field, and auto-sort to create-levels and both height controls.
			LinkStatus.link2(d_autoCreateFloorsCB, distLbl, d_autoFloorDistFld);
			LinkStatus.link2(d_autoSortCompsCB, d_autoCreateFloorsCB, distLbl, d_autoFloorDistFld);
			addConnection(new FloorBoolConn(FloorOptions.AUTO_SELECT_FLOOR, d_autoSortCompsCB));
			addConnection(new AutoFloorDistUDConn(FloorOptions.MIN_AUTO_FLOOR_DIST, d_autoFloorDistFld));
			addConnection(new FloorBoolConn(FloorOptions.AUTO_CREATE_FLOOR, d_autoCreateFloorsCB));

			guiLabel title = new guiLabel(Intl.intl("Level Creation/Sorting"));
			title.setFont(title.getFont().deriveFont(Font.BOLD));

			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			gb.addRow(new Object[]{title, 2});
			gb.indent();
			gb.addRow(new Object[]{d_autoSortCompsCB, GridBagHelper.REMAINING});
			gb.addRow(new Object[]{d_autoCreateFloorsCB, GridBagHelper.REMAINING});
			gb.indent();
			gb.addRow(new Object[]{distLbl, d_autoFloorDistFld});
			gb.finalizeRows();
		}

		@Override
		public void update(Events events) {
			// Only FloorOptions events are forwarded to the connections; other events are ignored.
			if (!events.isAffected(FloorOptions.class)) {
				return;
			}
			super.update(events);
		}
	}

	/**
	 * Reads and writes a value in md.floorOptions rather than on the selected objects, which are
	 * ignored except for being passed to the extra action.
	 */
	private static class FloorProp<ValT> implements CompElementActions.IObjectProp<IMerlinObj,ValT> {
		private final TypedProp<ValT> d_floorProp;
		private final TriConsumer<EvdatorData,Collection<? extends IMerlinObj>,ValT> d_additionalAction;

		public FloorProp(TypedProp<ValT> floorProp) {
			this(floorProp, (md,objs,newVal)->{});
		}

		public FloorProp(TypedProp<ValT> floorProp, TriConsumer<EvdatorData,Collection<? extends IMerlinObj>,ValT> additionalAction) {
			d_floorProp = floorProp;
			d_additionalAction = additionalAction;
		}

		@Override
		public PropValue<ValT> get(EvdatorData md, Collection<? extends IMerlinObj> objs) {
			return md.floorOptions.getWithDetails(d_floorProp);
		}

		@Override
		public void set(EvdatorData md, Collection<? extends IMerlinObj> objs, ValT newVal) {
			Undo.begin(Intl.intl("Set Property"));
			// The restore entry is recorded before the change so undo brings back the old options;
			// the extra action runs inside the same undo step, so its changes are undone together
			// with the option.
			Undo.insertUndoEntry_restore(md, md.floorOptions);
			md.floorOptions.set(d_floorProp, newVal);
			d_additionalAction.accept(md, objs, newVal);
			Undo.end(md);
		}
	}

	/**
	 * Binds a check box to a Boolean floor option, with an optional extra action run after the
	 * option is set.
	 */
	private static class FloorBoolConn extends PropConnections.BoolPropConnection {
		public FloorBoolConn(TypedProp<Boolean> prop,guiMultiStateCheckBox cb) {
			this(prop, cb, (md,objs,value)->{});
		}

		public FloorBoolConn(TypedProp<Boolean> prop, guiMultiStateCheckBox cb, TriConsumer<EvdatorData,Collection<? extends IMerlinObj>,Boolean> additionalAction) {
			super(new FloorProp<>(prop, additionalAction), cb);
		}


		@Override
		protected boolean isDataEmpty() {
			// Floor options exist regardless of the selection, so the data is never treated as
			// empty.
			return false;
		}
	}

	private static class ActiveFloorPnl extends EditorPanel {

		/**
		 * Compatibility with serializable interfaces
		 */
		private static final long serialVersionUID = 0L;

		public ActiveFloorPnl(EvdatorData md) {
			guiMultiStateCheckBox showPrevLevel = new guiMultiStateCheckBox(Intl.intl("Show lower level"));
			showPrevLevel.setToolTipText(Intl.intl("Shows the level immediately below the active level. This also applies when making a level active."));
			// The action uses the md captured by the constructor rather than its own data
			// parameter, and applies the new choice to the active floor right away.
			TriConsumer<EvdatorData,Collection<? extends IMerlinObj>,Boolean> additionalAction = (vd,objs,showBelow)->{
				SetActiveFloor.setFloorBelowVisible(md, md.floors.getActive(), showBelow);
			};
			addConnection(new FloorBoolConn(FloorOptions.SHOW_LOWER_FLOOR, showPrevLevel, additionalAction));

			guiMultiStateCheckBox limitSelActive = new guiMultiStateCheckBox(Intl.intl("Limit selection to active floor"));
			limitSelActive.setToolTipText("<html>" + Intl.intl("If only the active level and the level below are visible, 2D/3D selection<br>is limited to objects on the active level."));
			addConnection(new FloorBoolConn(FloorOptions.LIMIT_SELECTION_TO_ACTIVE, limitSelActive));

			guiUtil.link(showPrevLevel, limitSelActive);

			guiLabel title = new guiLabel(Intl.intl("Active Level"));
			title.setFont(title.getFont().deriveFont(Font.BOLD));

			GridBagHelper gb = new GridBagHelper(this,false);
			gb.rowSpace = 1;
			gb.addRow(new Object[]{title, 0});
			gb.addIdentRow(new Object[]{showPrevLevel, 0});
			gb.addIdentRow(new Object[]{limitSelActive, 0});
			gb.finalizeRows();
		}

		@Override
		public void update(Events events) {
			if (!events.isAffected(FloorOptions.class)) {
				return;
			}
			super.update(events);
		}
	}

	/**
	 * The bounds section. This displays the bounds for the current selection.
	 */
	private static class BoundsSect extends EditorPanel {

		/**
		 * Compatibility with serializable interface.
		 */
		private static final long serialVersionUID = -6736958249381526284L;


		//! The text field that displays the X bounds
		private final guiTextField d_xBoundsFld;

		//!< The text field that displays the Y bounds
		private final guiTextField d_yBoundsFld;

		//!< The text field that displays the Z bounds
		private final guiTextField d_zBoundsFld;

		//!< Thread that handles updating the interface
		private volatile Thread d_lastUpdaterThread = null;

		/**
		 * Constructor
		 */
		public BoundsSect() {
			// The section has a fixed preferred size of 150 by 70 pixels.
			this.setPreferredSize(new Dimension(150,70));

			d_xBoundsFld = new guiTextField();
			d_yBoundsFld = new guiTextField();
			d_zBoundsFld = new guiTextField();

			d_xBoundsFld.setEditable(false);
			d_yBoundsFld.setEditable(false);
			d_zBoundsFld.setEditable(false);

			Dimension preferredSize = d_xBoundsFld.getPreferredSize();
			// The width is scaled by 1.3 and the same size is given to all three fields so they
			// line up.
			preferredSize.width *= 1.3;
			d_xBoundsFld.setPreferredSize(preferredSize);
			d_yBoundsFld.setPreferredSize(preferredSize);
			d_zBoundsFld.setPreferredSize(preferredSize);

			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 3;
			gb.addRow(new Object[] {Intl.intl("X Bounds:"), d_xBoundsFld, 1.0, 0});
			gb.addRow(new Object[] {Intl.intl("Y Bounds:"), d_yBoundsFld, 1.0, 0});
			gb.addRow(new Object[] {Intl.intl("Z Bounds:"), d_zBoundsFld, 1.0, 0});

			addConnection(new Updater());
		}

		/**
		 * Adds the three bound rows to another layout, using vertical spacing 3 and then restoring
		 * the previous spacing.
		 */
		public void addToLayout(GridBagHelper gb) {
			gb.pushSpacing(gb.colSpace, 3);
			gb.addRow(new Object[] {Intl.intl("X Bounds:"), d_xBoundsFld, 1.0, 0});
			gb.addRow(new Object[] {Intl.intl("Y Bounds:"), d_yBoundsFld, 1.0, 0});
			gb.addRow(new Object[] {Intl.intl("Z Bounds:"), d_zBoundsFld, 1.0, 0});
			gb.popSpacing();
		}

		/** Updates the min and max text from the combined bounds of the given objects
		 * @param objs    the objects whose bounds are shown
		 */
		private void updateMinMax(Set<IMerlinObj> objs) {
			// Only geometry sources add their bounds; other objects are skipped, and a null set
			// leaves the box as constructed.
			AABox bb = new AABox();
			if (objs != null) {
				for (IMerlinObj ice : objs) {
					if (ice instanceof IMerlinGeomSrc) {
						AABox box = ((IMerlinGeomSrc) ice).getBounds();
						bb.add(box);
					}
				}
			}

			Unit u = Geometry.LENGTH_UNIT;

			Point3d boundsMin = bb.getMin();
			Point3d boundsMax = bb.getMax();

			UnitSystem us = EvdatorApp.getApp().getUnitSystem();
			Unit length = us.getLength();
			BiFunction<Double,Double,String> formatBounds = (min,max)->{
				// A minimum greater than the maximum is shown as "<unknown>", and a span of at
				// least Double.MAX_VALUE, e.g. -MAX_VALUE to MAX_VALUE, as "<infinite>".
				if (min > max) {
					return Intl.intl("<unknown>");
				} else if (max-min>=Double.MAX_VALUE) {
					return Intl.intl("<infinite>");
				}
				// Both ends are converted from Geometry.LENGTH_UNIT to the user's length unit and
				// printed with two decimals, each followed by the unit.
				return String.format("%1.2f %s, %1.2f %s", UnitDouble.convert(min, u, length), length, UnitDouble.convert(max, u, length), length);
			};

			TriConsumer<guiTextField,Double,Double> updateFld = (fld,min,max)->{
				String boundsStr = formatBounds.apply(min, max);
				fld.setText(boundsStr);
				fld.setToolTipText(boundsStr);
				// Moving the caret to the start keeps the minimum visible when the text is wider
				// than the field.
				fld.setCaretPosition(0);
			};
			updateFld.accept(d_xBoundsFld, boundsMin.x, boundsMax.x);
			updateFld.accept(d_yBoundsFld, boundsMin.y, boundsMax.y);
			updateFld.accept(d_zBoundsFld, boundsMin.z, boundsMax.z);
		}

		//! Updates the bounds fields
		private class Updater implements PropConnections.IPropConnection {
			@Override
			public void bind(Collection<IMerlinObj> objs) {
				// The bound objects are not stored; PropUpdater reads the live selection instead.
				update((Events)null);
			}
			@Override
			public void commit() {}

			@Override
			public void release() {
				// Clearing the marker makes any worker that has not started its check return
				// without updating.
				d_lastUpdaterThread = null;
			}

			//! Update the bounds fields asynchronously
			@Override
			public void update(Events events) {
				// Each update starts a new thread and records it as the latest; a thread that
				// finds another one recorded returns without doing anything.
				d_lastUpdaterThread = new Thread(new PropUpdater());
				d_lastUpdaterThread.start();
			}
		}

		/** The actual AWT Event Thread runnable for updating the bounds fields */
		private class PropUpdater implements Runnable {
			public PropUpdater() {}

			public void run() {
				// The check runs once, before the work is posted; the bounds are then computed on
				// the event queue from the selection at that time.
				if (d_lastUpdaterThread != Thread.currentThread()) {
					return; // abort
				}

				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						MerlinSelectionModel sel = EvdatorApp.getApp().getData().selection;
						Set<IMerlinObj> objs = sel.getSelected(IMerlinObj.class);
						updateMinMax(objs);
					}
				});
			}
		}
	}

	//!< The 'Room Information' section, showing area, volume, and height
	private static class RoomInfoSect extends EditorPanel {

		/** Compatibility with serializable interface */
		private static final long serialVersionUID = -7471856652914712994L;

		/**
		 * Shared with the USE_MANUAL_VOLUME connection; toggling it decides which volume field is
		 * visible.
		 */
		private final guiMultiStateCheckBox d_useManualVolumeCB;
		private final guiUnitDoubleField d_fldVolume;
		private final guiUnitDoubleField d_fldManualVolume;
		private final guiUnitDoubleField d_fldArea;
		private final guiUnitDoubleField d_fldHeight;
		/**
		 * The latest worker thread; accumulateUD and PropUpdater compare against it to abandon
		 * superseded runs.
		 */
		private volatile Thread d_lastUpdaterThread = null;

		private final guiLabel d_labVolume;
		private final guiLabel d_labArea;
		private final guiLabel d_labHeight;

		//! Constructor
		public RoomInfoSect() {
			// The helper's connection provides both the binding and the check box, so the control
			// shown is the one the connection updates.
			PropConnections.BoolPropConnection useManualVolCon = SelectionRibbonHelper.boolConn(ISchematicRoom.USE_MANUAL_VOLUME);
			d_useManualVolumeCB = useManualVolCon.getControl();
			// Toggling the box reruns the updater at once, so the computed and manual volume
			// fields swap without waiting for a data event.
			d_useManualVolumeCB.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					update((Events)null);
				}
			});
			d_labVolume = guiUtil.lbl(Intl.intl("Volume:"), Intl.intl("The total volume of the selection."));
			d_fldVolume = new MerlinUDF(16);
			d_fldVolume.setEditable(false);
			PropConnections.UDPropConnection manualVolCon = SelectionRibbonHelper.udConn(ISchematicRoom.MANUAL_VOLUME, 16);
			d_fldManualVolume = (MerlinUDF)manualVolCon.getControl();
			// Hidden until PropUpdater has checked the manual-volume state.
			d_fldManualVolume.setVisible(false);
			d_labArea = guiUtil.lbl(Intl.intl("Area:"), Intl.intl("The total floor area of the selection."));
			d_fldArea = new MerlinUDF(2);
			d_fldArea.setEditable(false);
			d_labHeight = guiUtil.lbl(Intl.intl("Height:"), Intl.intl("The level height of the selection."));
			d_fldHeight = new MerlinUDF(0);
			d_fldHeight.setEditable(false);

			// Every value field gets the area field's width scaled by 1.15, so the columns align.
			Dimension preferredSize = d_fldArea.getPreferredSize();
			preferredSize.width *= 1.15;

			d_fldVolume.setPreferredSize(preferredSize);
			d_fldManualVolume.setPreferredSize(preferredSize);
			d_fldArea.setPreferredSize(preferredSize);
			d_fldHeight.setPreferredSize(preferredSize);

			Dimension autoVolPrefSize = d_useManualVolumeCB.getPreferredSize();
			// The check box takes the field height so the first row does not grow taller than the
			// others.
			autoVolPrefSize.height = preferredSize.height;
			d_useManualVolumeCB.setPreferredSize(autoVolPrefSize);

			guiPanel p = new guiPanel(new GridBagLayout());
			GridBagUtil.add(p, d_useManualVolumeCB, 0,0,1,1,0,6,0,0,0,0.0,0.0,17);
			GridBagUtil.add(p, d_labVolume, 1,0,1,1,0,3,0,0,0,0.0,0.0,17);
			GridBagUtil.add(p, d_fldVolume, 2,0,1,1,0,12,0,0,0,0.0,0.0,17);
			// Both volume fields share the same grid cell; PropUpdater keeps exactly one of them
			// visible.
			GridBagUtil.add(p, d_fldManualVolume, 2,0,1,1,0,12,0,0,0,0.0,0.0,17);
			GridBagUtil.add(p, d_labArea, 1,1,1,1,3,3,0,0,0,0.0,0.0,17);
			GridBagUtil.add(p, d_fldArea, 2,1,1,1,3,12,0,0,0,0.0,0.0,17);
			GridBagUtil.add(p, d_labHeight, 1,2,1,1,6,3,0,0,0,0.0,0.0,17);
			GridBagUtil.add(p, d_fldHeight, 2,2,1,1,6,12,0,0,0,0.0,0.0,17);

			setLayout(new BorderLayout());
			add(p,BorderLayout.CENTER);

			addConnection(new Updater());
			// Height is bound directly, while area and volume are summed by the Updater.
			addConnection(new PropConnections.UDPropConnection(new CompElementActions.DefProp<>(ISchematicRoom.HEIGHT), d_fldHeight));
			addConnection(useManualVolCon);
			addConnection(manualVolCon);
		}

		/**
		 * Adds only the area and volume rows to another layout, with vertical spacing 3 restored
		 * afterwards.
		 */
		public void addToLayout(GridBagHelper gb) {
			gb.pushSpacing(gb.colSpace, 3);
			gb.addRow(new Object[] {d_labArea, d_fldArea, 1.0, 0});
			gb.addRow(new Object[] {d_labVolume, d_fldVolume, 1.0, 0});
			gb.popSpacing();
		}

		/** Accumulates a UnitDouble value of a Schematic prop, initializing to 0. */
		private UnitDouble accumulateUD(TypedProp<UnitDouble> prop, Collection<IMerlinObj> objs, Unit defUnit) {
			// Sums the property over all leaves of the flattened composites, treating the first
			// usable value as the start, e.g. areas of 10 and 15 square metres give 25; if no leaf
			// has a uniform non-null value, the result is zero in defUnit.
			UnitDouble udSum = null;
			Collection<IMerlinObj> dColl = MerlinUtil.flattenComposites(objs);

			for (IMerlinObj leaf : dColl) {
				 // A superseded worker stops at once and returns zero; its result is discarded
				 // later by the same check in PropUpdater.
				 if (d_lastUpdaterThread != Thread.currentThread()) {
					 return new UnitDouble(0, defUnit);
				 }

				 PropValue<UnitDouble> property;
				 // For volume, a leaf with manual volume turned on contributes its manual value
				 // instead of the computed one.
				 if (prop == ISchematicRoom.VOLUME && leaf.get(ISchematicRoom.USE_MANUAL_VOLUME)) {
					 property = leaf.getWithDetails(ISchematicRoom.MANUAL_VOLUME);
				 } else {
					 property = leaf.getWithDetails(prop);
				 }
				 // Non-uniform or null values are skipped rather than counted as zero.
				 if (!property.isUniform() || property.get() == null) {
					 continue;
				 }

				 UnitDouble ud = property.get();
				 if (udSum == null) {
					 udSum = ud;
				 } else {
					 udSum = udSum.add(ud);
				 }
			}
			if (udSum == null) {
				udSum = new UnitDouble(0, defUnit);
			}
			return udSum;
		}

		private class PropUpdater implements Runnable {
			private final Collection<IMerlinObj> d_elements;

			public PropUpdater(Collection<IMerlinObj> elements) {
				d_elements = elements;
			}

			@Override
			public void run() {
				EvdatorData vd = EvdatorApp.getAppData();
				try (EvdatorData.ReadLock lock = vd.lockRead()) {
					// State 2 is treated as a mixed selection, in which case the computed volume
					// field is shown.
					boolean mixedSelection = d_useManualVolumeCB.getState() == 2;

					if (mixedSelection) {
						d_fldVolume.setVisible(true);
						d_fldManualVolume.setVisible(false);
					} else {
						boolean manual = d_useManualVolumeCB.isSelected();
						d_fldManualVolume.setVisible(manual);
						d_fldVolume.setVisible(!manual);
					}

					UnitSystem us = EvdatorApp.getApp().getUnitSystem();
					// Area and volume are summed on this worker thread while the read lock is
					// held, with the unit system supplying the zero units.
					final UnitDouble area = accumulateUD(ISchematicRoom.AREA, d_elements, us.getUnit(2));
					final UnitDouble volume = accumulateUD(ISchematicRoom.VOLUME, d_elements, us.getUnit(16));

					// A newer update has started, so these sums are stale and are not posted.
					if (d_lastUpdaterThread != Thread.currentThread()) {
						return;
					}

					// The results are written to the fields on the event queue.
					EventQueue.invokeLater(()->{
						d_fldArea.setValue(area);
						d_fldVolume.setValue(volume);
					});
				}
			}
		}

		private class Updater implements PropConnections.IPropConnection {
			/**
			 * The objects last bound; every update sums these.
			 */
			private Collection<IMerlinObj> d_objs;

			@Override
			public void bind(Collection<IMerlinObj> objs) {
				d_objs = objs;
				update((Events)null);
			}

			@Override
			public void commit() {
			}

			@Override
			public void release() {
				// After release, updates sum an empty list, and clearing the thread marker stops
				// any running worker.
				d_objs = Collections.emptyList();
				d_lastUpdaterThread = null;
			}

			@Override
			public void update(Events events) {
				// Each update captures the current objects and becomes the latest worker, which
				// makes older workers give up.
				d_lastUpdaterThread = new Thread(new PropUpdater(d_objs));
				d_lastUpdaterThread.start();
			}
		}
	}

	private static class GenerateModelSect extends EditorPanel {
		/** Compatibility with serializable interface */
		private static final long serialVersionUID = -4666497424727293639L;

		/**
		 * The global variant is built from GenerateModelFromBIM.UI_HOOK_GLOBAL for the empty
		 * selection; the other uses UI_HOOK_CONTEXT for the current selection.
		 */
		public GenerateModelSect(boolean global) {
			JButton btn;
			if (global) {
				btn = new JButton(GenerateModelFromBIM.UI_HOOK_GLOBAL);
			} else {
				btn = new JButton(GenerateModelFromBIM.UI_HOOK_CONTEXT);
			}

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[]{ btn, 1.0, 0 });
		}
	}
}
