/*
 * Builds a Solaris package from nested Ant elements, writing each control file into the temp
 * directory and recording an "i" line for it in the prototype list as it goes. A nested file set
 * runs pkgproto in the staging directory; its lines join that list, and the staging root is
 * remembered. The shared fail flag makes each later step log and skip. execute writes the
 * prototype file with owner, group and file-property filters applied, runs pkgmk, and, for
 * packages smaller than AR_LIMIT bytes, runs pkgtrans and gzips the result into staging before
 * removing the temp files.
 */
package buildsystem.tasks;

import buildsystem.tasks.element.FileProperty;
import buildsystem.tasks.element.InstallScripts;
import buildsystem.tasks.element.PackageDependencies;
import buildsystem.tasks.element.PackageInfo;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.GZip;
import org.apache.tools.ant.taskdefs.PumpStreamHandler;
import org.apache.tools.ant.types.Commandline;
import org.apache.tools.ant.types.FileSet;

/**
 * Ant task that writes pkginfo, depend, the install scripts and a generated prototype into the
 * temp directory, then runs pkgmk. Nested elements are handled in document order, and once any
 * step sets fail, every later step only logs and returns, and execute fails the build.
 */
public class SolarisPackage extends Task {
  /**
   * Other paths are built by plain concatenation (temp + name), so this must end in "/";
   * setTempDir keeps that rule.
   */
  private String temp = "/tmp/";
  private String staging = "";
  /**
   * Set from the package info; it names both the package directory pkgmk creates under temp and
   * the datastream and .gz files written to staging.
   */
  private String pkg = "";

  /**
   * Written into the fifth and sixth fields of every six-field pkgproto line, replacing whatever
   * pkgproto reported.
   */
  private String owner = "owner";
  private String group = "group";

  private final String PROTOTYPE = "prototype";
  private final String PKGINFO = "pkginfo";
  private final String DEPEND = "depend";
  private final String REQUEST = "request";
  private final String POSTINSTALL = "postinstall";
  private final String PREREMOVE = "preremove";

  /**
   * A size check in execute compares against this, so only packages of Integer.MAX_VALUE bytes or
   * more skip translation and gzip.
   */
  private final int AR_LIMIT = Integer.MAX_VALUE;

  /**
   * Raw prototype lines in the order the nested elements were handled; createPrototype rewrites
   * the file entries when it writes them out.
   */
  private final Vector prototype = new Vector();
  private final Vector fileProperties = new Vector();

  /**
   * Set by any failed step and never cleared except in execute, so one failure stops every later
   * nested element.
   */
  private boolean fail = false;

  public void setTempDir(String temp) {
	// Example: " /var/tmp " becomes "/var/tmp/".
	this.temp = temp.trim();
	if (!this.temp.endsWith("/")) {
	  this.temp = this.temp.concat("/");
	}
  }

  public void setOwner(String owner) {
	this.owner = owner;
  }

  public void setGroup(String group) {
	this.group = group;
  }

  public void addConfiguredPackageInfo(final PackageInfo pkgInfo) {
	if (!checkStatus()) {
	  log("Package info generation aborted due to previous errors.",
		  Project.MSG_ERR);
	  return;
	}

	try {
	  // Assigned before the write, so pkg is known to cleanUp even if the pkginfo file cannot be
	  // created.
	  pkg = pkgInfo.getPkg();

	  PrintWriter pkgInfoFile = new PrintWriter(
		  new BufferedWriter(new FileWriter(temp + PKGINFO)));

	  pkgInfoFile.print(pkgInfo.toString());

	  pkgInfoFile.flush();
	  pkgInfoFile.close();

	  prototype.add("i pkginfo=" + temp + PKGINFO);
	}
	catch (final IOException exc) {
	  log("Cannot create pkginfo file.", Project.MSG_ERR);
	  fail = true;
	}

	log("Configured package info.", Project.MSG_INFO);
  }

