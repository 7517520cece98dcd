/*
 * Reads a configuration file, either a workspace or a makefile, turns it into Project targets and
 * builds meta targets over them. The constructor runs the steps in a fixed order: parseFile picks
 * the parser from the first line, createTargets drops targets matching the exclude patterns,
 * fixDependencies restores dropped targets that a kept target names directly, and
 * createMetaTargets adds the "build" target and the directory targets and prunes their lists.
 * Messages are collected as LogLine entries in logList and are read through getLog.
 */
package buildsystem.project;

import buildsystem.log.LogLine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.tools.ant.util.StringUtils;

/**
 * Parses a Microsoft Developer Studio workspace or a makefile to find targets
 * and their dependencies.
 */

public class ProjectConfiguration {
	private static String PROJECT = "Project:";
	private static String DEPENDENCY_NAME = "Project_Dep_Name"; 
	private static final String PROJECT_NAME = "PROJ_NAME";
	private static final String PROJECT_DEPS = "DEPENDENT_LIBRARIES";
	private static final String PROJECT_ROOT = "PROJ_ROOT_DIR";
	private static final String PROJECT_ROOT_VAR = "$(PROJ_ROOT_DIR)";
	private static String BUILD_ALL_TARGET_NAME = "build";

	private Project[] targetList;
	private Project[] metaTargetList;
	private Vector logList;
	private String configurationFile;
	

	public ProjectConfiguration(String basedir, String file, String[] excludePatterns, String[] directoryTargets) throws FileNotFoundException, IOException {
		this.configurationFile = file;
		// logList must exist before parseFile runs, because every later step logs.
		logList = new Vector();
	
		Hashtable cppTargetHash = parseFile(basedir, file);
		targetList = createTargets(cppTargetHash, excludePatterns);
		metaTargetList = createMetaTargets(targetList, directoryTargets);

	}

	public Project[] getTargets() {
		return targetList;
	}

	public Project[] getMetaTargets() {
		return metaTargetList;
	}

	public String getMainTargetName() {
		return BUILD_ALL_TARGET_NAME;
	}


	private Hashtable parseFile(String basedir, String file) throws FileNotFoundException, IOException {
		Hashtable targetHash = null;
	
		log("Parsing file: " + file, org.apache.tools.ant.Project.MSG_INFO);

		// Only the first line is read here, and the chosen parser reopens the file from the start.
		BufferedReader in = new BufferedReader(new FileReader(new File(basedir, file)));
		String firstLine = in.readLine();
		in.close();

		if (firstLine.startsWith("Microsoft")) { // workspace files start with a "Microsoft" header
			targetHash = parseWorkspace(basedir, file);
		} else {
			targetHash = parseMakefile(basedir, file);
		}

		return targetHash;
	}


	
	private Project[] createTargets(Hashtable targetHash, String[] excludePatterns) {
		Hashtable targets = new Hashtable();

		Enumeration targetNames = targetHash.keys();
		while (targetNames.hasMoreElements()) {
			String name = (String) targetNames.nextElement();
			Project target = (Project) targetHash.get(name);

			boolean include = true;
			for (int i = 0; ((excludePatterns != null) && (i < excludePatterns.length)); i++) {
				// Pattern.matches needs the whole name or location to match: "test" excludes only
				// a target named exactly test, while ".*test.*" excludes any name or location
				// containing it.
				if (Pattern.matches(excludePatterns[i], name) || (Pattern.matches(excludePatterns[i], target.getLocation()))) {
					include = false;
					log("Skipping target: " + name + ", It matches exclude pattern: " + excludePatterns[i], org.apache.tools.ant.Project.MSG_INFO);
					break;
				}
			}
			if (include) {
				targets.put(name, target);
				// Kept targets leave targetHash, so afterwards it holds only the skipped ones,
				// which is what fixDependencies searches.
				targetHash.remove(name);
				log("Adding target: " + name, org.apache.tools.ant.Project.MSG_INFO);
			}
		}
		targets = fixDependencies(targetHash, targets);
		
		targetNames = targets.keys();
		// The array follows the Hashtable's key order, not the order of the file.
		Project[] targetList = new Project[targets.size()];
		for (int i = 0; i < targetList.length; i++) {
			String name = (String) targetNames.nextElement();
			targetList[i] = (Project) targets.get(name);
		}
		return targetList;
	}

	/**
	 * Skipped targets that included targets depend on are moved
	 * back into the target list.
	 */
	private Hashtable fixDependencies(Hashtable targetHash, Hashtable targetList) {
		Enumeration targetListNames = targetList.keys();
		while (targetListNames.hasMoreElements()) {
			String ListName = (String) targetListNames.nextElement();
			// Only the direct dependency names of each kept target are checked against the skipped
			// ones.
			String[] depList = ((Project) targetList.get(ListName)).getDependencies();
			for (int j = 0; j < depList.length; j++) {
				String name = depList[j];
				Project skippedTarget = (Project) targetHash.get(name);
				if (skippedTarget != null) {
					targetList.put(name, skippedTarget);
					targetHash.remove(name);
					log("Adding previously skipped target: " + name + 
                             " It is needed by: "  + ListName, org.apache.tools.ant.Project.MSG_INFO);
				}
			}
		}
		return targetList;
	}

