package evdator.io;

/**
 * The kinds of files written beside a model, each with the tail added to the model's base name.
 */
public final class FileUtil
{
    private FileUtil()
    {
    }

    public enum Types
    {
        /**
         * The tail is added to the base name as it stands: a base of "model" gives
         * "model_views.json", "model.geom" and "model.prj".
         */
        VIEWS("_views.json"),
        GEOM(".geom"),
        CONTAM_PRJ(".prj");

        public final String tail;

        Types(String tail)
        {
            this.tail = tail;
        }
    }
}
