/*
 * Assembles the wind profile feature. It builds a composite data model whose root is titled Wind
 * Profiles, with entry points for the root, group and profile types, and a project data writer. It
 * also wires the context menu, default action, model menu, hotkeys, ribbon and paste handling to
 * the edit operation. create builds a new Feature on each call, but every Feature shares the
 * static hooks from EditWindProfileOp.
 */
package evdator.feature.windprofiles;

import java.util.Collections;

import javax.swing.Icon;

import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.actions.ShortcutInfo;
import evdator.actions.copypaste.DefaultPasteHandler;
import evdator.actions.copypaste.PasteHandler;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.Feature;
import evdator.feature.comps.BasicHotkey;
import evdator.feature.comps.DefaultCompositeDataModel;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IDefaultAction;
import evdator.feature.comps.ISelectionRibbon;
import evdator.gui.guiUtil;

//----------------------------------------------------------------------------------------------------------------------
/**
 * The Wind Profile feature manages the wind profiles of a model and the actions for editing them.
 */
public class WindProfileFeature
{
	//------------------------------------------------------------------------------------------------------------------
	static public final CompositeFeatureGuid<WindProfileRoot, WindProfile>
			GUID = new CompositeFeatureGuid<>("WindProfile.data", WindProfileRoot.class, WindProfile.class);

	//------------------------------------------------------------------------------------------------------------------
	private static final int s_treeRootIndex = 63;

	//------------------------------------------------------------------------------------------------------------------
	static final Icon s_icon_windProfile =
			guiUtil.loadIconSvg(WindProfileRoot.class.getResource("icons/wind-profile.svg"), 16);

	//------------------------------------------------------------------------------------------------------------------
	static public Feature create()
	{
		// The root node is made through the supplier rather than up front, together with the GUID
		// and s_treeRootIndex.
		DefaultCompositeDataModel<WindProfileRoot, WindProfile> dataModel = new DefaultCompositeDataModel<>(
						() -> new WindProfileRoot(Intl.intl("Wind Profiles")), GUID, s_treeRootIndex);

		dataModel.addEntryPoint(EntryPointHelper.rootEP(WindProfileRoot.class, s_icon_windProfile, Intl.intl("Wind Profile Root")));
		dataModel.addEntryPoint(EntryPointHelper.groupEP(GUID, WindProfileRoot.WindProfileNode.class, WindProfileRoot.WindProfileNode.PROP_TYPES, s_icon_windProfile, Intl.intl("Wind Profile Group")));
		dataModel.addEntryPoint(EntryPointHelper.objectEP(GUID, WindProfile.class, WindProfile.PROP_TYPES, s_icon_windProfile, Intl.intl("Wind Profile")));

		WindProfilePrjDataWriter dataWriter = new WindProfilePrjDataWriter();

		// Adds the context hook under the create node of the context menu.
		IContextMenuItem ctxItem = (root) -> root.getNode("create").add(EditWindProfileOp.UI_HOOK);

		IDefaultAction defAction = () -> Collections.singleton(EditWindProfileOp.UI_HOOK);

		// The model menu uses UI_MENUITEM, the variant with the icon, placed at position 30 of the
		// model node.
		IAppMenuItem menuItem = (root) -> root.getNode("model").add(30, EditWindProfileOp.UI_MENUITEM.getMenuItem());


		ISelectionRibbon ribbon =
				ISelectionRibbon.newDefaultSelectionRibbon(WindProfile.class, EditWindProfileOp.UI_HOOK);

		PasteHandler windProfilePasteHandler = new DefaultPasteHandler(WindProfileRoot.class);

		// The context hotkey targets UI_HOOK and the model hotkey targets UI_MENUITEM, with
		// different boolean flags. Selection changes go through EventHandlers.onSelectionChanged.
		return new Feature(dataModel, dataWriter, ctxItem, defAction, menuItem,
				new BasicHotkey<>("editWindProfile", ShortcutInfo.Category.CONTEXT, EditWindProfileOp.UI_HOOK,
						true),
				new BasicHotkey<>("editWindProfileMenu", ShortcutInfo.Category.MODEL,
						EditWindProfileOp.UI_MENUITEM, false),
				EventHandlers.onSelectionChanged(),
				windProfilePasteHandler, ribbon, new WindProfileOISHandler());
	}

}
