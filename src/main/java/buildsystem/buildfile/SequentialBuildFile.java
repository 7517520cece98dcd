/*
 * Builds a sequential build file. After the base document is built, its XML gains a taskdef named
 * build whose classname is the name returned by AbstractMakeTask.getMakeTask(), and the init
 * target is then filled with the base defaults.
 */
package buildsystem.buildfile;

import buildsystem.buildfile.target.SequentialTarget;
import buildsystem.tasks.AbstractMakeTask;
import buildsystem.tasks.enumerated.BuildConfiguration;

import org.apache.tools.ant.BuildException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SequentialBuildFile extends BuildFile {

	public SequentialBuildFile(String name, String defaultTarget,
			String baseDir, BuildConfiguration configuration)
			throws BuildException {
		super(name, defaultTarget, baseDir, configuration);
	}

	public void addSequentialTarget(SequentialTarget target) {

		super.addTarget(target);
	}

	public void addSequentialTargets(SequentialTarget[] targets) {

		for (int i = 0; i < targets.length; i++) {
			addSequentialTarget(targets[i]);
		}
	}

	protected Document createBuildFileXML() {

		Document d = super.createBuildFileXML();
		getTaskdef(d);
		addInitXML(super.getInitTarget(d));
		return d;
	}
	
	/**
	 * Appended to the project element after the target elements, so the build taskdef follows them
	 * in the document.
	 */
	public void getTaskdef(Document d){
		Element taskdef = d.createElement(
				"taskdef");
		taskdef.setAttribute("name",
				"build");
		String makeTaskClass = AbstractMakeTask.getMakeTask()
				.getName();
		taskdef.setAttribute("classname",
				makeTaskClass);
		d.getDocumentElement().appendChild(taskdef);
	}
}
