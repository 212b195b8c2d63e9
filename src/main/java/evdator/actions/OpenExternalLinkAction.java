package evdator.actions;

import java.awt.Desktop;
import java.net.URI;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.gui.guiUtil;

/**
 * Opens a link outside the program. A plain stand-in for the host browser: the link is handed to
 * java.awt.Desktop where that is supported, else printed.
 */
public class OpenExternalLinkAction extends AMerlinOp
{
    public enum Type
    {
        URL
    }

    private final Type d_type;
    private final String d_link;

    public OpenExternalLinkAction(Type type, String link)
    {
        d_type = type;
        d_link = link;
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        // Only URL links are browsed. If Desktop or BROWSE is not supported, the link is printed
        // instead.
        if (d_type == Type.URL && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
        {
            try
            {
                Desktop.getDesktop().browse(new URI(d_link));
                return;
            }
            catch (Exception e)
            {
                // If the URI is bad or browsing fails, an error is shown and the link is not
                // printed.
                guiUtil.showError(app, Intl.intl("Error"), String.format(Intl.intl("Could not open %s"), d_link), e);
                return;
            }
        }
        System.out.println(String.format(Intl.intl("Open link: %s"), d_link));
    }
}
