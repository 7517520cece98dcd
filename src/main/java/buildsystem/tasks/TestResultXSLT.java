package buildsystem.tasks;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.XSLTProcess;
import org.apache.tools.ant.types.FileSet;

/**
 * <p>A task that transforms test result files into SQL files using the
 * bundled unittest.xsl stylesheet.</p>
 */
public class TestResultXSLT extends Task {
  private final Vector files = new Vector();
  private File dest;
  private String testType;

  public void setDest(final File dest) {
	this.dest = dest;
  }

  public void setTestType(final String testType) {
	this.testType = testType;
  }

  /**
   * <p>Adds the file(s) to be processed.</p>
   * @param set a FileSet.
   */
  public void addConfiguredFileSet(final FileSet set) {
	// Names are relative to the set's base directory, which is queued with each of them. They are
	// only queued here and are processed in execute.
	final String[] fileList = set.getDirectoryScanner(getProject()).
		getIncludedFiles();

	for (int i = 0; i < fileList.length; ++i) {
	  files.add(new Object[] {set.getDir(getProject()), fileList[i]});
	}
  }

  public void execute() {
	final File xsltFile = extractXSLT();

	final String fileSeparator = System.getProperty("file.separator");

	Enumeration fileNames = files.elements();
	while (fileNames.hasMoreElements()) {
	  final Object[] entry = (Object[]) fileNames.nextElement();
	  final String file = (String) entry[1];

	  File xmlFile = null;
	  try {
		xmlFile = createFilteredXMLFile(new File((File) entry[0], file));
	  }
	  catch (final IOException exc) {
		log("Unable to process: " + file, -2);
		continue;
	  }

	  // Files whose name does not contain "output" are skipped.
	  if (-1 == file.lastIndexOf("output")) {
		log("Unable to process: " + file, -2);
		xmlFile.delete();
		continue;
	  }

	  // Example: "suite/output/result.xml" gives PATH "suite/" and the output file
	  // dest/suite/output/result.xml.sql.
	  final String path = file.substring(0, file.lastIndexOf("output"));

	  final XSLTProcess xslt = new XSLTProcess();
	  xslt.setProject(getProject());

	  xslt.setStyle(xsltFile.getAbsolutePath());
	  xslt.setIn(xmlFile);
	  xslt.setOut(new File(dest.getAbsolutePath() + fileSeparator + file
		  + ".sql"));

	  final XSLTProcess.Param pathParam = xslt.createParam();
	  pathParam.setProject(getProject());
	  pathParam.setName("PATH");
	  pathParam.setExpression(path.replaceAll("\\\\", "/"));

	  final XSLTProcess.Param testTypeParam = xslt.createParam();
      testTypeParam.setProject(getProject());
	  testTypeParam.setName("TESTTYPE");
      testTypeParam.setExpression(testType);

      log("Processing: " + file, -2);

	  try {
		xslt.execute();
	  }
	  catch (final BuildException exc) {
		// A BuildException with no nested cause is logged itself.
		log((exc.getException() != null ? exc.getException() : exc).toString(), -2);
	  }

	  xmlFile.delete();
	}

	xsltFile.delete();
	// Cleared so that a later execute of the same instance does not process these files again.
	files.clear();
  }

  private File extractXSLT() {
	try {
	  // The stylesheet is resolved on the classpath relative to this class's package. It is copied
	  // into a temp file so XSLTProcess can read it by path.
	  final File xsltFile = File.createTempFile("UNITTEST", "XSLT");

	  try (InputStream xsltInputStream =
		  TestResultXSLT.class.getResourceAsStream("unittest.xsl")) {

		if (xsltInputStream == null) {
		  log("Unable to locate unittest.xsl as a resource.", -2);

		  throw new BuildException("Unable to locate unittest.xsl");
		}

		try (FileOutputStream xsltOutputStream = new FileOutputStream(xsltFile)) {

		  int read = -1;
		  while (-1 != (read = xsltInputStream.read())) {
			xsltOutputStream.write(read);
		  }
		}
	  }

	  return xsltFile;
	}
	catch (final IOException exc) {
	  throw new BuildException("Unable to deploy the XSLT file.");
	}
  }

  /**
   * Copies byte by byte, turning each backslash into "/" and each single quote into \'. Example:
   * a\'b becomes a/\'b. A leading XML declaration, up to its closing '>', is copied as written,
   * so that the parser reads its quotes. Bytes above 127 never equal these characters, so they
   * pass through unchanged.
   */
  private File createFilteredXMLFile(final File xml) throws IOException {
	final File filteredFile = File.createTempFile("UNITTEST", "XML");
	// Both streams are closed also when reading or writing fails.
	try (FileOutputStream xmlOutputStream = new FileOutputStream(filteredFile);
		 InputStream inputStream = new BufferedInputStream(new FileInputStream(xml))) {

	  inputStream.mark(5);
	  boolean declaration = "<?xml".equals(new String(inputStream.readNBytes(5), "ISO-8859-1"));
	  inputStream.reset();

	  int read = -1;
	  while (-1 != (read = inputStream.read())) {
		if (declaration) {
		  xmlOutputStream.write(read);
		  declaration = (read != '>');
		  continue;
		}
		switch ( (char) read) {
		  case '\\': {
			xmlOutputStream.write('/');
			break;
		  }

		  case '\'': {
			xmlOutputStream.write('\\');
			xmlOutputStream.write('\'');
			break;
		  }

		  default: {
			xmlOutputStream.write(read);
			break;
		  }
		}
	  }
	}

	return filteredFile;
  }
}
