/*
 * Packages a link to the online user manual as the first item of the "help" menu node, wrapped in
 * a Feature.
 */
package evdator.feature.help;

import java.awt.event.KeyEvent;

import evdator.Intl;
import evdator.actions.OpenExternalLinkAction;
import evdator.actions.UIHook;
import evdator.feature.Feature;
import evdator.feature.comps.IAppMenuItem;

public class UserManualFeature {
    /**
     * Keeps the first six characters of the version text and turns dots into dashes. For example,
     * "2025.1.0728" becomes "2025.1" and then "2025-1", which is placed in the URL path.
     */
    private static final String urlVerSlug = "2025.1.0728".substring(0, 6).replace('.', '-');
    public static final UIHook UI_HOOK_LINK = new UIHook(
            new OpenExternalLinkAction(OpenExternalLinkAction.Type.URL,
                    String.format("https://docs.product.example/%s/user-manual/", urlVerSlug)),
            Intl.intl("Evdator User &Manual"), null, KeyEvent.VK_T);
    public static final IAppMenuItem menuItem = root -> root.getNode("help").add(0, UI_HOOK_LINK.getMenuItem());

    public static Feature create() {
        return new Feature(menuItem);
    }
}
