package thunderheadeng.animate;

/** The frames before and after a time and how far the time is between them (0 to 1). */
public class InterpInfo<F>
{
    private final F d_frame1, d_frame2;
    private final double d_t;

    public InterpInfo(F frame1, F frame2, double interpT)
    {
        d_frame1 = frame1;
        d_frame2 = frame2;
        d_t = interpT;
    }

    public F frame1()
    {
        return d_frame1;
    }

    public F frame2()
    {
        return d_frame2;
    }

    public double interpT()
    {
        return d_t;
    }
}
