package evdator.feature.help;

import evdator.Intl;
import evdator.actions.OpenExternalLinkAction;
import evdator.actions.UIHook;
import evdator.feature.Feature;
import evdator.feature.comps.IAppMenuItem;

public class ContamDocsFeature {
    public static final UIHook UI_HOOK_LINK = new UIHook(
            new OpenExternalLinkAction(OpenExternalLinkAction.Type.URL,
                    "https://www.nist.gov/services-resources/software/contam"),
            Intl.intl("&CONTAM Documentation,-,Open the documentation of the CONTAM simulator"));
    /**
     * Group 0 of the help menu, after the user manual.
     */
    public static final IAppMenuItem menuItem = root -> root.getNode("help").add(0, UI_HOOK_LINK.getMenuItem());

    public static Feature create() {
        return new Feature(menuItem);
    }
}
