package buildsystem.buildfile.target;

import org.w3c.dom.Element;

/**
 * A fixed target named "execute" with no dependencies, running one executable.
 */
public class ExecTarget extends Target
{
    // Class fields
    String[] arguments;
    String executable;

    // constructor
    public ExecTarget(String executable, String[] arguments)
    {
        super("execute", new String[] {});
        this.executable = executable;
        this.arguments = arguments;
    }

    // helper to get the arguments as a string
    public String getArgumentsAsString()
    {
        String args = "";
        for(int i = 0; i < arguments.length; i++)
        {
            if (i > 0)
                args += " ";
            args += arguments[i];
        }
        return args;
    }

    // Target implementation
    public void populateTarget(Element newTarget)
    {
        super.populateTarget(newTarget);
        Element execElement = newTarget.getOwnerDocument().createElement("exec");
        execElement.setAttribute("executable", executable);
        newTarget.appendChild(execElement);
        // Each argument goes into a value attribute of its own, so Ant keeps its spaces.
        for(int i = 0; i < arguments.length; i++)
        {
            Element argElement = newTarget.getOwnerDocument().createElement("arg");
            argElement.setAttribute("value", arguments[i]);
            execElement.appendChild(argElement);
        }
    }
}
