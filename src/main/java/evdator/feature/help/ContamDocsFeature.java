package evdator.feature.help;

import evdator.Intl;
import evdator.actions.OpenExternalLinkAction;
import evdator.actions.UIHook;
import evdator.feature.Feature;
import evdator.feature.comps.IAppMenuItem;

public class ContamDocsFeature {
    /**
     * Shared by the menu item; created once, when the class is loaded.
     */
    public static final UIHook UI_HOOK_LINK = new UIHook(
            new OpenExternalLinkAction(OpenExternalLinkAction.Type.URL,
                    "https://www.nist.gov/services-resources/software/contam"),
            Intl.intl("&CONTAM Documentation,-,Open the documentation of the CONTAM simulator"));
    /**
     * With the links of the help menu (before group 10), after the user manual (0) whatever order
     * the features add their items in.
     */
    public static final IAppMenuItem menuItem = root -> root.getNode("help").add(1, UI_HOOK_LINK.getMenuItem());

    /**
     * The feature has only this menu item: no hotkey, toolbar button or context menu entry.
     */
    public static Feature create() {
        return new Feature(menuItem);
    }
}
