package buildsystem.tasks;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.RegularExpression;
import org.apache.tools.ant.types.Substitution;
import org.apache.tools.ant.util.regexp.Regexp;

/**
 * An Ant task which examines a location for directories containing
 * version files (VersionGen.cpp by default). In these files the markers
 * #headerArray and #buildVersion are replaced with the header text and
 * the version.
 *
 * The version can be set directly or derived from a tag by setting the
 * <code>tag</code> attribute of the versiontask.
 *
 * Example useage:
 * <pre>
 * &lt;versiontask
 *     location="${dir.src}"
 *     tag="CODE_9999_20010203"
 *     headerText="..."&gt;
 * &lt;/versiontask&gt;
 * </pre>
 *
 * With this tag the version becomes "20.01.02.03".
 */

public class VersionTask extends Task {
  /** A string indicating where in the version file the version array string
      will be inserted.
	@see #setHeaderText(String)
   */
  public static final String HEADER_TEXT = "#headerArray";
  /** A string indicating where in the version file the version string
      will be inserted.
	@see #setVersion(String)
   */
  public static final String VERSION = "#buildVersion";

  /**
   * The default filename of the file to look for.
   */
  protected static final String DEFAULT_VERSION_FILE_NAME = "VersionGen.cpp";

  // Private Fields //

  /** The location to start looking for version info.
	@see #setLocation(String)
   */
  private String location = null;

  /** The header to add to the version file.
	@see #setHeaderText(String)
   */
  private String headerText = null;

  /** String containing the build number.
	@see #setVersion(String)
   */
  private String version = "uncontrolled";

  /** Filename of the file to look for.
	@see #setVersionFileName(String)
   */
  private String versionFileName = DEFAULT_VERSION_FILE_NAME;

  // Public Methods //

  /**
   * Sets the directory to start looking for VersionGen files.
   *
   * @param location The name of the directory to scan.
   */
  public void setLocation(final String location) {
	this.location = location;
  }

  /**
   * Sets the text that replaces #headerArray in the version file.
   *
   * @param headerText The header text.
   */
  public void setHeaderText(final String headerText) {
	this.headerText = headerText;
  }

  /**
   * Sets the string containing the build number.
   *
   * @param version A string containing the build number.
   */
  public void setVersion(final String version) {
	this.version = version;
  }

  /**
   * Sets alternative version file name.
   *
   * @param versionFileName The name of file to look for.
   */
  public void setVersionFileName(final String versionFileName) {
	this.versionFileName = versionFileName;
  }

  /**
   * Derives the version from a properly formatted tag string and sets the
   * "Major" and "Minor" project properties.
   *
   * @param tag The tag string.
   */
  public void setTag(final String tag) {
	// The tag must match this pattern in full, otherwise the group() calls throw
	// IllegalStateException. Only the last eight digits go into the version.
	final Pattern p = Pattern.compile("CODE_\\d\\d\\d\\d_(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)");
    final Matcher m = p.matcher(tag);
	m.matches();
    version = m.group(1) + ".";
    version = version.
        concat(m.group(2) + ".");
    version = version.
        concat(m.group(3) + ".");
    version = version.
        concat(m.group(4));

    // Example: CODE_9999_20010203 sets Major to "20.01" and Minor to "02.03".
    getProject().setProperty("Major"  ,  m.group(1) + "." +
        m.group(2));
    getProject().setProperty("Minor"  ,  m.group(3) + "." +
        m.group(4));
  }

  /**
   * Called when this task is executed.
   *
   * @exception BuildException Thrown when there's a problem.
   */
  public void execute() throws BuildException {
	// Blank values count as unset. The version stays "uncontrolled" when neither version nor tag
	// is given.
	if (location == null || location.trim().equals("")) {
	  throw new BuildException("Location for " + getOwningTarget() + " not set");
	}
	if (headerText == null || headerText.trim().equals("")) {
	  throw new BuildException("Header Text for " + getOwningTarget() + " not set");
	}
	recursivelyGenerateVersionData(new File(location));
  }

  /**
   * This method recurses through all specified directories looking for files
   * named versionFileName. When one is found, the file is generated
   * using applyVersionNumber().
   *
   * @param location Filesystem location to start recursion.
   * @exception BuildException Thrown when a version file cannot be updated.
   */
  private void recursivelyGenerateVersionData(final File location) throws BuildException {
	// listFiles returns null when the path is not a directory or cannot be read. That case is
	// logged, not thrown.
	final File[] filesInDir = location.listFiles();

	if (filesInDir == null) {
	  log("Invalid directory: " + location, Project.MSG_ERR);
	  return;
	}

	for (int i = 0; i < filesInDir.length; ++i) {
	  // A directory that carries the version file name is searched, not updated.
	  if (filesInDir[i].isFile() && filesInDir[i].getName().
		  equals(versionFileName)) {
		applyVersionNumber(filesInDir[i]);
	  }
	  else if (filesInDir[i].isDirectory()) {
		recursivelyGenerateVersionData(filesInDir[i]);
	  }
	}
  }

  /**
   * Updates the version file by replacing #headerArray with the header text
   * and #buildVersion with the version.
   *
   * This method will _only_ write the file if its content has changed.
   *
   * @param versionFile Filesystem location of the version file.
   * @exception BuildException Error modifying one or more files.
   */
  private void applyVersionNumber(final File versionFile) throws BuildException {
	Reader reader = null;
	Writer writer = null;

	try {
	  reader = new FileReader(versionFile);
	  final BufferedReader br = new BufferedReader(reader);
	  // Only a capacity hint. The byte length can differ from the character count, and the buffer
	  // grows as needed.
	  final int fileLengthInBytes = (int)versionFile.length();
	  final StringBuffer tmpBuf = new StringBuffer(fileLengthInBytes);

	  int readChar = 0;
	  while (true) {
		readChar = br.read();
		if (readChar < 0) {
		  break;
		}
		else {
		  tmpBuf.append((char)readChar);
		}
	  }
	  br.close();
	  reader = null;
	  final String buf = tmpBuf.toString();
	  String newString = buf;
	  // Header text is substituted first, then the version across the whole result. A
	  // #buildVersion marker inside the header text is therefore replaced too.
	  final RegularExpression target = new RegularExpression();
	  final Substitution replacement = new Substitution();
	  target.setPattern(HEADER_TEXT);
	  replacement.setExpression(headerText);
	  Regexp regexp = target.getRegexp(getProject());
	  newString = regexp.substitute(newString, replacement.
		  getExpression(getProject()),
		  Regexp.REPLACE_ALL);

	  target.setPattern(VERSION);
	  replacement.setExpression(version);
	  regexp = target.getRegexp(getProject());
	  newString = regexp.substitute(newString, replacement.
		  getExpression(getProject()),
		  Regexp.REPLACE_ALL);

	  // An unchanged file is not rewritten, which keeps its modification time.
	  if (!newString.equals(buf)) {
		log("Generating version file " + versionFile, Project.MSG_INFO);
		writer = new FileWriter(versionFile);
		final BufferedWriter bw = new BufferedWriter(writer);
		bw.write(newString, 0, newString.length());
		bw.flush();
		bw.close();
		writer = null;
	  }
	  else {
		log("Version file " + versionFile + " is unmodified, not writing.",
			Project.MSG_INFO);
	  }
	}
	catch (final IOException ioe) {
	  // Any read or write error stops the build.
	  throw new BuildException(ioe);
	}
  }
}
