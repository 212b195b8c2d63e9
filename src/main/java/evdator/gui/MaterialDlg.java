/*
 * Provides the material editing dialog, where the user creates blank materials, imports materials
 * from image files, deletes the selected material or unused local materials, and commits edits to
 * a material. Each action wraps its work in an AMerlinOp and passes it to UIHook.run, which
 * supplies the application and its data. Operations that change data take the data's write lock
 * and insert an undo entry before modifying anything. The create and import actions do not throw;
 * they collect exceptions into a list inside the op and check that list after UIHook.run returns.
 * The commit path instead reports its error on the event thread.
 */
package evdator.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import thunderheadeng.dependencies.DepSnapshot;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.scene3d.gui.materialdlg.AMaterialDialog;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.Delete;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.material.Material;
import evdator.data.material.MaterialDB;
import evdator.unitsystem.UnitSystem;
import evdator.util.Dependencies;

public class MaterialDlg extends AMaterialDialog<Material, MaterialDB> {
	private static final long serialVersionUID = 1L;

	/**
	 * Hands the base dialog the event source of the application's current data, the Material
	 * class, the database, the initial selection and the includeNull flag.
	 */
	public MaterialDlg(JFrame parent, MaterialDB texDB, Material init, boolean includeNull) {
		super(parent, Intl.intl("Materials"), EvdatorApp.getApp().getData().getEvents(), Material.class,
			  texDB, init, includeNull);
	}

	public void actionNew(ActionEvent evt) {
		// A false result from preSave aborts before the name prompt is shown.
		if (!this.preSave()) return;
		final List<Exception> exceptions = new ArrayList<>();

		AMerlinOp op = new AMerlinOp() {
			@Override
			public void run(EvdatorApp app, EvdatorData md) {
				String name = JOptionPane.showInputDialog(MaterialDlg.this, Intl.intl("Enter material name:"));
				// The dialog returns null when cancelled, so the op ends before any lock is taken
				// or undo entry is made.
				if (name == null) return;
				try (EvdatorData.WriteLock lock = md.lockWrite()) {
					// Records an undo entry under the write lock before the database is touched.
					Undo.insertEntry_breakChain(md);

					// An empty name is accepted and replaced by the localized "untitled" rather
					// than rejected.
					if (name.equals("")) name = Intl.intl("untitled");

					// Passing null gives attributes without a texture, unlike import, which passes
					// a diffuse texture built from the chosen image.
					MatAttrs matAttrs = newAttrs(null);
					Material newMat  = new Material(name, matAttrs);
					MaterialDlg.this.d_texDB.add(newMat);
					MaterialDlg.this.d_texDB.importToDB(newMat);

					MaterialDlg.this.setChoice(newMat);
				} catch (Exception ioe) {
					exceptions.add(ioe);
				}
			}
		};
		UIHook.run(UIHook.getComponent(evt), Intl.intl("Create New Materials"), op, 0);

		// Only the first collected exception is shown.
		if (!exceptions.isEmpty())
			showException(exceptions.get(0), Intl.intl("Error creating material."));
	}
	
	public void actionImport(ActionEvent evt) {
		if (!this.preSave()) return;
		
        // Multi-file chooser opened in the preferred open directory and restricted to the
        // database's own file filters.
        final guiJFXFileChooser chooser = new guiJFXFileChooser(null, MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
        		null, true, true, false, this.d_texDB.getFileFilters());
        final List<File> texfiles = chooser.showOpenMultipleDialog();
		
		// A null or empty result means the user chose nothing, so no op is run.
		if (texfiles == null || texfiles.isEmpty()) return;
		final List<Material> newMaterials = new ArrayList<>(texfiles.size());
		final List<Exception> exceptions = new ArrayList<>();

		AMerlinOp op = new AMerlinOp() {
			@Override
			public void run(EvdatorApp app, EvdatorData md) {
				File newDefaultDir = null;
				// All files are imported under one lock and one undo entry; an exception on any
				// file ends the loop, and materials already added stay in the database.
				try (EvdatorData.WriteLock lock = md.lockWrite()) {
					Undo.insertEntry_breakChain(md);
					boolean selected = false;
					for (File texFile : texfiles) {
						IImage img  = ImageManager.getImage(texFile.getAbsolutePath(), 3, 0);
						// The material is named after element 0 of splitFilename applied to the
						// file's name.
						String name = FilenameManager.splitFilename(texFile.getName())[0];
						Texture diffTex = Texture.repeated(img, "uvset");

						final IMatAttrs matAttrs = newAttrs(diffTex);
						Material newMat = new Material(name, matAttrs);
						MaterialDlg.this.d_texDB.add(newMat);
						MaterialDlg.this.d_texDB.importToDB(newMat);
						newMaterials.add(newMat);

						// Only the first imported material becomes the dialog's choice, and its
						// file becomes the new default for the image button.
						if (!selected) {
							MaterialDlg.this.setChoice(newMat);

							selected = true;
							newDefaultDir = texFile;
						}
					}
				} catch (Exception ioe) {
					exceptions.add(ioe);
				}
				// Runs after the try block has closed the lock and is skipped when no material was
				// added; the setter is deferred to md.uiLater.
				if (newDefaultDir != null) {
					File dir = newDefaultDir; 
					md.uiLater(() -> MaterialDlg.this.getImageBtnListener().setDefaultFile(dir));
				}
			}
		};
		UIHook.run(UIHook.getComponent(evt), Intl.intl("Import Materials"), op, 0);

		if (!exceptions.isEmpty())
			showException(exceptions.get(0), Intl.intl("Error importing material."));
	}
	
