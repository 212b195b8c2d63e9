package thunderheadeng.gui;

import javax.swing.UIManager;

import com.formdev.flatlaf.FlatLightLaf;

/** Look-and-feel themes on FlatLaf. */
public final class ThemeChooserMenu
{
    private ThemeChooserMenu() {}

    /** Sets the UI keys this framework adds to a FlatLaf theme, after the theme was set. */
    public static void updateUIKeys(String lafClassName)
    {
        if (lafClassName != null && lafClassName.startsWith("com.formdev.flatlaf."))
            UIManager.put("ScrollBar.showButtons", Boolean.TRUE);
    }

    /** Sets the theme by its look-and-feel class (the light FlatLaf theme when none or unknown). */
    static void applyTheme(String lafClassName)
    {
        String name = lafClassName != null && !lafClassName.isEmpty() ? lafClassName : FlatLightLaf.class.getName();
        try
        {
            UIManager.setLookAndFeel(name);
        }
        catch (Exception e)
        {
            name = FlatLightLaf.class.getName();
            FlatLightLaf.setup();
        }
        updateUIKeys(name);
    }
}
