package evdator.gui;

import java.awt.EventQueue;
import java.util.concurrent.Semaphore;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import thunderheadeng.gui.Modifiable;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;
import thunderheadeng.util.ObservableProxy;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.CompElementActions;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.material.Material;
import evdator.mv.gui.PropConnections;

/**
 * Shows a material and chooses another in the material dialog; observers hear of each choice (a
 * button taken out of its window meanwhile applies the choice to the selection).
 */
public class MaterialBtn extends JButton implements IObservable, Modifiable
{
	private static final long serialVersionUID = 1L;

	private final boolean d_includeNull;
	private final ObservableProxy d_observable = new ObservableProxy(this);
	private Material d_material = null;
	private boolean d_multiple = false;
	private boolean d_modified = false;

	/**
	 * @param includeNull whether no material may be chosen
	 */
	public MaterialBtn(boolean includeNull)
	{
		d_includeNull = includeNull;
		setText(Intl.intl("(none)"));
		addActionListener(e -> choose());
	}

	/**
	 * Null when no material is chosen or the objects' materials vary.
	 */
	public IMaterial getMaterial()
	{
		return d_material;
	}

	public void setMaterial(Material material)
	{
		d_material = material;
		d_multiple = false;
		// Choosing a material ends the varies state.
		setText(material == null ? Intl.intl("(none)") : material.getName());
	}

	/** Shows that the objects have different materials. */
	public void setMultiple()
	{
		d_material = null;
		d_multiple = true;
		setText("<" + Intl.intl("varies") + ">");
	}

	@Override
	public boolean isModified()
	{
		return d_modified;
	}

	@Override
	public void setModified(boolean modified)
	{
		d_modified = modified;
	}

	@Override
	public void addObserver(IObserver observer, boolean weakRef)
	{
		d_observable.addObserver(observer, weakRef);
	}

	@Override
	public void deleteObserver(IObserver observer)
	{
		d_observable.deleteObserver(observer);
	}

	private void choose()
	{
		EvdatorApp app = EvdatorApp.getApp();
		if (app == null)
			return;
		// The dialog belongs to this button's frame, or to the main frame when the button is in no
		// JFrame.
		JFrame frame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, this);
		MaterialDlg dlg = new MaterialDlg(frame != null ? frame : app.getMainFrame(), app.getData().materials, d_material,
				d_includeNull);
		dlg.setVisible(true);
		Material choice = dlg.getChoice();
		// Nothing changes when the shown material is picked again (unless it varied), or when no
		// material is picked and none is not allowed.
		if ((choice == d_material && !d_multiple) || (choice == null && !d_includeNull))
			return;
		setMaterial(choice);
		// Marked modified only when the choice really changed what is shown.
		d_modified = true;
		// New... in the dialog adds a material, on which the ribbon releases this button's
		// connection and, on the event queue, puts a new button in its place: a button no longer
		// in its window then applies the choice to the selection itself.
		EventQueue.invokeLater(() -> {
			if (SwingUtilities.getWindowAncestor(this) != null)
				d_observable.setChanged(true);
			else
				PropConnections.runCommitOp(MaterialBtn.class, "choose", true, new Semaphore(1),
						(a, md) -> PropConnections.setPropRecursive(Intl.intl("Set Material"), new CompElementActions.DefProp<>(EvdatorData.MATERIAL),
								md.selection.<IMerlinObj>getSelected(IMerlinObj.class), new IMaterial[] { choice }));
		});
	}
}
