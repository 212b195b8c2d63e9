package thunderheadeng.gui;

/** Something with a display name and a description (shown in combo boxes and lists). */
public interface ILabeled
{
    String getName();

    String getDescription();
}
