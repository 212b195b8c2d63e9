package evdator.gui;

import java.awt.Component;

/**
 * What a control of an {@link APropEditPanel} does to the props when it is used.
 */
public interface IPropEditCommand {
	/**
	 * @param c the control that was used
	 * @param hardValidate whether invalid entries are reported to the user
	 */
	void updateProp(Component c, boolean hardValidate);
}
