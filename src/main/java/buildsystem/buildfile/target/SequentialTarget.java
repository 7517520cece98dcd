/*
 * Builds a target whose body is one build element that runs the target of the same name in the
 * given file. Optional error and warning patterns and a prependLines count are written only when
 * they have been set.
 */
package buildsystem.buildfile.target;

import org.w3c.dom.Element;

public class SequentialTarget extends Target
{
    // Class fields
    private String file = "";
    private String errorRegex = null;
    private int prependLines = -1;
    private String warningRegex = null;
    private String location = "";
    
    // Constructor
    public SequentialTarget(String name, String[] dependency, String file, String location)
    {
        super(name,dependency);
        this.file = file;
        // A null location keeps the empty-string default.
        if (location != null) 
        	this.location = location;
    }
    
    // Target implementation

    public void populateTarget(Element newTarget)
    {
	    super.populateTarget(newTarget);
	    Element element = newTarget.getOwnerDocument().createElement("build");
	    // The ${...} values are Ant property references, written as literal text and expanded by
	    // Ant when the build file runs.
	    element.setAttribute("basedir", "${dirs.base}");
	    element.setAttribute("file", file);
	    element.setAttribute("target", super.getName());
	    element.setAttribute("configuration", "${Configuration}");
	    element.setAttribute("action", "${Action}");
	    element.setAttribute("purify", "${Purify}");
	    if (errorRegex != null)
        	element.setAttribute("errorRegex", errorRegex);
	    if (warningRegex != null)
	        element.setAttribute("warningRegex", warningRegex);
	    // -1 is the not-set marker, so passing -1 to setPrependLines also leaves the attribute
	    // out.
	    if (prependLines != -1)
	    	element.setAttribute("prependLines", ""+prependLines);
	    newTarget.appendChild(element);
	}
	public void setErrorRegex(String errorRegex) {
	    this.errorRegex = errorRegex;
	}

	public void setPrependLines(int prependLines) {
	    this.prependLines = prependLines;
	}

	public void setWarningRegex(String warningRegex) {
	    this.warningRegex = warningRegex;
	}
}
