package thunderheadeng.gui;

import java.util.Observer;

/** Editor of one object: loaded with {@link #init}, written back with {@link #commit}. */
public interface IEditor<T> extends Validatable
{
    void init(T obj);

    T commit(T obj);

    guiPanel getEditorPanel();

    boolean isModified();

    void addObserver(Observer o);

    void removeObserver(Observer o);

    @Override
    default boolean validateData(boolean showWarn, boolean allowModify)
    {
        return getEditorPanel().validateData(showWarn, allowModify);
    }
}
