package buildsystem.tasks;

import buildsystem.log.LevellingStreamHandler;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.ExecuteWatchdog;
import org.apache.tools.ant.types.Commandline;
import org.apache.tools.ant.types.FileSet;

/**
 *  Class used to execute a command for each file in a fileset
 * 
 */
public class FileSetExecute extends Task {
	private static final String DEFAULT_ERROR_REGEX     = "^Error.*$";
	private static final String DEFAULT_WARNING_REGEX   = "^warning.*$";
	private static final int    DEFAULT_PREPEND_LINES   = 1;
	private int prependLines = DEFAULT_PREPEND_LINES;
	private String warningRegex = DEFAULT_WARNING_REGEX;
	private String errorRegex   = DEFAULT_ERROR_REGEX;
	private final Vector files = new Vector();
	private long timeOut;
	
	/**
	 * Constructor
	 */
	public FileSetExecute() {		
	}

	/**
	 * Set the timeout. 
	 * 
	 * @param timeOut
	 */
	public void setTimeOut(long timeOut) {
		this.timeOut = timeOut;
	}


	/**
	 * The <code>fileset</code> nested element. It authorizes the
	 * user to use file set to specify input files
	 */
	public void addConfiguredFileSet(FileSet a_fileSet)  {
		// Files add up across nested filesets and are kept until execute() clears them. Each is
		// kept as a path under its fileset's folder, so it is found from any working directory.
		String[] fileList = a_fileSet.getDirectoryScanner(getProject()).getIncludedFiles();
		for (int i=0; i < fileList.length; i++){
			files.add(new File(a_fileSet.getDir(getProject()), fileList[i]).getPath());
		}
	}
	

	/**
	 * Do the work 
	 */
	public void execute() {
		Enumeration e = files.elements();
		while(e.hasMoreElements()){
			String file = (String) e.nextElement();
			execute(file);
		}
		files.clear();
	}
	
	private void execute(String command) {
		log("Executing: " + command, Project.MSG_INFO);
		LevellingStreamHandler streamHandler   = 
			new LevellingStreamHandler(this, errorRegex, warningRegex, prependLines);
        
        ExecuteWatchdog watchdog = new ExecuteWatchdog(timeOut * 1000L);
	
		Execute      exec      = new Execute(streamHandler, watchdog);
		
		exec.setAntRun(getProject());
        
		Commandline commandLine = new Commandline();	    
		// Each file name from the fileset is itself run as the executable.
		commandLine.setExecutable(command);
		
		exec.setCommandline(commandLine.getCommandline());
		// The working directory is two levels above the file: with "/" as separator,
		// "a/b/bin/run.sh" gives "a/b". The path needs at least two separators, or substring is
		// given -1 and throws.
		String workingDir = command.substring(0,command.lastIndexOf(System.getProperty("file.separator")));
		workingDir = workingDir.substring(0,workingDir.lastIndexOf(System.getProperty("file.separator")));
		
		exec.setWorkingDirectory(new File(workingDir));
		log("Working dir: " + workingDir, Project.MSG_INFO);
		
		int status;
		try {
            
			// An IOException is logged and the next file still runs. A BuildException stops the
			// loop and is rethrown after its cause is printed.
			status = exec.execute();
		} catch (IOException exc ) {
			log("Execution failed: " + exc.toString(), -2);
			return;
		} catch (BuildException exc ) {
			if (exc.getCause() != null) {
				exc.getCause().printStackTrace();
			}
			throw(exc);
		}
		
		if (status != 0) {
			log("Execution failed.", -2);
		} else {
			log("Execution succeeded.",  -1);
		}
	}	
}
