package thunderheadeng.gui;

/** A control or panel that can check its input; the forms walk their children through this. */
public interface Validatable
{
    boolean validateData(boolean showWarn, boolean allowModify);
}
