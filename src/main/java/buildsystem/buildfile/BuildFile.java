/*
 * Models an Ant project and renders it as an XML build file. Targets, init properties and default
 * dependencies are collected through the add methods. createBuildFileXML then builds a DOM whose
 * project element holds an init target, a version taskdef and one target element per Target, in
 * the order the targets were added. Dependencies recorded through addDefaultDependency are applied
 * both to targets already held and to each target added later. printXML serializes the document
 * through a pipe to a writer thread, which rewrites escaped quotes as it saves the file.
 */
package buildsystem.buildfile;

import buildsystem.buildfile.target.Target;
import buildsystem.tasks.enumerated.BuildConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.util.DOMElementWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BuildFile {

	protected String name;

	private String defaultTarget;

	private String baseDir;

	/**
	 * Holds Target objects in insertion order. ParallelBuildFile replaces it with its base file's
	 * vector, so a target added through either file appears in both.
	 */
	protected Vector targetVector;

	private BuildConfiguration configuration;

	/**
	 * Maps property name to value, and neither is ever null because addInitProperty drops such
	 * pairs. The property elements come out in the table's enumeration order, not insertion order.
	 */
	private Hashtable initProperties;

	/**
	 * Dependency names given to every target: each entry is added to the targets present when it
	 * is recorded and to each target passed to addTarget afterwards.
	 */
	protected Vector defaultDependencyVector = new Vector();

	public BuildFile(String name, String defaultTarget, String baseDir,
			BuildConfiguration configuration) throws BuildException {

		this.name = name;
		this.defaultTarget = defaultTarget;
		this.baseDir = baseDir;
		this.configuration = configuration;
		targetVector = new Vector();
		initProperties = new Hashtable();
	}

	/**
	 * A null name or value is ignored without error, and a repeated name replaces the earlier
	 * value.
	 */
	public void addInitProperty(String name, String value) {

		if (name != null && value != null) {
			initProperties.put(name, value);
		}
	}

	public void addTarget(Target target) {

		targetVector.add(target);
		for(int i =0;i<defaultDependencyVector.size();i++){
			target.addDependency((String)defaultDependencyVector.elementAt(i));
		}
	}

	public void addTargets(Target[] targets) {

		for (int i = 0; i < targets.length; i++) {
			addTarget(targets[i]);
		}
	}

	/**
	 * Appends Ant defaults to the given init target: dirs.base pointing at the project base
	 * directory, DefaultConfiguration taken from this file's configuration, and then three
	 * conditions. An Ant condition wrapping not/isset sets its property only while that property
	 * is unset. So Action defaults to BUILD, Configuration to ${DefaultConfiguration} and Purify
	 * to false, while values already set, such as those given on the command line, are kept.
	 */
	public void addInitXML(Element initTarget) {

		Element tempProperty = initTarget.getOwnerDocument().createElement(
				"property");
		tempProperty.setAttribute("name",
				"dirs.base");
		tempProperty.setAttribute("value", "${basedir}");
		initTarget.appendChild(tempProperty);
		
		tempProperty = initTarget.getOwnerDocument().createElement(
				"property");
		tempProperty.setAttribute("name",
				"DefaultConfiguration");
		tempProperty.setAttribute("value", this.getConfiguration()
				.getValue());
		initTarget.appendChild(tempProperty);

		Element tempCondition = initTarget.getOwnerDocument().createElement(
				"condition");
		tempCondition.setAttribute("property",
				"Action");
		tempCondition.setAttribute("value",
				"BUILD");
		initTarget.appendChild(tempCondition);
		Element tempNot = initTarget.getOwnerDocument().createElement(
				"not");
		tempCondition.appendChild(tempNot);
		Element tempIsset = initTarget.getOwnerDocument().createElement(
				"isset");
		tempIsset
				.setAttribute("property", "Action");
		tempNot.appendChild(tempIsset);

		tempCondition = initTarget.getOwnerDocument().createElement(
				"condition");
		tempCondition.setAttribute("property",
				"Configuration");
		tempCondition.setAttribute("value",
				"${DefaultConfiguration}");
		initTarget.appendChild(tempCondition);
		tempNot = initTarget.getOwnerDocument().createElement(
				"not");
		tempCondition.appendChild(tempNot);
		tempIsset = initTarget.getOwnerDocument().createElement(
				"isset");
		tempIsset.setAttribute("property",
				"Configuration");
		tempNot.appendChild(tempIsset);

		tempCondition = initTarget.getOwnerDocument().createElement(
				"condition");
		tempCondition.setAttribute("property",
				"Purify");
		tempCondition.setAttribute("value",
				Boolean.toString(false));
		initTarget.appendChild(tempCondition);
		tempNot = initTarget.getOwnerDocument().createElement(
				"not");
		tempCondition.appendChild(tempNot);
		tempIsset = initTarget.getOwnerDocument().createElement(
				"isset");
		tempIsset.setAttribute("property",
				"Purify");
		tempNot.appendChild(tempIsset);
	}

	public String getName() {

		return name;
	}

	/**
	 * Names come back in the order the targets were added, and an empty file gives an empty array.
	 */
	public String[] getTargetList() {

		String[] list = new String[targetVector.size()];
		for (int i = 0; i < targetVector.size(); i++) {
			list[i] = ((Target) targetVector.elementAt(i)).getName();
		}
		return list;
	}

	public String getDefaultTarget() {

		return defaultTarget;
	}

	public String getBaseDir() {

		return baseDir;
	}

	/**
	 * The document is written into a pipe that a second thread drains into the file. Writing and
	 * reading a pipe in one thread can block once its buffer fills. A failure on either side is
	 * thrown as a BuildException once the thread has ended.
	 */
	public void printXML(File outputFile) {

		PipedOutputStream pipeOutput = new PipedOutputStream();
		// Stays null when connecting the pipe fails, so the cleanup and thread checks below are
		// skipped in that case.
		WriterThread t = null;
		IOException failure = null;
		try {
			DOMElementWriter domWriter = new DOMElementWriter();
			Document d = createBuildFileXML();

			PipedInputStream pipeInput = new PipedInputStream(
					pipeOutput);

			t = new WriterThread(this, pipeInput, outputFile);
			t.start();
			domWriter.write(d.getDocumentElement(),
					pipeOutput);
			pipeOutput.flush();
			pipeOutput.close();
			// Returns only once the thread has written and closed the file.
			t.join();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it.
			Thread.currentThread().interrupt();
		} catch (FileNotFoundException e) {
			failure = e;
		} catch (IOException ex) {
			failure = ex;
		}
		if (failure != null && t != null) {
			// Closing the pipe ends the thread's input; when the thread failed first, its failure
			// is the cause.
			try {
				pipeOutput.close();
				t.join();
			} catch (Exception e) {
			}
		}
		// The thread's failure takes precedence over the one caught on this side.
		if (t != null && t.failure != null) {
			failure = t.failure;
		}
		if (failure != null) {
			throw new BuildException("Unable to write " + outputFile + ": " + failure.getMessage(), failure);
		}
	}

	/**
	 * Drains the pipe one line at a time into outputFile and ends each line with \n, whatever
	 * separator the pipe held. It records an IOException in failure instead of throwing it,
	 * because run cannot throw a checked exception.
	 */
	static class WriterThread extends Thread {
		PipedInputStream pipeInput;

		File outputFile;
		private final BuildFile buildFile;
		// Set when reading the pipe or writing the file fails; printXML reads it after join.
		IOException failure;

		public WriterThread(BuildFile buildFile,PipedInputStream pipeInput, File outputFile) {
			this.buildFile = buildFile;
			this.pipeInput = pipeInput;
			this.outputFile = outputFile;
		}

		public void run() {
			FileWriter writer = null;
			try {
				BufferedReader buff = new BufferedReader(
						new InputStreamReader(pipeInput));
			
				writer = new FileWriter(outputFile);
				String tempString = buff.readLine();
				while (tempString != null) {
					// Only lines holding an escaped quote are changed. Every literal double quote
					// becomes a single quote, then each &quot; becomes a double quote. For
					// value="say &quot;hi&quot;" the line becomes value='say "hi"'. Swapping the
					// two steps would turn the restored quotes into single quotes as well.
					if (tempString.indexOf("&quot;") != -1) {
						tempString = tempString.replaceAll("\"", "'");
						tempString = tempString.replaceAll("&quot;", "\"");
					}
					writer.write(tempString + "\n");
					tempString = buff.readLine();
				}
				writer.flush();
				writer.close();	
			} catch (IOException ex) {
				failure = ex;
				// Closing the pipe stops the document's writer from waiting on it, and closing the
				// file releases it.
				try {
					pipeInput.close();
					if (writer != null) {
						writer.close();
					}
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Compares the name with every held target and throws BuildException when none matches,
	 * leaving the old default unchanged. A target must therefore be added before it can become the
	 * default.
	 */
	public void setDefaultTarget(String defaultTarget) {

		boolean found = false;
		for (int i = 0; i < targetVector.size(); i++) {
			if (((Target) targetVector.elementAt(i)).getName().equals(
					defaultTarget)) {
				this.defaultTarget = defaultTarget;
				found = true;
			}
		}
		if (!found) {
			throw new BuildException("target doesn't exsist");
		}
	}

	/**
	 * Records the name for targets added later and adds it to each target already held. A name
	 * given twice is stored twice in the vector.
	 */
	protected void addDefaultDependency(String string) {
		defaultDependencyVector.add(string);
		for (int i =0; i< targetVector.size();i++){
			((Target)targetVector.elementAt(i)).addDependency(string);
		}
		//add to predefs for future target creation
		//add to current targets	
	}

	/**
	 * createDocument supplies the project element, the init target and the properties, then the
	 * version taskdef is appended, then one target element per Target. Each element is attached to
	 * the document before populateTarget fills it. Subclasses call this first and add to the
	 * result.
	 */
	protected Document createBuildFileXML() {

		Document d = createDocument();
//		run task defs here
		Element taskdef = d.createElement(
				"taskdef");
		taskdef.setAttribute("name", "version");
		taskdef
				.setAttribute("classname",
						"buildsystem.tasks.VersionTask");
		d.getDocumentElement().appendChild(taskdef);
		for (int i = 0; i < targetVector.size(); i++) {
			Element target = d.createElement(
					"target");
			d.getDocumentElement().appendChild(target);
			((Target) targetVector.elementAt(i)).populateTarget(target);
		}
		return d;
	}

	protected BuildConfiguration getConfiguration() {

		return configuration;
	}

	/**
	 * Returns the first target element named init in document order and prints every scanned
	 * target name to standard output. When none exists, it appends a new init target and makes
	 * init a default dependency of every current and later target. On a document that already has
	 * init, it therefore only prints and returns.
	 */
	protected Element getInitTarget(Document d) {

		NodeList list = d
				.getElementsByTagName("target");
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).hasAttributes()&&list.item(i).getNodeType()==Node.ELEMENT_NODE){
				System.out.println(((Element) list.item(i)).getAttribute("name"));
				if (((Element) list.item(i)).getAttribute("name") != null&&((Element) list.item(i)).getAttribute("name").equals("init")) {
					return (Element) list.item(i);
				}
			}
		}
		Element initTarget = d.createElement("target");
		d.getDocumentElement().appendChild(initTarget);
		initTarget.setAttribute("name", "init");
		addDefaultDependency("init");
		return initTarget;
	}
	
	/**
	 * Hook for subclasses to add taskdef elements, and the base version adds none.
	 * ParallelBuildFile calls it on its base file, so a SequentialBuildFile base contributes its
	 * own taskdef.
	 */
	public void getTaskdef(Document d){
	}

	/**
	 * Returns the live vector rather than a copy, so changes made through it show up in this file.
	 */
	public Vector getTargetVector() {

		return targetVector;
	}

	/**
	 * Creates a document whose root project element carries name, default and basedir, then adds
	 * the init target and one property element per init property. The new document has no target
	 * elements yet, so getInitTarget always creates init here and registers it as a default
	 * dependency.
	 */
	private Document createDocument() {

		DocumentBuilder xmlBuilder;
		DocumentBuilderFactory factory;
		Document doc;
		
		try {
			//Set up the XML document
			factory = DocumentBuilderFactory.newInstance();
			xmlBuilder = factory.newDocumentBuilder();
			xmlBuilder.getDOMImplementation();
			doc = xmlBuilder.newDocument();
			Element project = doc.createElement("project");
			doc.appendChild(project);
			//set up attributes for project
			doc.getDocumentElement().setAttribute("name", name);
			doc.getDocumentElement().setAttribute("default",
					defaultTarget);
			doc.getDocumentElement().setAttribute("basedir",
					baseDir);
			//on generic init target		
			Element initTarget = getInitTarget(doc);
			//add properties
			Enumeration keys = initProperties.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = (String) initProperties.get(key);
				Element newChildElement = doc
						.createElement("property");
				newChildElement.setAttribute("name", key);
				newChildElement.setAttribute("value", value);
				initTarget.appendChild(newChildElement);
			}
		} catch (ParserConfigurationException ex) {
			// A parser setup failure is rethrown as Ant's unchecked BuildException carrying only
			// the message text.
			throw new BuildException(ex.toString());
		}
		return doc;
	}

}
