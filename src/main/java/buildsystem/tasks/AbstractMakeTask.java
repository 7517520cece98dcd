package buildsystem.tasks;

import buildsystem.log.LevellingStreamHandler;
import buildsystem.tasks.enumerated.BuildConfiguration;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.types.Commandline;

/**
 * Ant task used to build a project specified by 'target' and 'makefile'.
 * 
 */
public abstract class AbstractMakeTask extends Task {
	private static final String DEFAULT_CONFIGURATION   = "Debug";
	/**
	 * A line counts as an error if it has "file:line: " not followed by "warning", or contains
	 * make's " *** " marker. For example, "a.c:12: undefined symbol" is an error and "a.c:12:
	 * warning: unused" is not.
	 */
	private static final String DEFAULT_ERROR_REGEX     = "(.*:\\d+: (?!warning).*)|(.* \\*\\*\\* .*)";
	/**
	 * Matches "file:line: warning: ..." lines, e.g. "a.c:7: warning: unused variable".
	 */
	private static final String DEFAULT_WARNING_REGEX   = ".*:\\d+: warning: .*";
	private static final int    DEFAULT_PREPEND_LINES   = 2;
	private File                baseDir                 = null;
	private BuildConfiguration  buildConfiguration      = new BuildConfiguration();
	private boolean             purify;    
	private boolean             quantify;    
	protected String            target;
	protected String            file;
	private   int               prependLines;
	private   String            warningRegex;
	private   String            errorRegex;
	
	/**
	 * 	Constructor
	 */
	public AbstractMakeTask() {
		buildConfiguration.setValue(DEFAULT_CONFIGURATION);
		prependLines  = DEFAULT_PREPEND_LINES;
		warningRegex  = DEFAULT_WARNING_REGEX;
		errorRegex    = DEFAULT_ERROR_REGEX;
		purify        = false;
		quantify      = false;
	}

	/**
	 * Set the submake target.
	 * 
	 * @param target
	 */
	public void setTarget(String target) {
		this.target = target;
	}

	/**
	 * Set the makefile.
	 *  
	 * @param file
	 */	
	public void setFile(String file) {
		this.file = file;
	}

	/**
	 * Set the basedir.
	 * 
	 * @param basedir
	 */
	public void setBasedir(File basedir) {
		baseDir = basedir;
	}	

	/**
	 * Sets the regular expression to check for errors.
	 * 
	 * @param errorRegex
	 */
	public void setErrorRegex(String errorRegex) {
		// A null value keeps the current pattern, so the default is never replaced by null.
		if (errorRegex != null){
			this.errorRegex = errorRegex;
		}
	}

	/**
	 * Set the regular expression to check for warnings
	 * 
	 * @param warningRegex
	 */
	public void setWarningRegex(String warningRegex) {
		if (warningRegex != null){
			this.warningRegex = warningRegex;
		}
	}

	/**
	 * Set the number of previous lines that will be prepended to the line that
	 * matches the regular expressions.
	 * 
	 * @param prependLines
	 */
	public void setPrependLines(int prependLines) {
		// Negative values are ignored and the previous count (2 by default) is kept.
		if (prependLines >= 0) {
			this.prependLines = prependLines;
		}
	}
	
	/**
	 * Set the build configuration of this target.
	 * 
	 * @param configuration
	 */
	public void setConfiguration(BuildConfiguration configuration) {
		if (configuration != null) {
			// While purify or quantify is set, a new configuration is ignored so the forced Debug
			// value stays.
			if (!purify && !quantify) {
				buildConfiguration = configuration;
			}
		}
	}
	
	
	/**
	 * Get the build configuration of this target.
	 * 
	 */
	public BuildConfiguration getConfiguration() {
		return buildConfiguration;
	}
	
	/**
	 * Flag this target as being built with purify. This forces a debug build.
	 * 
	 * @param purify
	 */
	public void setPurify(boolean purify) {
		this.purify = purify;
		if (this.purify) {
			// Overwrites the value of the configuration object now held. Because of the guard in
			// setConfiguration, a configuration set before this flag is changed to Debug, and one
			// set after it is ignored.
			buildConfiguration.setValue(DEFAULT_CONFIGURATION);
		}	
	}
	
	/**
	 * Get the purify flag.
	 * 
	 * @return boolean
	 */
	public boolean getPurify() {
		return purify;
	}	
	
	/**
	 * Flag this target as being built with quantify. This forces a debug build.
	 * 
	 * @param quantify
	 */
	public void setQuantify(boolean quantify) {
		this.quantify = quantify;
		if (this.quantify) {
			buildConfiguration.setValue(DEFAULT_CONFIGURATION);
		}	
	}
	
	/**
	 * Get the quantify flag.
	 * 
	 * @return boolean
	 */
	public boolean getQuantify() {
		return quantify;
	}	
	
	/**
	 * Executes the specified command.
	 * 
	 * @param application
	 * @param arguments
	 * @param errorsFailTask
	 * @throws BuildException
	 * @throws IOException
	 */
	protected void execute(String application, String[] arguments, boolean errorsFailTask) 
		throws BuildException, IOException {
		LevellingStreamHandler streamHandler   = 
			new LevellingStreamHandler(this, errorRegex, warningRegex, prependLines);    		
		Execute                exec            = new Execute(streamHandler);
		
        exec.setAntRun(getProject());
        
        Commandline            commandLine     = new Commandline();	    
	    commandLine.setExecutable(application);
        
	    // The chosen directory is stored in the field, so later calls reuse it instead of looking
	    // it up again.
	    if (baseDir == null || !baseDir.isDirectory()) {
		    log("No basedir set, setting to project basedir", Project.MSG_WARN);
	    	try {			    	    		
		    	this.baseDir = getProject().getBaseDir();
	       } catch (NullPointerException npe) {
		    	// Falls back to "." (the JVM's working directory) when the project gives no
		    	// basedir.
		    	log("No project basedir, setting to '.' ", Project.MSG_ERR);
		    	this.baseDir = new File(".");	    	    		
	       }
	    }
	    
        exec.setWorkingDirectory(baseDir);
        
        if (arguments != null) {
        	commandLine.addArguments(arguments);
        }
        
        log(commandLine.toString(), Project.MSG_INFO);
        
        exec.setCommandline(commandLine.getCommandline());
        int    status      = exec.execute();
        String targetName  = getOwningTarget().getName();
        
        // The exit status must be 0. When errorsFailTask is true, no matched error lines are
        // allowed either. Both outcomes are only logged and no exception is thrown here.
        if (status == 0 && (!errorsFailTask || streamHandler.getNumErrors() <= 0)) {
            log("Project: " + targetName 
				       	+ " SUCCEEDED: " 
				       	+ streamHandler.getNumErrors() + " error(s), " 
				       	+ streamHandler.getNumWarnings() + " warning(s)",  
						-1);
        } else {
            log("Project: " + targetName 
				        + " FAILED: " 
				        + streamHandler.getNumErrors() + " error(s), " 
				        + streamHandler.getNumWarnings() + " warning(s)",  
				        -2);
        }
				     
	}
	
	/**
	 * @return the msdev task class under Windows, the make task class
	 * under other systems.
	 */
	public static Class getMakeTask() {
		String osName = System.getProperty("os.name");
		if (osName.startsWith("Windows")) {
			return MsdevTask.class;
		} else {
			return MakeTask.class;
		}
	} 

}