  public void addConfiguredPackageDependencies(final PackageDependencies
	  dependencies) {
	if (!checkStatus()) {
	  log("Dependency file generation aborted due to previous errors.",
		  Project.MSG_ERR);
	  return;
	}

	try {
	  final PrintWriter dependFile = new PrintWriter(
		  new BufferedWriter(new FileWriter(temp + DEPEND)));

	  dependFile.print(dependencies.toString());

	  dependFile.flush();
	  dependFile.close();

	  prototype.add("i depend=" + temp + DEPEND);
	}
	catch (final IOException exc) {
	  log("Cannot create depend file.", Project.MSG_ERR);
	  fail = true;
	}

	log("Configured package dependencies.", Project.MSG_INFO);
  }

  public void addConfiguredFileSet(final FileSet fileSet) {
	if (!checkStatus()) {
	  log("Prototype generation aborted due to previous errors.",
		  Project.MSG_ERR);
	  return;
	}

	final ByteArrayOutputStream stdOut = new ByteArrayOutputStream();
	final ByteArrayOutputStream stdErr = new ByteArrayOutputStream();

	final PumpStreamHandler streamHandler = new PumpStreamHandler(stdOut, stdErr);

	final Execute exec = new Execute(streamHandler);
	exec.setAntRun(getProject());

	final Commandline commandLine = new Commandline();
	commandLine.setExecutable("pkgproto");
	// "." makes pkgproto list paths relative to the working directory set below, which is the file
	// set's base directory.
	commandLine.addArguments(new String[] {"."});
	log(commandLine.toString(), Project.MSG_INFO);

	exec.setWorkingDirectory(fileSet.getDir(fileSet.getProject()));
	exec.setCommandline(commandLine.getCommandline());

	int status = -1;
	try {
	  status = exec.execute();
	}
	catch (final IOException exc) {
	  fail = true;
	  log("Creating the prototype failed.  IO error.", Project.MSG_ERR);
	  return;
	}

	if (status != 0) {
	  fail = true;
	  log("Creating the prototype failed.", Project.MSG_ERR);
	  return;
	}

	// StringTokenizer skips empty tokens, so blank output lines never reach the prototype list.
	final StringTokenizer tokenizer = new StringTokenizer(stdOut.toString(),
		"\n");
	while (tokenizer.hasMoreTokens()) {
	  prototype.add(tokenizer.nextToken());
	}

	// This directory becomes pkgmk's -r root and the place pkgtrans and GZip write their output; a
	// later file set replaces it.
	staging = fileSet.getDir(fileSet.getProject()).getPath();
	if (!staging.endsWith("/")) {
	  staging = staging.concat("/");
	}

	log("Successfully added prototype.", Project.MSG_INFO);
  }

  public void addConfiguredFileProperty(final FileProperty property) {
	// Not gated by the fail flag; the properties are only applied when createPrototype runs, so
	// their order relative to the file set does not matter.
	fileProperties.add(property);
  }

  public void addConfiguredInstallScripts(final InstallScripts scripts) {
	if (!checkStatus()) {
	  log("Script addition aborted due to previous errors.", Project.MSG_ERR);
	  return;
	}

	createRequest(scripts.requestScript());
	createPostInstall(scripts.postInstallScript());
	createPreRemove(scripts.preRemoveScript());

	log("Created all the installation scripts.", Project.MSG_INFO);
  }

  private void createRequest(final String script) {
	try {
	  // An empty script adds neither a file nor an "i request" line, so pkgmk never looks for it.
	  if (script.equalsIgnoreCase("")) {return;}

	  log("Creating the request script.", Project.MSG_INFO);

	  final BufferedWriter writer = new BufferedWriter(new FileWriter(temp + REQUEST));

	  writer.write(script);

	  writer.flush();
	  writer.close();

	  prototype.add("i request=" + temp + REQUEST);
	}
	catch (final IOException exc) {
	  fail = true;
	  log("Unable to create the request script.  IO Error.", Project.MSG_ERR);
	}
  }

