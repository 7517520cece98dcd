/*
 * Builds a target named checkout, with no dependencies, that holds one cvs element made from the
 * five constructor values. It also adds a version element when version details were supplied, so
 * addVersionInfo must be called before populateTarget for that element to appear.
 */
package buildsystem.buildfile.target;

import org.w3c.dom.Element;

public class CheckoutTarget extends Target
{
    // Class Fields
    private String command = "";
    private String cvsRoot = "";
    private String dest = "";
    private String module = "";
    private String projectName;
    private String tag = "";
    private String versionNumber;

    // Constructor
    public CheckoutTarget(String cvsRoot, String module, String dest, String tag, String command)
    {
        super("checkout", new String[] {});
        this.cvsRoot = cvsRoot;
        this.module = module;
        this.dest = dest;
        this.tag = tag;
        this.command = command;
    }
    
    // Method to be called in addition to populate target.
    public void addVersionInfo(String projectName, String versionNumber)
    {
        this.projectName = projectName;
        this.versionNumber = versionNumber;
    }
    
    // Target implementation
    public void populateTarget(Element newTarget)
    {
        super.populateTarget(newTarget);

        Element cvsElement = newTarget.getOwnerDocument().createElement("cvs");
        cvsElement.setAttribute("cvsroot", cvsRoot);
        cvsElement.setAttribute("command", command);
        cvsElement.setAttribute("package", module);
        cvsElement.setAttribute("dest", dest);
        cvsElement.setAttribute("tag", tag);
        newTarget.appendChild(cvsElement);

        // Both values must be non-null, so without addVersionInfo, or with either argument null,
        // the version element is left out.
        if (projectName != null && versionNumber != null)
        {
            Element versionElement = newTarget.getOwnerDocument().createElement("version");
            versionElement.setAttribute("headerText", projectName);
            // Points at the checked-out module: dest "build/src" and module "app" give
            // "build/src/app".
            versionElement.setAttribute("location", dest + "/" + module);
            versionElement.setAttribute("version", versionNumber);
            newTarget.appendChild(versionElement);
        }
    }
}
