package buildsystem.tasks.element;

import java.util.Vector;

/**
 * Stores package dependenies.<br>
 * This holds a vector of PackageDependency for easy handling
 * 
 */
public class PackageDependencies {

    /**
     * store the dependencies in a vector
     */
    protected Vector dependencies;

    /**
     * generates a new instance
     */
    public PackageDependencies() {
        dependencies = new Vector();
    }

    /**
     * add an instance of PackageDependency
     */
    public void addConfiguredPackageDependency(final PackageDependency dep) {
        dependencies.add(dep);
    }

    /**
     * combines the dependency elements to a String that can be put in the
     * request.sh install script
     * 
     * @return the request script
     */
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < dependencies.size(); i++) {
            // A newline follows every entry, and PackageDependency's own text already contains
            // one, so each dependency takes two lines. An empty list gives "".
            buffer.append(dependencies.get(i).toString()
                    + "\n");
        }
        return buffer.toString();
    }
}
