/*
 * Saves and loads Evdator models as Java object-serialization files, and defines the ordered list
 * of file-format versions. Saving writes through MerlinOOS. Loading builds an EvdatorOIS, which
 * reads the header, then checks the version, asks the user before reading a file from a newer
 * format, and reads the model through the registered feature handlers. Failures leave openModel as
 * BadVersionException, CancelledException or IOException.
 */
package evdator.io;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;

import javax.swing.JOptionPane;

import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.IWarning;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.WarningReport;

import evdator.Intl;
import evdator.data.EvdatorData;

public class EvdatorIO {
	public static final int FS_OPTIONS = 3;
	public static final int TECI_VERSION = 19;

	/**
	 * Each constant's num is the format number written in a file header; curr() and the update
	 * loop in EvdatorOIS.readModel depend on declaration order matching ascending num.
	 */
	public enum Version {
		VER_PRE_ALPHA_00(0),
		VER_ALPHA(1),
		VER_0200(200),
		VER_0201(201),
		VER_0202(202),
		VER_204(204),
		VER_205(205),
		VER_206(206),
		VER_207(207),
		VER_208(208),
		VER_209(209),
		VER_210(210),
		VER_211(211),
		VER_212(212),
		VER_213(213),
		VER_214(214),
		VER_215(215),
		VER_216(216),
		VER_217(217),
		VER_218(218),
		VER_219(219),
		VER_220(220),
		VER_221(221),
		;
	
		// NOTE: must be sequential and append only

		public final int num;
		private Version(int num) {
			assert 0 <= num;
			this.num = num;
		}

		/**
		 * The newest format is the last declared constant, so appending a constant changes what
		 * MerlinOOS writes and what isNewer compares against.
		 */
		public static Version curr() { return Version.values()[Version.values().length - 1]; }
		public boolean isPrior(Version version) { return num < version.num; }
		public boolean isPrior(int version) { return num < version; }
		public boolean isVersion(Version version) { return num == version.num; }
		public boolean isVersion(int version) { return num == version; }
		public boolean isLater(Version version) { return num > version.num; }
		public boolean isLater(int version) { return num > version; }
		/**
		 * True only on the update step for this version when the file predates it:
		 * VER_215.testCrossed(215, 214) is true, while (215, 215) and (214, 200) are false.
		 */
		public boolean testCrossed(int updateVersionNumber, int streamVersionNumber) {
			return updateVersionNumber == num && streamVersionNumber < num;
		}
		/**
		 * Returns null for a number that no constant carries, such as 203.
		 */
		public static Version getVersion(int num) {
			for (Version ver : Version.values()) {
				if (ver.num == num) return ver;
			}
			return null;
		}
	}

	/**
	 * The try-with-resources closes the stream, flushing the buffered output, even when writing
	 * throws.
	 */
	public static void writeModel(String filename, EvdatorData md) throws IOException {
		try (MerlinOOS oos = new MerlinOOS(new BufferedOutputStream(new FileOutputStream(filename)))) {
			oos.writeModel(md);
		}
	}

	public static class OpenResult {
		public final EvdatorData data;
		public final WarningReport<? extends IWarning> warnings;
		public OpenResult(EvdatorData data, WarningReport<? extends IWarning> warnings) {
			this.data = data;
			this.warnings = warnings;
		}
	}

	public static class BadVersionException extends Exception {
		private static final long serialVersionUID = 1L;
		public final boolean tooNew;
		public BadVersionException(String msg, boolean tooNew) {
			super(msg);
			this.tooNew = tooNew;
		}
	}
	
	/**
	 * The stream header is read inside the EvdatorOIS constructor, so the version checks below
	 * happen before any model object is read.
	 */
	public OpenResult openModel(Component parent, String filename, 
		BiConsumer<TaskProgress, guiProgressMonitor.PMRunnable> execSkippableTask,
		EvdatorOIS.DecisionMaker decisions,
		Collection<IInputStreamFeatureHandler> featureUpdaters
	) throws IOException, CancelledException, BadVersionException {
		EvdatorOIS ois = null;
		try {
			FileInputStream fis = new FileInputStream(filename);
			BufferedInputStream bis = new BufferedInputStream(fis);
			ois = new EvdatorOIS(bis, false, featureUpdaters);
			if (!ois.canOpenVersion()) {
				String msg = String.format(Intl.intl("The file was made with an old version of %s."), "Evdator");
				throw new BadVersionException(msg, false);
			}
			if (ois.isNewer()) {
				// TODO: exec skippable task
				int option = JOptionPane.showConfirmDialog(parent,
					String.format(Intl.intl("This file was created with %s, which is newer\nthan this version.  Would you like to try to open it anyway?\nNOTE: Some newer features may be lost if the file is resaved."), "Evdator " + ois.getRevision()),
					String.format(Intl.intl("Newer %s File"), "Evdator"),
					JOptionPane.YES_NO_OPTION
				);
				// Declining the dialog becomes a CancellationException, which the first catch
				// turns into CancelledException.
				if (option != JOptionPane.YES_OPTION) throw new CancellationException();
			}
			EvdatorData md = ois.readModel(decisions);
			return new OpenResult(md, ois.getWarnings());
		} catch (CancellationException e) {
			throw new CancelledException();
		} catch (BadVersionException e) {
			throw e;
		} catch (Throwable t) {
			// Any other failure on a file from a newer format is reported as a BadVersionException
			// with tooNew set, hiding the underlying error; otherwise IOExceptions pass through
			// and everything else is wrapped in one.
			if (ois != null && ois.isNewer()) {
				String msg = String.format(Intl.intl("The file was made with a newer version of %s."), "Evdator");
				throw new BadVersionException(msg, true);
			}
			if (t instanceof IOException) throw (IOException)t;
			else throw new IOException(t);
		} finally {
			if (ois != null) {
				// Errors from closing are printed and swallowed so they never replace the result
				// or exception already on its way out.
				try { ois.close(); } catch (Throwable t) { t.printStackTrace(); }
			}
		}
	}
}
