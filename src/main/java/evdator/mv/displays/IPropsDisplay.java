package evdator.mv.displays;

import evdator.util.MerlinProps;

/**
 * A display drawn from a props object, such as the preview of a builder.
 */
public interface IPropsDisplay<T extends MerlinProps> {
  void setProps(T props);

  IMerlinDisplay getDisplay();
}
