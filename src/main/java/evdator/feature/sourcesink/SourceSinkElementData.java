/*
 * Plugs the source/sink element feature into the data model. init stores a new
 * SourceSinkElementRoot under GUID, and reset, loadFrom and addTreeRoots all act on that stored
 * root, so init must run first. registerEntryPointData registers root, group and element entry
 * points with icons, labels and a check for elements that have no species.
 */
package evdator.feature.sourcesink;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import thunderheadeng.util.GroupedSequence;

import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.schematics.SimError;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.comps.FeatureUtil;
import evdator.feature.comps.IDataModel;
import evdator.gui.guiUtil;

public class SourceSinkElementData implements IDataModel {
	
	/**
	 * Binds the root container type to the element type under one feature key.
	 */
	public static final CompositeFeatureGuid<SourceSinkElementRoot, SourceSinkElement> GUID =
			new CompositeFeatureGuid<>("SourceSinkElement.data", SourceSinkElementRoot.class, SourceSinkElement.class);
	
	/**
	 * Position of this feature's root among the tree roots in addTreeRoots.
	 */
	public static final int SEQ_IX = 53;
	
	public static final ImageIcon ICON = guiUtil
			.loadIconSvg(FeatureUtil
					.getRequiredResource(SourceSinkElement.class, "icons/source-sink-element.svg"),
					16);
	
	@Override
	public void init(EvdatorData md) {
		md.setComponentData(GUID, new SourceSinkElementRoot());
	}
	
	@Override
	public void reset(EvdatorData md) {
		md.getComponentData(GUID).reset();
	}

	private static SourceSinkElementRoot getDataRoot(EvdatorData md) {
		return md.getComponentData(GUID);
	}
	
	@Override
	public void loadFrom(EvdatorData src, EvdatorData dest) {
		SourceSinkElementRoot srcData = getDataRoot(src);
		SourceSinkElementRoot destData = getDataRoot(dest);
		
		// Contents are restored before replaceInSel so that selections pointing at the source root
		// are moved onto a destination root that already holds the copied data.
		destData.restoreFrom(srcData);
		dest.replaceInSel(srcData, destData);
	}

	@Override
	public void addTreeRoots(EvdatorData md, GroupedSequence roots) {
		roots.add(SEQ_IX, md.getComponentData(GUID));
	}
	
	@Override
	public void registerEntryPointData() {
		EntryPointHelper<SourceSinkElementRoot> rootHelper =
				EntryPointHelper.rootEP(
				SourceSinkElementRoot.class,
				ICON,
				Intl.intl("Source Sink Element Root"));
		rootHelper.register();
		
		EntryPointHelper<SourceSinkElementRoot.SourceSinkElementNode> compHelper =
				EntryPointHelper.groupEP(
				GUID,
				SourceSinkElementRoot.SourceSinkElementNode.class,
				SourceSinkElementRoot.SourceSinkElementNode.PROP_TYPES,
				ICON,
				Intl.intl("Source Sink Element Group"));
		compHelper.register();
		
		EntryPointHelper<SourceSinkElement> nodeHelper =
				EntryPointHelper
				.objectEP(
						GUID,
						SourceSinkElement.class,
						SourceSinkElement.PROP_TYPES,
						(md, obj, unused) -> obj == null ? ICON : guiUtil
								.loadIconSvg(
										SourceSinkElement.class.getResource("icons/source-sink-element.svg"),
										obj.get(SourceSinkElement.COLOR), 16),
						(md, obj) -> Intl.intl("Source Sink Element")
						);
		// Reports one CRITICAL error naming the element when SPECIES is null; otherwise the list
		// is empty.
		nodeHelper.getErrors = (vd, obj) -> {
			List<SimError> errors = new ArrayList<>();
			if (obj.get(SourceSinkElement.SPECIES) == null) {
				errors.add(new SimError(
						SimError.Level.CRITICAL,
						String.format(Intl.intl("%s does not have a Species."), obj.getName()),
						Intl.intl("Delete Source/Sink Element or set its Species."),
						obj));
			}
			return errors;
		};
		nodeHelper.register();
	}

}