	//				creates directory meta targets if needed and the main build target, returns metaTargets
	private Project[] createMetaTargets(Project[] targets, String[] directoryTargets) {
		// collect the names of all targets
		String[] targetNames = new String[targets.length];
		for (int i = 0; i < targetNames.length; i++) {
			targetNames[i] = targets[i].getName();
		}

		// The build target has no file and depends on every kept target; directory targets that
		// match anything are added to it below.
		Project build = Project.getProject(BUILD_ALL_TARGET_NAME, null);
		build.addDependencies(targetNames);
		
		Project[] metaTargets;
			if(directoryTargets != null) {
			int realTargets = 0;
			Vector metaTargetsVector = new Vector();

			for (int i = 0; i < directoryTargets.length; i++) {
				Project target = createDirectoryTarget(targets, directoryTargets[i]);
				// A directory pattern that matches no target gives an empty target, which is left
				// out of the array and of build's dependencies.
				if (target.getDependencies().length > 0) {
					realTargets++;
					metaTargetsVector.add(target);
					build.addDependency(directoryTargets[i]);
					log("Adding metatarget: " + target.getName(), org.apache.tools.ant.Project.MSG_INFO);
				}
			}
			// The array is one longer than the kept directory targets because slot 0 is reserved
			// for build.
			metaTargets = new Project[metaTargetsVector.size() + 1];
			for (int i = 0; i < metaTargetsVector.size(); i++) {
				metaTargets[i + 1] = (Project) metaTargetsVector.get(i);
			}
		} else {
			metaTargets = new Project[1];
		}
		metaTargets[0] = build;
		
		for (int i = 0; i < metaTargets.length; i++) {
			// Pruning build drops targets reached through a directory target. Example: with
			// targets lib and app and a directory target src that depends on app, build's list
			// [lib, app, src] becomes [lib, src].
			metaTargets[i].removeExtraneousDependencies();
		}

		return metaTargets;
	}

/**								builds or finds	the target for a directory,
	which depends on every target located in that directory or whose file name contains directoryPattern */
	private Project createDirectoryTarget(Project[] targets, String directoryPattern) {
		// The directory target is registered under the pattern itself, so that is the name build
		// depends on.
		Project dirTarget = Project.getProject(directoryPattern, null);   
		
		for (int i = 0; i < targets.length; i++) {
			Project currentTarget = targets[i];
			// A match is a location with the pattern as a whole backslash-delimited component,
			// such as "code\src\app" for "src", or a file path containing the pattern in any
			// letter case.
			if ((currentTarget.getLocation().indexOf('\\' + directoryPattern + '\\') > -1) ||
						(currentTarget.getFile().toLowerCase().indexOf(directoryPattern.toLowerCase()) > -1)) {
				dirTarget.addDependency(currentTarget.getName());
			}
		}
		return dirTarget;
	}

	/*
	 * Adds a log message to the log list.
	 */
	private void log(String message, int logLevel) {
		logList.add(new LogLine(message, logLevel));
	}

