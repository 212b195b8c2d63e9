/*
 * Assembles the flow-path feature: a data model for FlowPathRoot under GUID, entry points for the
 * root, groups and single paths, validation checks, and the writers, ribbons, scene item, tools,
 * paste handlers and actions bundled into one Feature. The path entry point draws its naming scope
 * from every path in the tree and picks its icon by whether the path is exterior. It has two error
 * getters, for edit-time and runtime checks, and both end with the shared check for a path with no
 * zones.
 */
package evdator.feature.flowpaths;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.ImageIcon;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;

import evdator.EntryPoint;
import evdator.EntryPointFactory;
import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.actions.copypaste.DefaultPasteHandler;
import evdator.actions.copypaste.PasteHandler;
import evdator.data.schematics.SimError;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.Feature;
import evdator.feature.comps.DefaultCompositeDataModel;
import evdator.feature.comps.FeatureUtil;
import evdator.feature.comps.ISelectionRibbon;
import evdator.gui.guiUtil;

public class FlowPathsFeature {
	public static final CompositeFeatureGuid<FlowPathRoot, FlowPath> GUID = new CompositeFeatureGuid<>(
			"flowpaths.data", FlowPathRoot.class, FlowPath.class);
	public static final int SEQ_IX = 47;
	/**
	 * Both icons load at 16 px. The ambient variant is tinted grey and is used for exterior paths.
	 */
	public static final ImageIcon ICON = guiUtil.loadIconSvg(FeatureUtil.getRequiredResource(FlowPath.class, "icons/route.svg"), 16);
	public static final ImageIcon ICON_AMBIENT = guiUtil.loadIconSvg(FeatureUtil.getRequiredResource(FlowPath.class, "icons/route-a.svg"),
			new Color(80, 80, 80), 16);
	
	/** Tolerance to check if two opposing walls are "parallel" (within 1 degree) */
	private static final double WALL_NORMAL_TOLERANCE = Util3D.toParallelTol(Math.toRadians(1));
	
