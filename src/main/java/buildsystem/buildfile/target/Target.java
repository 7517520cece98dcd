/*
 * Holds a target's name and its ordered dependency names, and writes them as the name and depends
 * attributes of a target element. Subclasses call populateTarget here first and then append their
 * own children.
 */
package buildsystem.buildfile.target;

import java.util.Vector;

import org.w3c.dom.Element;

public class Target
{
    //Class Fields
    private Vector dependencyVector = new Vector();
    private String name;

    // Constructor
    public Target (String name, String[] dependency)
    {
        this.name = name;
        // dependency must not be null because its length is read; an empty array gives no
        // dependencies.
        for (int i = 0; i < dependency.length; i++)
            dependencyVector.add(dependency[i]);
    }
    
    // Methods
    public void addDependency(String dependency)
    {
        // Inserts at index 0, so the most recently added dependency comes first in depends.
        dependencyVector.add(0, dependency);
    }
    
    public String[] getDependencies()
    {
        String[] dependencyList = new String[dependencyVector.size()];
        for (int i = 0; i < dependencyVector.size(); i++)
            dependencyList[i] = (String) dependencyVector.elementAt(i);
        return dependencyList;
    }
    
    // Get the list of all dependencies as a comma-separated string
    public String getDependencyList()
    {
        String dependencyString = "";
        for (int i = 0; i < dependencyVector.size(); i++)
        {
            // ["init", "compile"] gives "init, compile"; with no dependencies the result is the
            // empty string.
            if (i != 0)
                dependencyString += ", ";
            dependencyString += dependencyVector.elementAt(i);
        }
        return dependencyString;
    }
    
    public String getName()
    {
    	return name;
    }
    
    // Populate the target with values.
    public void populateTarget(Element newTarget)
    {
        newTarget.setAttribute("name", name);
        newTarget.setAttribute("depends", getDependencyList());
    }
    
    /**
     * Vector.remove(Object) drops only the first match, so the loop runs until every duplicate is
     * gone.
     */
    public void removeDependency(String dependency)
    {
        while (dependencyVector.remove(dependency));
    }
    
    public void removeAllDependencies()
    {
        dependencyVector.clear();
    }
    
    /**
     * Returns the field itself, so any change made through it alters this target's dependencies.
     */
    public Vector getDependencyVector()
    {
        return dependencyVector;
    }
}