	public Vector getLog() {
		return logList;
	}

//		Parses a workspace file. Result is a Hashtable: "name of target" => "target"
	private Hashtable parseWorkspace(String basedir, String DSWFile) throws FileNotFoundException, IOException {
		String projectName;
		String projectLocation;
		String dep;
		Hashtable targetHash = new Hashtable();

		String temp = new File(DSWFile).getParent();
		String dswPath = "";
		if (temp != null) {    
			dswPath = temp;      
		}

		BufferedReader in = new BufferedReader (new FileReader(new File(basedir, DSWFile)));
		try {
			String line = in.readLine();
			// Dependency lines are attached to the target from the most recent "Project:" line.
			String currentTarget = "NONE";
			while (line != null) {

				if (line.startsWith(PROJECT)) { // "Project:" starts the description of a new target
					// join lines continued with a trailing backslash
					while (line.charAt(line.length()-1) == '\\') {
						line = line.substring(0,line.length()-1);
						line = line + in.readLine();
					}

					int start = line.indexOf('\"') + 1;
					int end = line.indexOf('\"', start);
					// Example: for Project: "app"=".\app\app.dsp" - Package Owner=<4>, the name is
					// app, and the text between the first '=' and " -", with its quotes stripped,
					// is .\app\app.dsp.
					projectName = line.substring(start,end);
				
					currentTarget = projectName;

					start = line.indexOf('=') + 1;
					end = line.indexOf(" -",start);
					projectLocation = line.substring(start, end);
					projectLocation = StringUtils.replace(projectLocation, "\"", "");
					projectLocation = StringUtils.replace(projectLocation, "'", "");

					// Each target records the workspace file itself as its file, so getLocation
					// returns the workspace's directory for all of them.
					targetHash.put(currentTarget, Project.getProject(projectName, DSWFile));
				} else if (line.trim().startsWith(DEPENDENCY_NAME)) {
						dep = StringUtils.replace(line, DEPENDENCY_NAME, "");
						// Example: "    Project_Dep_Name lib" leaves "lib".
						dep = dep.trim();
						((Project) targetHash.get(currentTarget)).addDependency(dep);
				}
				line = in.readLine();
			}
		} finally {
			// Closed also when a malformed line makes parsing throw.
			in.close();
		}
		return targetHash;
	}

/**					Parses a makefile for the project name, the project root directory
					and the dependent libraries.
*/
	private Hashtable parseMakefile(String codeRoot, String makefileName) throws FileNotFoundException, IOException {
		String dep;
		Hashtable targetHash = new Hashtable();
		// A makefileName with no platform file separator is in codeRoot itself, location ".".
		int separator = makefileName.lastIndexOf(System.getProperty("file.separator"));
		String location = (separator < 0) ? "." : makefileName.substring(0, separator);
		File makeFile = new File(codeRoot, makefileName);

		BufferedReader in = new BufferedReader (new FileReader(makeFile));

		String line;
		// Stays "./" when the makefile has no PROJ_ROOT_DIR line.
		String projectRootRelPath = "./";
		line = in.readLine();
		String name = null;
		Vector dependencies = new Vector();
		
		while (line != null) {
			if (line.startsWith(PROJECT_NAME)) {
				line = StringUtils.replace(line, PROJECT_NAME, "");
				line = StringUtils.replace(line , "=" , "");
				name = line.trim();
				
			} else if (line.startsWith(PROJECT_ROOT)) {
				line = StringUtils.replace(line, PROJECT_ROOT, "");
				line = StringUtils.replace(line , "=" , "");
				// Example: "PROJ_ROOT_DIR = ../.." gives "../../".
				projectRootRelPath = line.trim() + "/";
			} else if (line.startsWith(PROJECT_DEPS)) {
				String depstr = "";
				while ((line != null) && (!line.trim().equals(""))) {     // the list ends at an empty line
					// Lines are joined with no separator; the backslashes at their ends become the
					// spaces between names below.
					depstr = depstr + line;
					line = in.readLine();
				}

				depstr = StringUtils.replace(depstr, "\\", " ");
				depstr = StringUtils.replace(depstr, PROJECT_DEPS, " ");
				depstr = StringUtils.replace(depstr, "=", " ");
				// Example: "DEPENDENT_LIBRARIES = $(PROJ_ROOT_DIR)/libs/util \" is reduced to the
				// token "libs/util".
				depstr = StringUtils.replace(depstr, PROJECT_ROOT_VAR + '/', " ");

				StringTokenizer list = new StringTokenizer(depstr, " ");
				while (list.hasMoreTokens()) {
					String token = list.nextToken();
					token = token.trim();
					if (!token.equals("")) {
						// The dependency's makefile has the same file name inside the token's
						// directory, e.g. codeRoot/app/../..//libs/util/Makefile; the doubled
						// slashes still resolve as one separator.
						String depMakeFileName = codeRoot + '/' + location + '/' + projectRootRelPath + '/' + token + '/' + makeFile.getName();
						dep = getProjectName(depMakeFileName);

						if (dep != null) {
							dependencies.add(dep);
							// Registering the dependency by name lets removeExtraneousDependencies
							// follow it, though it is not added to targetHash.
							Project.getProject(dep, depMakeFileName);    
						}
					}
				}
			}
			// After a dependency block, line holds the blank line that ended it, and this read
			// moves past it.
			line = in.readLine();
		}
		in.close();
		if (name == null) {     // no PROJ_NAME - use the directory
			name = location;
		}
		// One makefile always yields exactly one target, whose dependencies are the names
		// collected above.
		Project target = Project.getProject(name, makefileName);
		target.addDependencies((String[]) dependencies.toArray(new String[0]));
		targetHash.put(name, target);
		return targetHash;
	}

/**						 Reads the PROJ_NAME value of the given makefile;
		null if the file does not exist or has no PROJ_NAME line.
*/
	private static String getProjectName(String makeFileName) throws FileNotFoundException, IOException {
		File depFile = new File(makeFileName);
		String depName = null;

		if (depFile.exists()) {
			BufferedReader in = new BufferedReader(new FileReader(depFile));
			
			String line = in.readLine();
			// Only the first line starting with PROJ_NAME is used.
			while ((line != null) && (!line.startsWith(PROJECT_NAME))) {
				line = in.readLine();
			}
			if (line != null) {
				line = StringUtils.replace(line, PROJECT_NAME, "");
				// Every '=' on the line is removed, not just the first, before trimming.
				line = StringUtils.replace(line, "=", "");
				depName = line.trim();
			}
			in.close();
		}
		return depName;
	}



}
