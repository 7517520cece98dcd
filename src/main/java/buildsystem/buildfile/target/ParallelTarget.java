package buildsystem.buildfile.target;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Each group added with addParallelElement becomes its own <parallel> element, and all of them
 * share the same threadCount.
 */
public class ParallelTarget extends Target
{
    // Class Fields
    private Vector parallelElements;
    private int threadCount;
    /**
     * Later targets are added to this group; it is null until addParallelElement is first called.
     */
    private Vector currentElement;
    
    // Constructor
    public ParallelTarget(String name, String[] dependencies, int threadCount)
    {
        super(name, dependencies);
        this.threadCount = threadCount;
        parallelElements = new Vector();
    }
    
    // Methods
    
    /***
     *  addParallelElement creates a new sub element of a parallel ant tag.  These may either contain
     *  a set of targets, or a set of sequential ant targets
     */
    public void addParallelElement()
    {
        currentElement = new Vector();
        parallelElements.add(currentElement);
    }
    
    /***
     *  addTargetToParallelElement adds a target to the currently active parallel element
     *  
     *  @param element represents the BuildfileElement to add
     */
    public void addTargetToParallelElement(BuildFileElement element)
    {
        currentElement.add(element);
    }
    
    // Target implementation
    public void populateTarget(Element newTarget)
    {
        super.populateTarget(newTarget);
        for (int i = 0; i < parallelElements.size(); i++)
        {
            // Groups are emitted in the order they were added, and an empty group still yields an
            // empty <parallel>.
            Element parallelElement = newTarget.getOwnerDocument().createElement("parallel");
            parallelElement.setAttribute("threadCount", Integer.toString(threadCount));
            Vector internalElements = (Vector)parallelElements.elementAt(i); 
            for (int j = 0; j < internalElements.size(); j++)
            {
                ((BuildFileElement)internalElements.elementAt(j)).populateElement(parallelElement);
            }
            newTarget.appendChild(parallelElement);
        }
    }
}
