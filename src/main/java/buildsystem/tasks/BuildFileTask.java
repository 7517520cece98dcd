package buildsystem.tasks;

import buildsystem.buildfile.BuildFile;
import buildsystem.buildfile.ParallelBuildFile;
import buildsystem.buildfile.SequentialBuildFile;
import buildsystem.buildfile.target.SequentialTarget;
import buildsystem.buildfile.target.Target;
import buildsystem.log.LogLine;
import buildsystem.project.Project;
import buildsystem.project.ProjectConfiguration;
import buildsystem.tasks.element.PatternElement;
import buildsystem.tasks.element.PatternListElement;
import buildsystem.tasks.enumerated.BuildConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/**
 *	This ant task generates BuildSystem build files (sequential and parallel)
 *	based upon the project configurations found in the given file set.
 */

public class BuildFileTask extends Task {
	protected static String DEFAULT_BASEDIR             = ".";
	protected static String DEFAULT_BUILD_CONFIGURATION = "Debug";
	protected static String DEFAULT_BUILD_FILE_NAME     = "BuildFile.xml";
	protected static String RECIPIENT_PARAMETER  = "LogMailer.to";
    protected static String SERVER_PARAMETER     = "LogMailer.server";
	protected BuildConfiguration  buildConfiguration;
	protected PatternListElement  directoryTargets;
	protected PatternListElement  excludes;
	protected int                 prependLines;
	private   String[]            files       = new String[0];
	protected String              basedir;
	protected String              buildFileName;
	protected String              warningRegex;
	protected String              errorRegex;
	
	/**
	 * Constructor
	 */
	public BuildFileTask() {
		basedir              = DEFAULT_BASEDIR;
		buildFileName        = DEFAULT_BUILD_FILE_NAME;
		buildConfiguration   = new BuildConfiguration();
		buildConfiguration.setValue(DEFAULT_BUILD_CONFIGURATION);
		excludes             = null;
		directoryTargets     = null;
		warningRegex         = null;
		errorRegex           = null;
		// -1 means "not set". Only values above -1 are passed to the targets, so otherwise their
		// own default applies.
		prependLines         = -1;
	}

	/**
	 * The <code>fileset</code> nested element. It authorizes the
	 * user to use file set to specify input files
	 */
	public void addConfiguredFileSet(FileSet a_fileSet)  {
		// Each nested fileset replaces the previous list, so only the last one is used.
		files = a_fileSet.getDirectoryScanner(getProject()).getIncludedFiles();
	}

	/**
	 * Allows the user to specify a list of tag identifiers for the directories
	 * that should be considered targets.
	 * 
	 */
	public void addConfiguredDirectoryTargets(PatternListElement directories) {
		if (directories != null) {
			// The first element is kept and later ones are appended to it, so repeated elements
			// add up.
			if (directoryTargets == null) { 
				directoryTargets = directories;
			} else {
				directoryTargets.appendPatterns(directories.getPatterns());
			}
		}
	}
	    
	/**
	 * Allows the user to specify a list of tag identifiers for the directories
	 * that should be excluded.
	 * 
	 */
	public void addConfiguredExclude (PatternListElement exclusions) {
		if (exclusions != null) {
			if (excludes == null) { 
				excludes = exclusions;
			} else {
				excludes.appendPatterns(exclusions.getPatterns());
			}
		}
	}
	/**
	 * Set the base directory
	 */
	public void setBasedir(String basedir) {
		if (basedir != null) {
			this.basedir = basedir;
		}
	}
	
	/**
	 * Set the output configuration for the sequential build file
	 * 
	 */
	public void setBuildConfiguration(BuildConfiguration buildConfiguration) {
		if (buildConfiguration != null) {
			this.buildConfiguration = buildConfiguration;
		}
	}

	/**
	 * Set the name of the build file
	 */
	public void setBuildFileName(String buildFileName) {
		if (buildFileName != null) {
			this.buildFileName = buildFileName;
		}
	}
	
	/**
	 * Set the regular expression to be used when checking for errors in a build.
	 * 
	 * @param errorRegex
	 */
	public void setErrorRegex(String errorRegex) {
		this.errorRegex = errorRegex;
	}
	
	/**
	 * Set the regular expression to be used when checking for warnings in a build.
	 * 
	 * @param warningRegex
	 */
	public void setWarningRegex(String warningRegex) {
		this.warningRegex = warningRegex;
	}
	
	/**
	 * Set the number of lines before a warning or error that should be included in
	 * the log output
	 * 
	 * @param prependLines
	 */
	public void setPrependLines(int prependLines) {
		this.prependLines = prependLines;
	}
	
