package thunderheadeng.gui.wizard;

import java.awt.Dimension;

import thunderheadeng.gui.guiPanel;

/** A page of a {@link WizardDlg}: filled from the data, written back to it, and followed by {@link #getNext()}. */
public abstract class AWizardCard<T> extends guiPanel
{
    private static final long serialVersionUID = 1L;

    /** Actions of the wizard buttons, for {@link #isActionEnabled}. */
    public static final int CANCEL = 0, NEXT = 1, BACK = 2, FINISH = 4;

    private final String d_title;

    protected AWizardCard(String title)
    {
        d_title = title;
    }

    public String getTitle()
    {
        return d_title;
    }

    public abstract void initFrom(T data);

    public abstract void saveTo(T data);

    public abstract boolean isActionEnabled(T data, int action);

    /** The page after this one, or null when this is the last. */
    public AWizardCard<?> getNext()
    {
        return null;
    }

    /** Called when the wizard is cancelled on or after this page. */
    public void cancel()
    {
    }

    /** The size the wizard needs for this page. */
    public Dimension getMaxCardSize()
    {
        return getPreferredSize();
    }

    /** The larger of this page's size and the sizes of the pages after it. */
    protected Dimension getMaxSizeThisOrNext()
    {
        Dimension d = new Dimension(getPreferredSize());
        AWizardCard<?> next = getNext();
        if (next != null)
        {
            Dimension n = next.getMaxCardSize();
            d.width = Math.max(d.width, n.width);
            d.height = Math.max(d.height, n.height);
        }
        return d;
    }
}