  private void createPostInstall(final String script) {
	try {
	  if (script.equalsIgnoreCase("")) {return;}

	  log("Creating the post install script.", Project.MSG_INFO);

	  final BufferedWriter writer = new BufferedWriter(new FileWriter(temp + POSTINSTALL));

	  writer.write(script);

	  writer.flush();
	  writer.close();

	  prototype.add("i postinstall=" + temp + POSTINSTALL);
	}
	catch (final IOException exc) {
	  fail = true;
	  log("Unable to create the post install script.  IO Error.",
		  Project.MSG_ERR);
	}
  }

  private void createPreRemove(final String script) {
	try {
	  if (script.equalsIgnoreCase("")) {return;}

	  log("Creating the preremove script.", Project.MSG_INFO);

	  final BufferedWriter writer = new BufferedWriter(new FileWriter(temp + PREREMOVE));

	  writer.write(script);

	  writer.flush();
	  writer.close();

	  prototype.add("i preremove=" + temp + PREREMOVE);
	}
	catch (final IOException exc) {
	  fail = true;
	  log("Unable to create the preremove script.", Project.MSG_ERR);
	}
  }

  public void execute() {
	BuildException failure = null;
	try {
	  if (checkStatus()) {
		createPrototype();
		makePackage();
        // temp + pkg is the directory-format package pkgmk writes under temp because of its -d
        // argument.
        log("The size of transActive is: " + getSize(new File(temp + pkg)),
            Project.MSG_INFO);
        if (getSize(new File(temp + pkg)) < AR_LIMIT) {
      	  translatePackage();
      	  log("Creating " + staging + pkg + ".gz", Project.MSG_INFO);
      	  GZip zipper = new GZip();
      	  zipper.setSrc(new File(staging + pkg));
      	  zipper.setZipfile(new File(staging + pkg + ".gz"));
      	  zipper.execute();
        }
	  }
	  else {
		fail = false; // reset the failure flag
		log("Solaris Package could not exec due to previous errors.",
			Project.MSG_ERR);
		failure = new BuildException("Solaris Package could not exec due to previous errors.");
	  }
	}
	catch (final Exception exc) {
	  // Any exception from the prototype, pkgmk, pkgtrans or gzip step lands here and is wrapped
	  // as the cause of the BuildException.
	  log("Solaris Package could not complete exec due to errors.",
		  -2);
	  failure = new BuildException("Solaris Package could not complete exec due to errors.", exc);
	}

	// Reached after success and after a caught failure, so the temp files are removed either way;
	// a failure then fails the build.
	cleanUp();
	if (failure != null) {
	  throw failure;
	}
  }

  private void createPrototype() throws IOException {
	try {
	  final PrintWriter protoFile = new PrintWriter(
		  new BufferedWriter(new FileWriter(temp + PROTOTYPE)));

	  for (int i = 0; i < prototype.size(); ++i) {
		// Matches lines of six whitespace-separated fields with a numeric fourth, e.g. "f none
		// ./bin/tool 0755 alice staff"; "i pkginfo=..." lines and three-field entries fall to the
		// else branch unchanged.
		final Pattern p = Pattern.compile(
			"^(\\S)\\s(\\S+)\\s(\\S+)\\s(\\d+)\\s(\\S+)\\s(\\S+)$");
		final Matcher m = p.matcher(prototype.get(i).toString());
		if (m.matches()) {
		  // The package's own datastream and .gz, left in staging by an earlier run, stay out.
		  if (m.group(3).matches("(\\./)?" + Pattern.quote(pkg) + "(\\.gz)?")) {
			continue;
		  }
		  // Keeps type, class, path and mode; with owner "root" and group "sys" the example above
		  // becomes "f none ./bin/tool 0755 root sys".
		  String entry = m.group(1) + " " + m.group(2) + " " + m.group(3) + " "
			  + m.group(4) + " " + owner + " " + group;

		  for (int j = 0; j < fileProperties.size(); ++j) {
			// Each property filters the output of the one before, in the order the properties were
			// added.
			entry = ( (FileProperty) fileProperties.get(j)).filter(entry);
		  }

		  protoFile.println(entry);
		}
		else {
		  protoFile.println(prototype.get(i).toString());
		}
	  }

	  protoFile.flush();

	  protoFile.close();

	  log("Prototype file created.", Project.MSG_INFO);
	}
	catch (final IOException exc) {
	  log("Unable to create prototype file.", Project.MSG_ERR);
	  throw exc;
	}
  }

