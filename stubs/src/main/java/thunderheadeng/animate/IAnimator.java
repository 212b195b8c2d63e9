package thunderheadeng.animate;

/** Something animated over time. */
public interface IAnimator
{
    /** Shows the state at the session's time; true if it changed what is shown. */
    boolean update(IAnimSession session);
}
