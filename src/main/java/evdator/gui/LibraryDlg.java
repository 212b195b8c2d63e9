/*
 * Builds a modal dialog that lists the records of one kind found in a model file and, when it
 * closes with result 1, copies the chosen ones into the open model. The library combo is filled
 * from the install folders, and the library used last, kept in the preferences, is preselected.
 * Each new choice in the combo opens that file and fills the list through the two functions given:
 * getRoot first, then getRecords on its result. Browsing appends a file to the combo and selects
 * it, which reloads the list. The copies are added under a write lock as one undo step, and then
 * the onAdded callback runs.
 */
package evdator.gui;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import javafx.stage.FileChooser;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.CancelledException;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.actions.AMerlinOp;
import evdator.actions.Save;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.actions.copypaste.CopyPasteUtil;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.INamed;
import evdator.data.INamedMerlinObj;
import evdator.io.EvdatorIO;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

/**
 * Adds records of one kind (flow elements, wind profiles, ...) from a library: a model file whose
 * records of that kind are listed to choose from. The libraries of the install folder are offered;
 * others can be browsed for.
 */
public class LibraryDlg<T extends INamedMerlinObj> extends guiDialog
{
	private static final long serialVersionUID = 1L;

	/** A kind of record: its name and where its libraries are kept. */
	public static class LibraryInfo
	{
		public final String name;
		/** The folder of the libraries below the install folder, or below its lib folder. */
		public final String installPathTail;
		public final String libPathTail;

		public LibraryInfo(String name, String installPathTail, String libPathTail)
		{
			this.name = name;
			this.installPathTail = installPathTail;
			this.libPathTail = libPathTail;
		}
	}

	/**
	 * Runs right after UIHook.run returns, outside the op and its write lock.
	 */
	private final Runnable d_onAdded;
	/**
	 * Applied to the library's model in loadLibrary and to the open model in addRecords, so it
	 * must work on any EvdatorData.
	 */
	private final Function<EvdatorData, Composite<T>> d_getRoot;
	/**
	 * Also applied in both places: it lists the library's records and gives the existing siblings
	 * that the copies must not clash with.
	 */
	private final Function<Composite<T>, ? extends Collection<T>> d_getRecords;
	private final JComboBox<File> d_libraryCB = new JComboBox<>();
	private final DefaultListModel<T> d_records = new DefaultListModel<>();
	private final JList<T> d_recordList = new JList<>(d_records);