  private void makePackage() throws Exception {
	final Execute exec = new Execute();
	exec.setAntRun(getProject());

	final Commandline commandLine = new Commandline();
	commandLine.setExecutable("pkgmk");
	// The prototype's -r root resolves relative paths against staging; -d puts the package
	// directory under temp, where getSize and pkgtrans expect it; -o lets pkgmk overwrite a
	// package of the same name left from an earlier run.
	commandLine.addArguments(new String[] {
							 "-r", staging, "-d", temp, "-f",
							 temp + PROTOTYPE, "-o"
	});
	log(commandLine.toString(), Project.MSG_INFO);

	exec.setCommandline(commandLine.getCommandline());

	int status = -1;
	try {
	  status = exec.execute();
	}
	catch (final IOException exc) {
	  log("Making the package failed. IO error.", Project.MSG_ERR);
	  throw exc;
	}

	if (status != 0) {
	  log("Making the package failed.", Project.MSG_ERR);
	  // Only the failure matters: execute catches this and throws its own message.
	  throw new Exception("This message is irrelevent");
	}

	log("Making the package succeeded.", Project.MSG_INFO);
  }

  private void translatePackage() throws Exception {
	final Execute exec = new Execute();
	exec.setAntRun(getProject());

	final Commandline commandLine = new Commandline();
	commandLine.setExecutable("pkgtrans");
	commandLine.addArguments(new String[] {
							 "-s", temp, staging + pkg, pkg});
	log(commandLine.toString(), Project.MSG_INFO);

	exec.setCommandline(commandLine.getCommandline());

	int status = -1;
	try {
	  status = exec.execute();
	}
	catch (final IOException exc) {
	  log("Translating the package failed. IO Error.", Project.MSG_ERR);
	  throw exc;
	}

	if (status != 0) {
	  log("Translating the package failed.", Project.MSG_ERR);
	  throw new Exception("This message is irrelevent");
	}

	log("Translating the package succeeded.", Project.MSG_INFO);
  }

  private void cleanUp() {
	// Script, depend and pkginfo files that were never created are reported by deleteFile as
	// missing, and the rest still proceed.
	deleteFile(temp + PKGINFO);
	deleteFile(temp + PROTOTYPE);
	deleteFile(temp + POSTINSTALL);
	deleteFile(temp + PREREMOVE);
	deleteFile(temp + DEPEND);
	deleteFile(temp + REQUEST);

	// without a package name this would be the temp directory itself
	if (!"".equals(pkg)) {
	  deleteFile(new File(temp + pkg));
	}

	log("Cleaned up all temporary files.", Project.MSG_INFO);
  }

  private void deleteFile(final File file) {
	// A missing path is logged and skipped rather than thrown, so cleanUp always works through the
	// whole list.
	if (!file.exists()) {
	  log(file.getAbsolutePath() + " does not exist.", Project.MSG_ERR);
	  return;
	}

	final Delete deleteTask = new Delete();
	deleteTask.setProject(getProject());

	if (!file.isDirectory()) {
	  deleteTask.setFile(file);
	}
	else {
	  // Given a directory, the Delete task removes it with its contents, which the package
	  // directory under temp needs.
	  deleteTask.setDir(file);
	}

	deleteTask.execute();
  }

  private void deleteFile(final String fileName) {
	deleteFile(new File(fileName));
  }

  private boolean checkStatus() {
	return !fail;
  }
  
  /**
   * Adds the lengths of all regular files below a directory, recursively; e.g. a directory holding
   * files of 10 and 20 bytes and a subdirectory with one 5-byte file gives 35.
   */
  private long getSize(final File file) {
    if (!file.isDirectory()) {
      return file.length(); 
    }
    final File[] files = file.listFiles();
    long size = 0;
    for (int i = 0; i < files.length; i++) {
      size += getSize(files[i]);
    }
    return size;
  }    
}
