package buildsystem.tasks;

import buildsystem.log.LevellingStreamHandler;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.types.Commandline;
import org.apache.tools.ant.types.FileSet;

/**
 *  Class used to add and commit each file in a fileset to CVS
 * 
 */
public class FileCommit extends Task {
	private static final String DEFAULT_ERROR_REGEX     = "^Error.*$";
	private static final String DEFAULT_WARNING_REGEX   = "^warning.*$";
	private static final int    DEFAULT_PREPEND_LINES   = 1;
	private int prependLines = DEFAULT_PREPEND_LINES;
	private String warningRegex = DEFAULT_WARNING_REGEX;
	private String errorRegex   = DEFAULT_ERROR_REGEX;
	private final Vector files = new Vector();
	private String cvsRoot;
	
	/**
	 * Constructor
	 */
	public FileCommit() {		
	}

	/**
	 * Set the cvs root
	 * 
	 * @param cvsRoot
	 */
	public void setCvsRoot(String cvsRoot) {
		this.cvsRoot = cvsRoot;
	}



	/**
	 * The <code>fileset</code> nested element. It authorizes the
	 * user to use file set to specify input files
	 */
	public void addConfiguredFileSet(FileSet a_fileSet)  {
		// Each file is kept under its fileset's folder, so cvs is run where the file is.
		String[] fileList = a_fileSet.getDirectoryScanner(getProject()).getIncludedFiles();
		for (int i=0; i < fileList.length; i++){
			files.add(new File(a_fileSet.getDir(getProject()), fileList[i]));
		}
	}
	

	/**
	 * Do the work 
	 */
	public void execute() {
		// Each file gets two cvs runs, add then commit. The commit runs even if the add failed,
		// because cvsCommand only logs failures.
		Enumeration e = files.elements();
		while(e.hasMoreElements()){
			File file = (File) e.nextElement();
			
			String[] arguments = {"-d", cvsRoot, "add", file.getName()};
			cvsCommand(arguments, file.getParentFile());

			arguments = new String[] {"-d", cvsRoot, "commit", "-m", "\"automatic commit\"", file.getName()};
			cvsCommand(arguments, file.getParentFile());
		
		}
		// Cleared so a reused task instance does not process the same files again.
		files.clear();
	}
	
	private void cvsCommand(String[] arguments, File workingDir) {
		LevellingStreamHandler streamHandler   = 
			new LevellingStreamHandler(this, errorRegex, warningRegex, prependLines);
	
		Execute                exec            = new Execute(streamHandler);
		
		exec.setAntRun(getProject());
        
		Commandline            commandLine     = new Commandline();	    
		commandLine.setExecutable("cvs");
		
		// Every command runs in the folder of its file.
		exec.setWorkingDirectory(workingDir);
		
		commandLine.addArguments(arguments);
		
		log(commandLine.toString(), Project.MSG_INFO);
		
		exec.setCommandline(commandLine.getCommandline());
		int status;
		// Failures are only logged and never fail the build; the loop continues with the next
		// command.
		try {
			status = exec.execute();
		} catch (IOException exc ) {
		log("CVS command failed: " + exc.toString(), -2);
			return;
		}
		
		if (status != 0) {
			log("CVS command failed.", -2);
		} else {
			log("CVS command succeeded.",  -1);
		}
	}	
}
