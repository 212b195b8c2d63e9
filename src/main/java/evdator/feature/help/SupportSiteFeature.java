/*
 * Adds a help menu item that opens the support site through an external-link action. The feature
 * is built from that single menu component.
 */
package evdator.feature.help;

import evdator.Intl;
import evdator.actions.OpenExternalLinkAction;
import evdator.actions.UIHook;
import evdator.feature.Feature;
import evdator.feature.comps.IAppMenuItem;

public class SupportSiteFeature {
    public static final UIHook UI_HOOK_LINK = new UIHook(
            new OpenExternalLinkAction(OpenExternalLinkAction.Type.URL, "https://support.vendor.example/"),
            Intl.intl("&Support Site,-,Open the support site"));
    /**
     * With the links of the help menu (before group 10), after the documentation links.
     */
    public static final IAppMenuItem menuItem = root -> root.getNode("help").add(2, UI_HOOK_LINK.getMenuItem());

    /**
     * Each call makes a new Feature, but every one of them shares the same static UIHook and menu
     * item.
     */
    public static Feature create() {
        return new Feature(menuItem);
    }
}
