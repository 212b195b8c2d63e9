package evdator.gui;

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
import evdator.data.material.Material;

/**
 * Shows a material and chooses another in the material dialog; observers hear of each choice.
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

	public IMaterial getMaterial()
	{
		return d_material;
	}

	public void setMaterial(Material material)
	{
		d_material = material;
		d_multiple = false;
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
		JFrame frame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, this);
		MaterialDlg dlg = new MaterialDlg(frame != null ? frame : app.getMainFrame(), app.getData().materials, d_material,
				d_includeNull);
		dlg.setVisible(true);
		Material choice = dlg.getChoice();
		if ((choice == d_material && !d_multiple) || (choice == null && !d_includeNull))
			return;
		setMaterial(choice);
		d_modified = true;
		d_observable.setChanged(true);
	}
}
