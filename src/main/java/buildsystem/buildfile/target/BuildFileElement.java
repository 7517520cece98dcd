package buildsystem.buildfile.target;

import org.w3c.dom.Element;

/**
 * Implemented by the items that ParallelTarget groups inside each <parallel> element.
 */
public interface BuildFileElement
{
    /***
     *  populateElement populates the given parent element with subelements of the object extending this interface
     *  
     *  @param element is the parent element to be populated
     */
    public void populateElement(Element element);
}
