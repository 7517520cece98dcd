/*
 * Derives a parallel variant of an existing build file that shares the base file's target vector.
 * It groups the targets into levels by their dependencies and adds a parallelBuild target, made
 * the default, whose ParallelTarget elements call this file's targets by name. When the XML is
 * produced, the base file contributes its taskdefs and init defaults. Depends attributes are then
 * stripped from every target except parallelBuild, which alone keeps the ordering.
 */
package buildsystem.buildfile;

import buildsystem.buildfile.target.AntElement;
import buildsystem.buildfile.target.ParallelTarget;
import buildsystem.buildfile.target.Target;

import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParallelBuildFile extends BuildFile {
	private ParallelTarget parallelTarget;
	private BuildFile baseBuildFile;
	public ParallelBuildFile(BuildFile bF) throws BuildException {
		super("Parallel"+bF.getName(),bF.getDefaultTarget(),bF.getBaseDir(),bF.getConfiguration());
		baseBuildFile = bF;
		// The vector is shared, not copied, so removing dependencies and adding parallelBuild
		// below also change the base file's targets.
		this.targetVector = bF.getTargetVector();
		translateBuildFile();
	}
	
	protected Document createBuildFileXML() {
		Document d = super.createBuildFileXML();
		baseBuildFile.getTaskdef(d);
		baseBuildFile.addInitXML(super.getInitTarget(d));
		removeInitDependency(d);
		return d;
	}
	
	/**
	 * Removes the depends attribute from every target element except parallelBuild, including the
	 * init target itself.
	 */
	private void removeInitDependency(Document d){
		NodeList list = d
				.getElementsByTagName("target");
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).hasAttributes()&&list.item(i).getNodeType()==Node.ELEMENT_NODE){
				System.out.println(((Element) list.item(i)).getAttribute("name"));
				if (((Element) list.item(i)).getAttribute("name") != null&&!((Element) list.item(i)).getAttribute("name").equals("parallelBuild")) {
					((Element)list.item(i)).removeAttribute("depends");
				}
			}
		}
		
	}
		
	private void translateBuildFile() {
		buildParallelTarget();
		addTarget(parallelTarget);
		setDefaultTarget("parallelBuild");
	}

	/**
	 * Peels targets off level by level. For example, A has no dependencies, B depends on A, and C
	 * depends on A and B: pass one takes A and removes it from B and C, pass two takes B, and pass
	 * three takes C, giving three parallel elements. A pass takes only targets that were already
	 * free when its scan ran, because dependencies are removed after the scan. If a pass takes
	 * nothing, the remaining targets lose all their dependencies and all go into the next pass.
	 */
	private void buildParallelTarget() {
		Vector added = new Vector();
		Vector toBeAdded = new Vector();
		parallelTarget = new ParallelTarget("parallelBuild",
				new String[] {}, 4);
		for (int i = 0; i < this.targetVector.size(); i++) {
			//get rid of init dependencies
			((Target) targetVector.elementAt(i))
					.removeDependency("init");
			toBeAdded.add(targetVector.elementAt(i));
		}
		while (toBeAdded.size() > 0) {
			for (int i = 0; i < toBeAdded.size(); i++) {
				//go to next level in parallel build
				//add all without dependencies
				//remove from toBeAdded vector
				if (((Target) toBeAdded.elementAt(i))
						.getDependencyVector().size() == 0) {
					added.add(toBeAdded.elementAt(i));
					toBeAdded.removeElementAt(i);
					i--;//go back to that element if it was removed
				}
			}
			this.parallelTarget.addParallelElement();
			System.out.println("Adding New Parallel Element");
			//add all these new targets to an element
			for (int i = 0; i < added.size(); i++) {
				parallelTarget.addTargetToParallelElement(new AntElement(
						this.name, ((Target) added.elementAt(i)).getName()));
				System.out.println("Adding Parallel Target: "
						+ ((Target) added.elementAt(i))
								.getName());
				for (int j = 0; j < toBeAdded.size(); j++) {
					((Target) toBeAdded.elementAt(j))
							.removeDependency(((Target) added
									.elementAt(i)).getName());
				}
			}
			//check for circular dependencies
			if (toBeAdded.size() > 0 && added.size() == 0) {
				for (int i = 0; i < toBeAdded.size(); i++) {
					System.out.println("Target: "
							+ ((Target) toBeAdded.elementAt(i))
									.getName()
							+ " Still exsists in the to be added, but has dependencies");
					System.out.println("Its dependencies are: '"
							+ ((Target) toBeAdded.elementAt(i))
									.getDependencyList() + "'");
					System.out
							.println("MakeFile must have circle or double dependencies");
					((Target) toBeAdded.elementAt(i))
							.removeAllDependencies();
				}
			}
			added.clear();
		}
	}
}