	private BuildFile createBuildFile() 
		throws BuildException {
		try {							
			String[]	     excludeList      = getExcludePatterns();
			String[]	     directoryList    = getDirectoryTargetPatterns();
			Vector           metaTargets      = new Vector();
			Vector           targets          = new Vector();
		
			for (int j = 0; j < files.length; j++) {
				log("Getting targets from: " + files[j], org.apache.tools.ant.Project.MSG_INFO);
				ProjectConfiguration 	config = 
					new ProjectConfiguration(basedir,files[j], excludeList, directoryList);
				Vector configLog = config.getLog();
				for(int i=0; i<configLog.size(); i++){
					log(((LogLine)configLog.elementAt(i)).getMessage(),
							((LogLine)configLog.elementAt(i)).getLevel());
				}
		
				// Meta targets are matched with equals(). On a duplicate, the stored entry takes
				// the new dependencies and moves to the end of the list.
				for (int k = 0; k < config.getMetaTargets().length; k++) {
					if (metaTargets.indexOf(config.getMetaTargets()[k]) == -1) {
						metaTargets.add(config.getMetaTargets()[k]);
					} else {
						Project oldMeta =(Project)metaTargets.remove(metaTargets.indexOf(config.getMetaTargets()[k]));
						oldMeta.addDependencies(config.getMetaTargets()[k].getDependencies());
						metaTargets.add(oldMeta);
					}	
				}
			
				for (int k = 0; k < config.getTargets().length; k++) {
					// A duplicate target is dropped; the first occurrence wins.
					if (targets.indexOf(config.getTargets()[k]) == -1) {
						targets.add(config.getTargets()[k]);
					}	
				}
			}
			Project[]        metaTargetList       = 
				(Project[])metaTargets.toArray(new Project[0]);
			// This runs only after all configurations are merged, so it sees the dependencies from
			// every file.
			for (int i=0; i<metaTargetList.length;i++){
				metaTargetList[i].removeExtraneousDependencies(); 
			}
			Project[]        targetList       = 
				(Project[])targets.toArray(new Project[0]);
			Target[]                BuildSystemTargetList   = 
				new Target[metaTargetList.length];
			SequentialTarget[]      BuildSystemSequentialTargetList   = 
				new SequentialTarget[targetList.length];
			for (int i = 0; i < metaTargetList.length; i++) {
				BuildSystemTargetList[i] = 
					new Target(metaTargetList[i].getName(), 
				                   	 metaTargetList[i].getDependencies());
			}		
			for (int i = 0; i < targetList.length; i++) { 
				BuildSystemSequentialTargetList[i] = 
					new SequentialTarget(targetList[i].getName(), 
												   targetList[i].getDependencies(), 
												   targetList[i].getFile(),
												   targetList[i].getLocation());
				// Null patterns are passed on as they are when none were set on this task.
				BuildSystemSequentialTargetList[i].setWarningRegex(warningRegex);
				BuildSystemSequentialTargetList[i].setErrorRegex(errorRegex);
				if(prependLines > -1)
					BuildSystemSequentialTargetList[i].setPrependLines(prependLines);
			}
			// The file is written into basedir, so its own folder is the project's basedir.
			SequentialBuildFile buildFile = 
				new SequentialBuildFile(buildFileName,"build",".",buildConfiguration);
			buildFile.addTargets(BuildSystemTargetList);
			buildFile.addSequentialTargets(BuildSystemSequentialTargetList);
			propagateProperties(buildFile);
			return buildFile;
		}
		catch (FileNotFoundException fnf) {
			// I/O failures are wrapped as BuildException so that Ant fails the task.
			throw new BuildException(fnf);
		}
		catch (IOException io) {
			throw new BuildException(io);
		}
	}
	
	/**
	 * Do the work 
	 */
	public final void execute()
		throws BuildException {

		BuildFile buildFile = createBuildFile();
		// The parallel file is derived from the sequential one, so it must be built after it. For
		// example, "BuildFile.xml" also yields "ParallelBuildFile.xml" in the same basedir.
		buildFile.printXML(new File(basedir,buildFileName));
		ParallelBuildFile parallelBuildFile = 
			new ParallelBuildFile(buildFile);
		parallelBuildFile.printXML(new File(basedir,"Parallel" + buildFileName));

	}
	
	/**
	 * Gets a list of the patterns that are used to denote target directories
	 * @return String[]
	 */
	private String[] getDirectoryTargetPatterns() {
		// Returns null, not an empty array, when no directory targets were given.
		String[]              dirPatterns      = null;
		if (directoryTargets != null) { 
			PatternElement[]  patterns         = directoryTargets.getPatterns();
			dirPatterns       = new String[patterns.length];
			for (int i = 0; i < patterns.length; i++) {
				dirPatterns[i] = patterns[i].toString();
			}
			return dirPatterns;
		}
		return dirPatterns;
	}
	
	/**
	 * Gets a list of the patterns that denote which directories to exclude when looking for targets
	 * @return String[]
	 */
	private String[] getExcludePatterns() {
		// Returns null, not an empty array, when no exclusions were given.
		String[]              excludePatterns  = null;
		if (excludes != null) { 
			PatternElement[]  patterns         = excludes.getPatterns();
			excludePatterns   = new String[patterns.length];
			for (int i = 0; i < patterns.length; i++) {
				excludePatterns[i] = patterns[i].toString();
			}
			return excludePatterns;
		}
		return excludePatterns;
	}
	
	/**
		Take certain relevant properties setup in this task, and give them to
		the mailer task in the build file.
	*/
	private void propagateProperties(BuildFile buildFile)
	{
		org.apache.tools.ant.Project project = getProject();
		if (this.project == null)
			return;
		if (buildFile == null)
			return;
		// An undefined property gives null, which is passed on as it is.
		String mailRecipients = project.getProperty(RECIPIENT_PARAMETER);
		buildFile.addInitProperty(RECIPIENT_PARAMETER, mailRecipients);
		String mailServer = project.getProperty(SERVER_PARAMETER);
		buildFile.addInitProperty(SERVER_PARAMETER, mailServer);

	}
}
