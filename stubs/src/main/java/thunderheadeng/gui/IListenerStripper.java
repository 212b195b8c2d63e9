package thunderheadeng.gui;

/** Listeners taken off a component; {@link #restore()} puts them back. */
public interface IListenerStripper
{
    void restore();
}
