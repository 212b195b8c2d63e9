/*
 * Assembles the simple AHS feature. It builds a composite data model keyed by GUID with a
 * SimpleAHSRoot root, and adds entry points for the root, group nodes and individual systems. A
 * stream handler, two project data writers, a context menu item, a default action, a selection
 * ribbon, a selection-change handler and a paste handler are bundled with it into one Feature by
 * create.
 */
package evdator.feature.ahssimple;

import java.util.Collections;

import javax.swing.ImageIcon;

import evdator.EntryPointFactory;
import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.actions.copypaste.DefaultPasteHandler;
import evdator.actions.copypaste.PasteHandler;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.Feature;
import evdator.feature.comps.DefaultCompositeDataModel;
import evdator.feature.comps.FeatureUtil;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IDefaultAction;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.comps.ISelectionRibbon;
import evdator.gui.guiUtil;
import evdator.io.IInputStreamFeatureHandler;

public class SimpleAHSFeature {

	/** The AHS Feature's globally unique identifier */
	public static final CompositeFeatureGuid<SimpleAHSRoot, SimpleAHS> GUID = new CompositeFeatureGuid<>("SimpleAHS.data",
			SimpleAHSRoot.class, SimpleAHS.class);
	
	/**
	 * Passed to the data model as its sequence index.
	 */
	public static final int SEQ_IX = 73;
	/** The AHS Feature's icon */
	public static final ImageIcon ICON = guiUtil.loadIconSvg(
			FeatureUtil.getRequiredResource(SimpleAHS.class, "icons/air-handling-system.svg"), 16);

	public static Feature create() {
		DefaultCompositeDataModel<SimpleAHSRoot, SimpleAHS> simpleahsData = new DefaultCompositeDataModel<>(
				SimpleAHSRoot::new, GUID, SEQ_IX);

		simpleahsData.addEntryPoint(
				EntryPointHelper.rootEP(SimpleAHSRoot.class, ICON, Intl.intl("Air Handling System Root")));

		simpleahsData.addEntryPoint(EntryPointHelper.groupEP(GUID,
				SimpleAHSRoot.SimpleAHSNode.class, SimpleAHSRoot.SimpleAHSNode.PROP_TYPES,
				ICON, Intl.intl("Air Handling System Group")));

		EntryPointHelper<SimpleAHS> simpleahsEp = simpleahsData.addEntryPoint(EntryPointHelper
				.objectEP(GUID, SimpleAHS.class, SimpleAHS.PROP_TYPES, ICON, Intl.intl("Air Handling System")));
		// Builds the name group from every SimpleAHS flattened out of the feature's root.
		simpleahsEp.getNameGroup = EntryPointFactory
				.nameGroup(vd -> vd.getComponentData(GUID).flatten(SimpleAHS.class));
		simpleahsEp.getDomainRequiredType = EntryPointFactory.always(SimpleAHS.class);

		IInputStreamFeatureHandler simpleahsOIS = new SimpleAHSOISHandler();
		IPrjDataWriter prjWriter1 = new SimpleAHSZonePrjDataWriter();
		IPrjDataWriter prjWriter2 = new SimpleAHSPathPrjDataWriter();
		// The context menu, default action and ribbon all use EditSimpleAHSOp.UI_HOOK, so each of
		// them opens the same manager dialog.
		IContextMenuItem ctxItem = (root) -> {root.getNode("create").add(EditSimpleAHSOp.UI_HOOK);};
		IDefaultAction defAction = () -> Collections.singleton(EditSimpleAHSOp.UI_HOOK);
		ISelectionRibbon ribbon = ISelectionRibbon.newDefaultSelectionRibbon(SimpleAHS.class, EditSimpleAHSOp.UI_HOOK);
		PasteHandler simpleAHSPasteHandler = new DefaultPasteHandler(SimpleAHSRoot.class);

		return new Feature(simpleahsData, simpleahsOIS, prjWriter1, prjWriter2, ctxItem, defAction,
				AHSEventHandler.onSelectionChanged(), simpleAHSPasteHandler, ribbon);
	}
}
