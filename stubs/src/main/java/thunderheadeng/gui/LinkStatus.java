package thunderheadeng.gui;

import java.awt.Component;

import javax.swing.AbstractButton;

/**
 * Keeps the enabled state of controls in step with a check box or radio button: they are enabled
 * while it is selected (or, inverted, while it is not) and enabled itself.
 */
public final class LinkStatus
{
    private LinkStatus() {}

    public static void link(AbstractButton ctrl, Component... comps)
    {
        link(ctrl, false, comps);
    }

    public static void link(AbstractButton ctrl, boolean invert, Component... comps)
    {
        bind(ctrl, comps, () -> ctrl.isSelected() != invert);
    }

    /** Like {@link #link}, but a multi-state box in its mixed state also enables the controls. */
    public static void link2(AbstractButton ctrl, Component... comps)
    {
        bind(ctrl, comps, () -> ctrl.isSelected()
                || (ctrl instanceof guiMultiStateCheckBox ms && ms.getState() == guiMultiStateCheckBox.MIXED));
    }

    private static void bind(AbstractButton ctrl, Component[] comps, java.util.function.BooleanSupplier on)
    {
        Runnable update = () -> {
            boolean enabled = ctrl.isEnabled() && on.getAsBoolean();
            for (Component c : comps)
                c.setEnabled(enabled);
        };
        ctrl.addItemListener(e -> update.run());
        ctrl.addPropertyChangeListener("enabled", e -> update.run());
        update.run();
    }
}
