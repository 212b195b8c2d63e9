/*
 * Registers flow elements as a component of the application model. init stores a new
 * FlowElementRoot under GUID and reset clears it. loadFrom copies a source model's root into the
 * destination's root and points the selection at it. The root is listed in the navigation tree at
 * SEQ_IX. Entry points are registered for the root, element groups and single elements, and each
 * element's icon is tinted with its COLOR property.
 */
package evdator.feature.flowpaths;

import javax.swing.ImageIcon;

import thunderheadeng.util.GroupedSequence;

import evdator.EntryPointFactory;
import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.comps.IDataModel;
import evdator.gui.guiUtil;

class FlowElementData implements IDataModel {
	/**
	 * GUID used for the flow element component.
	 */
	public static final CompositeFeatureGuid<FlowElementRoot, FlowElement> GUID
			= new CompositeFeatureGuid<>("flowelements.data", FlowElementRoot.class, FlowElement.class);

	/**
	 * Order in which the flow elements should be sequenced in the navigation tree.
	 */
	public static int SEQ_IX = 43;
	
	/**
	 * Small flow element icon to be used for feature objects and adorners.
	 */
	public static final ImageIcon icon_contrast2_sm = guiUtil.loadIconSvg(FlowElement.class.getResource("icons/contrast-2.svg"), 16);
	/**
	 * Medium flow element icon to be used for feature objects and adorners.
	 */
	public static final ImageIcon icon_contrast2_md = guiUtil.loadIconSvg(FlowElement.class.getResource("icons/contrast-2.svg"), 32);

	@Override
	public void init(EvdatorData md) {
		md.setComponentData(GUID, new FlowElementRoot());
	}

	@Override
	public void reset(EvdatorData md) {
		md.<FlowElementRoot>getComponentData(GUID).reset();
	}

	private static FlowElementRoot getDataRoot(EvdatorData md) {
		return md.<FlowElementRoot>getComponentData(GUID);
	}

	@Override
	public void loadFrom(EvdatorData src, EvdatorData dest) {
		FlowElementRoot srcData = getDataRoot(src);
		FlowElementRoot destData = getDataRoot(dest);
		// The destination root is filled from the source rather than replaced, so dest keeps its
		// own root object.
		destData.restoreFrom(srcData);
		// The selection is switched from the source root to the destination root, which matches
		// the object now held by dest.
		dest.replaceInSel(srcData, destData);
	}

	@Override
	public void addTreeRoots(EvdatorData md, GroupedSequence roots) {
		roots.add(SEQ_IX, md.<FlowElementRoot>getComponentData(GUID));
	}

	@Override
	public void registerEntryPointData() {
		EntryPointHelper<FlowElementRoot> rootHelper = EntryPointHelper.rootEP(
				FlowElementRoot.class,
				icon_contrast2_sm,
				Intl.intl("Flow Element Root"));
		rootHelper.register();

		EntryPointHelper<FlowElementRoot.FlowElementNode> compHelper = EntryPointHelper.groupEP(
				GUID,
				FlowElementRoot.FlowElementNode.class,
				FlowElementRoot.FlowElementNode.PROP_TYPES,
				icon_contrast2_sm,
				Intl.intl("Flow Element Group"));
		compHelper.register();

		EntryPointHelper<FlowElement> nodeHelper = EntryPointHelper.objectEP(
				GUID,
				FlowElement.class,
				FlowElement.PROP_TYPES,
				(md, obj, unused) -> {
					// A null object gets the plain small icon; otherwise a 16-pixel icon tinted
					// with the element's COLOR is loaded on every call.
					if(obj == null) {
						return icon_contrast2_sm;
					} else {
						return guiUtil.loadIconSvg(FlowElement.class.getResource("icons/contrast-2.svg"), obj.get(FlowElement.COLOR), 16);
					}
				}, (md, obj) -> Intl.intl("Flow Element"));
		nodeHelper.getDomainRequiredType = EntryPointFactory.always(FlowElement.class);
		// Name groups are taken from every FlowElement under the root of the model passed in.
		nodeHelper.getNameGroup = EntryPointFactory.nameGroup(vd->getDataRoot(vd).flatten(FlowElement.class));
		nodeHelper.register();
	}
}
