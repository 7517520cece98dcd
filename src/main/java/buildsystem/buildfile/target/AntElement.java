/*
 * Adds an ant element, carrying the stored antFile and target as attributes, as a child of the
 * parent it is given. As a BuildFileElement, it can be placed in a ParallelTarget group.
 */
package buildsystem.buildfile.target;

import org.w3c.dom.Element;

public class AntElement implements BuildFileElement
{
    private String antFile;
    private String target;
    
    // Constructor
    public AntElement(String antFile, String target)
    {
        this.antFile = antFile;
        this.target = target;
    }
    
    // BuildFileElement implementation
    public void populateElement(Element newElement)
    {
        Element antElement = newElement.getOwnerDocument().createElement("ant");
        antElement.setAttribute("antFile", antFile);
        antElement.setAttribute("target", target);
        newElement.appendChild(antElement);
    }
}