	/**
	 * @param onAdded run after records were added
	 * @param getRoot the composite of the records in a model
	 * @param getRecords the records below that composite
	 */
	public LibraryDlg(JFrame owner, EvdatorData md, Runnable onAdded, Function<EvdatorData, Composite<T>> getRoot,
			Function<Composite<T>, ? extends Collection<T>> getRecords, LibraryInfo info)
	{
		super(owner, String.format(Intl.intl("Add %s From Library"), info.name), 9);
		d_onAdded = onAdded;
		d_getRoot = getRoot;
		d_getRecords = getRecords;

		// On an empty combo, the first library added becomes the selection, so a library is chosen
		// even when no preference matches.
		for (File lib : findLibraries(info))
			d_libraryCB.addItem(lib);
		String last = MerlinPrefs.get(MerlinPrefs.LIB_DLG_LAST_LIB);
		// Compares full paths with the stored one. The loop does not stop at a match, so if the
		// same path is listed twice, the last one wins.
		for (int i = 0; last != null && i < d_libraryCB.getItemCount(); i++)
		{
			if (d_libraryCB.getItemAt(i).getPath().equals(last))
				d_libraryCB.setSelectedIndex(i);
		}
		// The listener is added only after filling and preselecting, so those steps open no file;
		// the constructor loads once, at the end.
		d_libraryCB.addActionListener(e -> loadLibrary());
		d_recordList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		d_recordList.setCellRenderer(new javax.swing.DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus)
			{
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Shows the record's name instead of its toString.
				setText(value instanceof INamed named ? named.getName() : String.valueOf(value));
				return this;
			}
		});
		JButton browseBtn = new JButton(Intl.intl("Browse..."));
		browseBtn.addActionListener(e -> browse());

		guiPanel pane = getDialogPane();
		pane.setLayout(new BorderLayout());
		guiPanel top = new guiPanel();
		GridBagHelper gb = new GridBagHelper(top);
		gb.addRow(Intl.intl("Library:"), d_libraryCB, browseBtn);
		gb.finalizeRows();
		JScrollPane sp = new JScrollPane(d_recordList);
		sp.setPreferredSize(new java.awt.Dimension(320, 240));
		pane.add(top, BorderLayout.NORTH);
		pane.add(sp, BorderLayout.CENTER);

		loadLibrary();
	}

	/** The model files in the library folders of the install folder. */
	private static List<File> findLibraries(LibraryInfo info)
	{
		List<File> libs = new ArrayList<>();
		EvdatorApp app = EvdatorApp.getApp();
		if (app == null)
			return libs;
		Set<File> dirs = new LinkedHashSet<>();
		// The LinkedHashSet drops the second folder when both tails name the same folder, so no
		// file is listed twice. The lib folder's files come first.
		dirs.add(new File(app.getInstallDir(), info.libPathTail));
		dirs.add(new File(app.getInstallDir(), info.installPathTail));
		// Builds the extension from the first pattern of the save filter; for example, "*.abc"
		// becomes ".abc". Names are lowercased before matching.
		String ext = "." + Save.FILTER.getExtensions().get(0).replaceFirst("^\\*\\.", "");
		for (File dir : dirs)
		{
			// listFiles gives null when the folder is missing or cannot be read; such a folder is
			// skipped.
			File[] files = dir.listFiles((d, n) -> n.toLowerCase().endsWith(ext));
			if (files == null)
				continue;
			// Sorts the files within each folder only; the folders keep their order.
			Arrays.sort(files);
			libs.addAll(Arrays.asList(files));
		}
		return libs;
	}

	private void browse()
	{
		guiJFXFileChooser chooser = new guiJFXFileChooser(null, MerlinPrefs.get(MerlinPrefs.LIB_DLG_OPEN_DIR_PREF), null,
				true, true, false, new FileChooser.ExtensionFilter[] { Save.FILTER });
		File f = chooser.showOpenDialog();
		if (f == null)
			return;
		MerlinPrefs.set(MerlinPrefs.LIB_DLG_OPEN_DIR_PREF, f.getParent());
		// Selecting the new item fires the combo's listener, which loads the file. Browsing the
		// same file twice adds it twice.
		d_libraryCB.addItem(f);
		d_libraryCB.setSelectedItem(f);
	}

	/** Lists the records of the library chosen. */
	private void loadLibrary()
	{
		// The list is cleared first, so a cancelled or failed load leaves it empty.
		d_records.clear();
		File lib = (File) d_libraryCB.getSelectedItem();
		EvdatorApp app = EvdatorApp.getApp();
		if (lib == null || app == null)
			return;
		Collection<IInputStreamFeatureHandler> handlers = app.getComponents(IInputStreamFeatureHandler.class);
		try
		{
			// Opens the library as a separate model. The records listed belong to that model until
			// addRecords clones them.
			EvdatorIO.OpenResult result = new EvdatorIO().openModel(this, lib.getPath(), null, EvdatorOIS.DM_DEFAULT, handlers);
			for (T record : d_getRecords.apply(d_getRoot.apply(result.data)))
				d_records.addElement(record);
			// The library is remembered only after it was read without error.
			MerlinPrefs.set(MerlinPrefs.LIB_DLG_LAST_LIB, lib.getPath());
		}
		catch (CancelledException e)
		{
			// nothing listed
		}
		catch (EvdatorIO.BadVersionException | IOException e)
		{
			guiUtil.showError(this, Intl.intl("Library Error"), String.format(Intl.intl("Could not read %s."), lib), e);
		}
	}

	@Override
	public int doModal()
	{
		int result = super.doModal();
		// Records are added only when the dialog ended with 1 and something is selected; the
		// result is returned either way.
		if (result == 1 && !d_recordList.getSelectedValuesList().isEmpty())
			addRecords(d_recordList.getSelectedValuesList());
		return result;
	}

	/** Adds copies of the records, renamed where their names are taken, as one undoable step. */
	private void addRecords(List<T> records)
	{
		AMerlinOp op = new AMerlinOp()
		{
			@Override
			@SuppressWarnings("unchecked")
			public void run(EvdatorApp app, EvdatorData md)
			{
				try (EvdatorData.WriteLock lock = md.lockWrite())
				{
					// Undo.begin and Undo.end bracket the insertion, so one undo step removes
					// every copy.
					Undo.begin(Intl.intl("Add From Library"));
					Composite<T> root = d_getRoot.apply(md);
					// Starts with the existing records, so renamePasteObj avoids their names. Each
					// copy is added in turn, so two chosen records with the same name get
					// different names too.
					List<INamed> siblings = new ArrayList<>(d_getRecords.apply(root));
					List<T> copies = new ArrayList<>();
					for (T record : records)
					{
						// The clone goes into the open model; the record itself stays in the
						// library's model.
						T copy = (T) record.clone();
						CopyPasteUtil.renamePasteObj(siblings, copy);
						siblings.add(copy);
						copies.add(copy);
					}
					// Undo takes the copies out again.
					Undo.insertUndoEntry_delete(md, root, copies);
					// The undo entry is recorded before the copies are inserted.
					root.addAll(copies);
					Undo.end(md);
				}
			}
		};
		UIHook.run(this, "LibraryDlg.addRecords", op, 0);
		d_onAdded.run();
	}
}
