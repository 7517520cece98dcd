/*
 * Records build targets in a static registry keyed by name, shared by all instances, and each
 * target keeps an ordered list of the names it depends on with no duplicates. A target is
 * registered when it is constructed, so the name lookups in removeExtraneousDependencies find any
 * target created earlier under that name. Names with no registered target are treated as leaves.
 * Once the lists are filled, removeExtraneousDependencies trims a list down to the entries not
 * already reached through another listed dependency.
 */
package buildsystem.project;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Project represents a build target.
 * It holds the names of the targets it depends on.
 */

public class Project {
	/**
	 * Maps each name to the Project most recently constructed with it, because put replaces any
	 * earlier entry.
	 */
	private static final Hashtable projectTargets = new Hashtable();
	private String name;
	private String file;
	private Vector dependencyList;

	/**
	 * Gives null for a name with no registered target, which is where removeExtraneousDependencies
	 * stops recursing.
	 */
	private static Project getProject(String name) {
		return (Project)projectTargets.get(name);
	}

	/**
	 * Only the names are compared; file and dependencies are ignored, and a non-Project argument
	 * gives false.
	 */
	public boolean equals(Object obj) {
		try {
			Project target = (Project)obj;
			if (!name.equals(target.name))
				return false;
			else
				return true;
		} catch (ClassCastException exc) {
			return false;
		}
	}
	
	public static Project getProject(String name, String file) {
		if (projectTargets.contains(name)) {
			return (Project)projectTargets.get(name);
		} else {
			return new Project(name, file);
		}
	}

	private Project(String name, String file) {
		this.name = name;
		this.file = file;
		dependencyList = new Vector();
		projectTargets.put(name, this);
	}

public String getName() {
	return name;
}

public String getLocation() {
	// A bare file name such as "Makefile" has no parent, so the location is "" rather than null.
	String temp = new File(file).getParent();
	if (temp != null) {
		return temp;
	} else {
		return "";
	}
}

public String getFile() {
	return file;
}

public String[] getDependencies() {
	return (String[]) (dependencyList.toArray(new String[0]));
}

public void addDependency(String dependency) {
	// indexOf compares with equals, so a name already in the list is not added twice.
	if (-1 == dependencyList.indexOf(dependency)) {
		dependencyList.add(dependency);
	}
}

public void addDependencies(String[] dependencies) {
	if (dependencies != null) {
		for (int i = 0; i < dependencies.length; i++) {
			addDependency(dependencies[i]);
		}
	} else {
		return;
	}
}


public void removeDependency(String dependency) {
	dependencyList.remove(dependency);
}

public String toString() {
	String returnStr = "Project Target: " + name + " Location: " + getLocation() + "\nDependency List:\n";
	for (int i = 0; i < dependencyList.size(); i++) {
		returnStr = returnStr + "\t" + dependencyList.elementAt(i) + "\n";
	}
	return returnStr;
}

/**
 * This method for this target removes any dependencies which are dependencies of
 * targets this target depends on.
 * Returns a list of all dependencies this target relies on.
 * Note it is recursive.
 */
public Vector removeExtraneousDependencies() {
	Vector dependencies = new Vector(dependencyList);
	// The loop walks this copy because dependencyList shrinks inside the loop, which would shift
	// the indices being walked.
	Vector dependencyListClone = new Vector(dependencyList);
	Project target;
	for (int i = 0; i < dependencyListClone.size(); i++) {
		target = getProject((String)dependencyListClone.get(i));
		if (null != target) {
			// Example: A depends on B and C, and B depends on C. B returns [C], so C is removed
			// from A's list, leaving [B], and A returns [B, C, C]. The result can hold duplicates.
			Vector deeperDependencies = target.removeExtraneousDependencies();
			for (int j = 0; j < deeperDependencies.size(); j++) {
				dependencyList.remove(deeperDependencies.get(j));
			}
			dependencies.addAll(deeperDependencies);
		}
	}
	return dependencies;
}

}