	public void actionRemoveUnused(ActionEvent evt) {
		AMerlinOp op = new AMerlinOp() {
			@Override
			public void run(EvdatorApp app, EvdatorData md) {
				List<Material> unused = new ArrayList<>();
				//Only local unused materials will be deleted

				Set<Material> inuse = md.getMaterialsInUse();
				// Keeps a material only if it is not in the in-use set and md.materials reports it
				// as local.
				Predicate<Material> filter = Filters.<Material>reject(inuse).and(mat ->
					md.materials.isLocal(mat)
				);
				unused = new ArrayList<>(md.materials.flatten(Material.class, filter));

				// An empty result shows this warning and deletes nothing, whether no material is
				// unused at all or every unused material is global.
				if (unused.isEmpty()) {
					JOptionPane.showMessageDialog(MaterialDlg.this,
							Intl.intl("All unused materials are stored in the global database and will not be deleted."),
							Intl.intl("Delete Warning"), JOptionPane.WARNING_MESSAGE);
					return;
				}
				Delete.uiDelete(app, md, unused, true);
			}
		};
		UIHook.run(UIHook.getComponent(evt), "MaterialDlg.RemoveUnusedAction.actionPerformed", op, 0);
	}
	
	public void actionRemove(ActionEvent evt) {
		// With no current choice there is nothing to delete, so no op is run.
		if (this.d_choice == null) return;

		AMerlinOp op = new AMerlinOp() {
			@Override
			public void run(EvdatorApp app, EvdatorData md) {
				// d_choice is read when the op runs, not when the action fires.
				final Material toRemove = MaterialDlg.this.d_choice;
				Delete.uiDelete(app, md, Arrays.asList(toRemove), true);
			}
		};
		UIHook.run(UIHook.getComponent(evt), "MaterialDlg.RemoveAction.actionPerformed", op, 0);
	}
	
	/**
	 * Under one lock and undo entry, applies the new size, merges the preview attributes into the
	 * entry's current ones using the ALL mask, notifies every object that references the entry,
	 * then writes the entry back through md.materials.updateFile.
	 */
	@Override
	protected void commitMaterial(final Material entry, final UnitDouble width, 
									final UnitDouble height, final IMatAttrs previewAttrs, final Component source) {
		AMerlinOp op = new AMerlinOp() {
			@Override
			public void run(EvdatorApp app, EvdatorData md) {
				try (EvdatorData.WriteLock lock = md.lockWrite()) {
					Undo.insertEntry_breakChain(md);
					
					try {
						entry.setSize(width, height);
	
						// The cast requires the entry's attributes to be MatAttrs; a
						// ClassCastException here falls into the catch below.
						MatAttrs attrs = (MatAttrs) entry.getAttributes();
						attrs = attrs.mergeWith(previewAttrs, IMatAttrs.ALL);
						entry.setAttributes(attrs);
	
						// The identity-based set collapses repeated references, so each
						// referencing object receives changedEvt once.
						Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();
						// The predicate matches only this exact entry by identity, and the
						// consumer keeps the referring object r of each reference found.
						Dependencies.getObjReferences(md, (IMerlinObj o) -> o == entry,
								(DepSnapshot.RefConsumer) (r, l, e) -> referencing.add((IMerlinObj) r));
	
						for (IMerlinObj ref : referencing)
							ref.changedEvt();
	
						md.materials.updateFile(entry);
					} catch (final Exception exp) {
						// The error dialog is posted to the event thread against the component
						// that started the commit; the exception is not rethrown.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								guiUtil.showError(source, Intl.intl("Error"),
										Intl.intl("Error saving material to file."), exp);
							}
						});
					}
				}
			}
		};
		UIHook.run(this, Intl.intl("Edit Material"), op, 0);
	}	

	@Override
	protected ImageBtnListener getImageBtnListener() {
		// Returns the shared INSTANCE, so the default file set after an import is seen by every
		// user of that instance.
		return ImageBtnListener.INSTANCE;
	}

	protected IUnitSrc getLengthUnit() { 
		return UnitSystem.getType(0, false); 
	}
	
	protected IUnitSrc getPercentageUnit() { 
		return UnitSystem.getType(9, false); 
	}

	protected IUnitSrc getUnitlessUnit() { 
		return UnitSystem.getType(10, false); 
	}
}
