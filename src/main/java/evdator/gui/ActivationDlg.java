/*
 * Opens the shared licensing and activation dialog for this application, passing its title,
 * product name and version text, a coloured banner with the application icon, and the preference
 * keys that store the license folder and license server.
 */
package evdator.gui;

import java.awt.Color;

import javax.swing.JFrame;

import thunderheadeng.license3.TopBanner;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.EvdatorLM;

public class ActivationDlg extends thunderheadeng.license3.ActivationDlg {

    private static final long serialVersionUID = 128935243219437023L;

    public ActivationDlg(JFrame owner, EvdatorLM lm) {
        super(owner, lm, Intl.intl("Licensing and Activation"),  "Evdator", "Evdator 2025.1.0728",
              new TopBanner("Evdator 2025.1.0728", "", new Color(0.7f,0.4f,1f),
                            guiUtil.loadMerlinIcon("evdator_40x40.png")),
              EvdatorApp.getApp().getPrefs(), MerlinPrefs.KEY_LICENSEDIR_PROP, MerlinPrefs.KEY_LICENSEDSERVER_PROP);
    }

}
