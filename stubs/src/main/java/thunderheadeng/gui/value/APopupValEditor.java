package thunderheadeng.gui.value;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;

/** Value editor that shows its value compactly and edits it in a dialog. */
public abstract class APopupValEditor<T> extends AValEditor<T>
{
    private static final long serialVersionUID = 1L;

    protected APopupValEditor(Class<?> type)
    {
        super(type);
    }

    /** Labels the buttons of the editing dialog; this editor keeps the dialog's own labels. */
    protected void applyButtonLabels(guiDialog dlg)
    {
    }

    /** Short text of a distributed value. */
    public static final class guiCurveUtil
    {
        private guiCurveUtil() {}

        public static String format(Object curve)
        {
            if (curve instanceof ConstantCurve<?> c)
                return String.format("Constant: %s", fmt(c.getMax()));
            if (curve instanceof UniformCurve<?> c)
                return String.format("Uniform: %s to %s", fmt(c.getMin()), fmt(c.getMax()));
            if (curve instanceof StdNormCurve<?> c)
                return String.format("Normal: mean %s, std. dev. %s (%s to %s)", fmt(c.getAvg()), fmt(c.getStdDev()),
                        fmt(c.getMin()), fmt(c.getMax()));
            if (curve instanceof LogNormCurve<?> c)
                return String.format("Log-normal: mean %s, std. dev. %s (%s to %s)", fmt(c.getAvg()), fmt(c.getStdDev()),
                        fmt(c.getMin()), fmt(c.getMax()));
            if (curve instanceof IUrn<?> u)
                return String.format("Discrete: %d values", u.getWeights().size());
            return String.valueOf(curve);
        }

        private static String fmt(Object v)
        {
            return v instanceof UnitDouble ud ? ud.toString() : String.valueOf(v);
        }
    }
}