	public static Feature create() {
		DefaultCompositeDataModel<FlowPathRoot, FlowPath> pathData = new DefaultCompositeDataModel<>(
				() -> new FlowPathRoot(),
				GUID, SEQ_IX);
		
		pathData.addEntryPoint(EntryPointHelper.rootEP(FlowPathRoot.class, ICON, Intl.intl("Flow Path Root")));
		pathData.addEntryPoint(EntryPointHelper.groupEP(GUID, FlowPathRoot.FlowPathNode.class, FlowPathRoot.FlowPathNode.PROP_TYPES, ICON, Intl.intl("Flow Path Group")));
		EntryPointHelper<FlowPath> flowpathEp = pathData.addEntryPoint(EntryPointHelper.objectEP(GUID, FlowPath.class, FlowPath.PROP_TYPES,
				ICON, Intl.intl("Flow Path")));
		// Names are checked against the flattened list of every FlowPath, not just those in one
		// group.
		flowpathEp.getNameGroup = EntryPointFactory.nameGroup( vd -> vd.getComponentData(GUID).flatten(FlowPath.class) );
		flowpathEp.getIcon = (data, fp, unused) -> fp.isExterior() ? ICON_AMBIENT : ICON;
		
		// A shared check reused by both error getters. A path with no zones is reported as
		// CRITICAL.
		EntryPoint.Getter<FlowPath, Collection<? extends SimError>> invalidErr = (vd, fp) -> {
			List<SimError> errors = new ArrayList<>();
			
			if(fp.isInvalid()) {
				String error = String.format(Intl.intl("%s is not connected to any zones."), fp.getName());
				String fix   = Intl.intl("Delete Flow Path or re-attach to a surface.");
				errors.add( new SimError(SimError.Level.CRITICAL, error, fix, fp) );
			}
			
			return errors;
		};
		
		flowpathEp.getErrors = (vd, fp) -> {
			List<SimError> errors = new ArrayList<>();

			// The wall check runs only when the multiplier isn't overwritten, both components are
			// set and differ, and both walls are set. For example, normals 5° apart fail the 1°
			// tolerance and give a MODERATE warning.
			if(!fp.<Boolean> get(FlowPath.OVERWRITE_MULTIPLIER) && fp.get(FlowPath.START_COMP) != null && fp.get(FlowPath.END_COMP) != null &&
					fp.get(FlowPath.START_COMP) != fp.get(FlowPath.END_COMP) && fp.get(FlowPath.START_WALL) != null && fp.get(FlowPath.END_WALL) != null)
			{
				// check wall normals
				Vector3d norm1 = fp.get(FlowPath.START_NORMAL);
				Vector3d norm2 = fp.get(FlowPath.END_NORMAL);
				
				if(!Util3D.testParallel(norm1, norm2, WALL_NORMAL_TOLERANCE)) {
					errors.add( new SimError(SimError.Level.MODERATE,
							"<html>" + Intl.intl("The flow path connects non-parallel walls. The calculated flow area might not match the desired value.<p>Manually enter the <b>Area</b> in the property panel."),
							"<html>" + Intl.intl("Specify a <b>Multiplier</b> for the flow path."), fp) );
				}
			}
			
			if(fp.getShouldWarnForConnectionTypeChange()) {
				String ZAtoZZ = String.format(Intl.intl("%s has changed from zone-ambient."), fp.getName());
				String ZZtoZA = String.format(Intl.intl("%s has changed from zone-zone to zone-ambient."), fp.getName());
				// The message follows the current state. An exterior path is reported as having
				// changed from zone-zone, and an interior one from zone-ambient.
				String error = fp.isExterior() ? ZZtoZA : ZAtoZZ;
				String fix   = Intl.intl("Delete and create a new flow path.");
				errors.add( new SimError(SimError.Level.MODERATE, error, fix, fp) );
			}
			
			errors.addAll(invalidErr.get(vd, fp));
			return errors;
		};
		
		flowpathEp.getRuntimeErrors = (vd, fp) -> {
			List<SimError> errors = new ArrayList<>();
			
			Collection<FlowPath> conflicts = fp.getTypeConflicts();
			if(conflicts.size() != 0) {
				// The error is attached to fp first and then to every conflicting path, so all the
				// objects involved are referenced.
				List<FlowPath> objs = new ArrayList<>(conflicts.size()+1);
				objs.add(fp);
				objs.addAll(conflicts);
				
				String error = String.format(Intl.intl("%s has possible conflicts with Flow Paths of the same type."), fp.getName());
				String fix = Intl.intl("Delete or move the conflicting Flow Paths.");
				
				errors.add(new SimError(SimError.Level.MODERATE, error, fix, objs));
			}
			
			errors.addAll(invalidErr.get(vd, fp));
			return errors;
		};

		FlowElementData elementData = new FlowElementData();
		FlowPathPrjWriter pathWriter = new FlowPathPrjWriter();
		FlowElementPrjWriter elementWriter = new FlowElementPrjWriter();
		
		EditFlowElementOp editFlowElemOp = new EditFlowElementOp();
		FindShaftOp shaftSearchOp = new FindShaftOp();
		
		ISelectionRibbon elemRibbon = ISelectionRibbon.newDefaultSelectionRibbon(FlowElement.class, editFlowElemOp.uiHook);
		ISelectionRibbon ribbonItem = new FlowPathRibbon();
		FlowPathSceneItem sceneItem = new FlowPathSceneItem();
		FlowPathLabel labelItem = new FlowPathLabel();
		NewFlowPath1Pt tool1Pt = new NewFlowPath1Pt();
		NewFlowPath2Pt tool2Pt = new NewFlowPath2Pt();
		
		PasteHandler pathsPasteHandler = new DefaultPasteHandler(FlowPathRoot.class);
		PasteHandler elementsPasteHandler = new DefaultPasteHandler(FlowElementRoot.class);
		
		ShowFlowPaths sfpComp = new ShowFlowPaths();
		
		// Every component built above is passed to the Feature, together with the menu items and
		// hotkeys from ShowFlowPaths.
		return new Feature(pathData, elementData, pathWriter, elementWriter, ribbonItem, elemRibbon, sceneItem, labelItem,
				tool1Pt, tool2Pt, pathsPasteHandler, elementsPasteHandler, editFlowElemOp,
				shaftSearchOp, new FindFlowpathForZoneAction(), new FindFlowpathForLevelAction(), new EditFlowElementsMgrOp(), new DebugOp(),
				new FlowElementOISHandler(), new FlowPathOISHandler(),
				sfpComp.appMenuItems, sfpComp.hkShowAmbient, sfpComp.hkShowInternal);
	}
}
