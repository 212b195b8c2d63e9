package evdator.io.contamx;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;

import org.apache.commons.io.FilenameUtils;

import evdator.gui.RunSimDlg;

/**
 * Processes and utilities for running CONTAM simulations
 */
public class RunUtil {
	private static File cxExe(String installDir, String name) {
		return new File(new File(installDir, "contam-3.4.0.5-win32"), name);
	}
	
	public static int run(String installFolder, File input, PrjData data, RunSimDlg dlg) throws IOException, InterruptedException {
		if (dlg != null) {
			dlg.setTitleFromPath(input.getName());
		}
		
		File contamx = cxExe(installFolder, "contamx3.exe");
    // The input file is passed by name only, so the working directory must be the input's folder.
    ProcessBuilder pbSim = new ProcessBuilder(contamx.getPath(), input.getName());
    pbSim.directory(input.getParentFile());
    
    // execute simulation
    int errcode = RunUtil.exec(dlg, pbSim, List.of());

		// CSV output is generated only when the simulation exits with code 0; the simread exit
		// code is not returned.
		if (errcode == 0) {
			// generate CSV output files from binary data
	    File simread = cxExe(installFolder, "simread.exe");
	    ProcessBuilder pbOutputGen = new ProcessBuilder(simread.getPath(), input.getName());			
	    pbOutputGen.directory(input.getParentFile());
	    // These lines answer simread's prompts on stdin in order. Each block is sent only when the
	    // project has nodes, zones or paths, so the answers line up with the prompts that are
	    // asked.
	    List<String> inputs = new ArrayList<>();
	    if (data.nn > 0) {
		    inputs.add("y");
		    inputs.add("");
		    inputs.add("");  // include default zone concentration results
		    inputs.add("2"); // 2 decimals
	    }
	    if (data.nzone > 0) {
		    inputs.add("y");
		    inputs.add("");  // include all
	    }
	    if (data.npath > 0) {
		    inputs.add("y");
		    inputs.add("");  // include all
	    }
	    RunUtil.exec(dlg, pbOutputGen, inputs);
		}
	    
    return errcode;
	}
  
  private static int exec(RunSimDlg dlg, ProcessBuilder pb, List<String> processInput) throws IOException, InterruptedException {
  	List<String> errs = Arrays.asList("WARNING", "ERROR", "FATAL");  // prefixes used by CONTAM
  	if (dlg != null) {
			dlg.printToLog("CMD: " + Arrays.toString(pb.command().toArray()));		
    }
		Process p = pb.start();
		
		if (dlg != null) {
			dlg.setState(1);
		}
		
		// The stdout and stderr readers share this permit so that only one line is sent to the
		// dialog at a time.
		Semaphore sem = new Semaphore(1);
		// setup pipes so that CONTAM tool process stderr, stdout and stdin are piped through JVM 
		// process, and (optionally) a dialog showing process information
		Consumer<BufferedReader> writeDlg = reader -> reader
				.lines()
				.forEachOrdered(line -> {
			try {
				if (dlg != null) {
					// If acquire is interrupted, the finally block still releases a permit that
					// was never taken.
					sem.acquire();
					// Check if the line starts with a keyword like "ERROR"
					String first = Arrays.stream(line.split(" "))
							.findFirst()
							.orElse("");
					// A line counts as a warning only when its first space-separated word is
					// exactly one of the prefixes.
					if (errs.contains(first)) {
						// log more significant messages as warnings
						dlg.printToWarn(line);
					} else {
						dlg.printToLog(line);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				sem.release();
			}
		});
		
		// setup thread for writing to tool stdin in a way that won't block the main thread
		Thread writerThread = new Thread(() -> {
		  // Closing the writer closes the tool's stdin after the last answer, so the tool sees end
		  // of input instead of waiting for more.
		  try (PrintWriter writer = createWriter(p.getOutputStream())) {
		    for (String line : processInput) {
		      writer.println(line);
		    }
		  }
		});				
		writerThread.start();	
		
		// setup thread for reading tool stdout in a way that won't block the main thread
		Thread stdOutThread = new Thread(() -> {			
		  try (BufferedReader reader = createReader(p.getInputStream())) {
		  	writeDlg.accept(reader);
		  } catch (IOException e) {
		    e.printStackTrace();
		  }
		});				
		stdOutThread.start();

		// setup thread for reading tool stderr in a way that won't block the main thread
		Thread stdErrThread = new Thread(() -> {
			try (BufferedReader reader = createReader(p.getErrorStream())) {
				writeDlg.accept(reader);
			} catch (IOException e) {
				e.printStackTrace();
			}
		});	
		stdErrThread.start();
		
		int result = p.waitFor();
		// Joining the readers after waitFor ensures all output is logged before the exit code is
		// printed.
		stdErrThread.join();
		stdOutThread.join();
		if (dlg != null) {
			dlg.printToLog("EXIT CODE: " + result);
		}
		return result;
  }
  
  private static PrintWriter createWriter(OutputStream os) {
  	return new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
  }
  
  private static BufferedReader createReader(InputStream os) {
  	return new BufferedReader(new InputStreamReader(os, StandardCharsets.UTF_8));
  }
  
  /*
	 * Renames a *.sqlite3 output file that starts with baseName and was written after 
	 * the PRJ file, so that its name matches the PRJ file's base name.
	 */ 
	public static void fixSqlite3OutputFilename(File prjFile, String baseName) {
		if (!prjFile.exists()) {
			return;
		}
		
		File outputFolder = prjFile.getParentFile();
		File[] files = outputFolder.listFiles();
		if(files == null) {
			return;
		}
		
		File found = null;
		for (var f : files) {
			var fn = f.getName();
			// Only files newer than the PRJ file count, so output left over from older runs is
			// ignored. The first match in directory-listing order is used.
			if (fn.startsWith(baseName) && fn.endsWith(".sqlite3")
					&& f.lastModified() > prjFile.lastModified()) {
				found = f;
				break;
			}
		}
		
		// Renaming is skipped when the found file's base name already equals baseName.
		if(found != null && !baseName.equals(FilenameUtils.getBaseName(found.getPath()))) {
			String baseNameWithScenarioId = 
					FilenameUtils.getBaseName(prjFile.getPath());
			File target = new File(outputFolder, baseNameWithScenarioId + ".sqlite3");
			if (!target.equals(found)) {
				target.delete();
			}
			boolean result = found.renameTo(target);
			assert result : "rename failed";
		}
	}	
	
}
