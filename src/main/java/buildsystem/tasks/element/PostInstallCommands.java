package buildsystem.tasks.element;

import java.util.Vector;

/**
 * This class is used to call POST installation commands like setting external
 * environment This class is not intended for creating files or installing
 * packages that are delivered with the package
 */
public class PostInstallCommands implements Action {
    /**
     * the list of commands stored in here
     */
    protected final Vector commands;

    /**
     * The constructor initialises the commands vector. An instance of this
     * element is only supported once inot the structure
     */
    public PostInstallCommands() {
        // Commands are kept in the order they are nested.
        commands = new Vector();
    }

    /**
     * adds a command into the list
     *
     * @param exec
     *            the command structure
     */
    public void addConfiguredCommand(final Command exec) {
        commands.add(exec);
    }

    /**
     * create the install script for all stored commands
     *
     * @see buildsystem.tasks.element.Action#installScript()
     */
    public String installScript() {
        final StringBuffer script = new StringBuffer();
        script.append("Section \"PostInstallCommands\"\n");
        for (int i = 0; i < commands.size(); i++) {
            // Commands with an empty install text, the Command default, produce no line. "" has no
            // case, so this amounts to an equality check.
            if (!((Command) commands.get(i)).getInstallCommand()
                    .equalsIgnoreCase("")) {
                // execWait blocks until the command ends; its exit code is not examined here.
                script.append("execWait \""
                        + ((Command) commands.get(i)).getInstallCommand()
                        + "\"\n");
            }
        }
        script.append("SectionEnd\n");

        return script.toString();
    }

    /**
     * create the uninstall script for all stored commands
     *
     * @see buildsystem.tasks.element.Action#uninstallScript()
     */
    public String uninstallScript() {
        final StringBuffer script = new StringBuffer();
        // Walks the list backwards, so the command added last is undone first, mirroring install
        // order. The output has no Section wrapper.
        for (int i = commands.size() - 1; i >= 0; i--) {
            if (!((Command) commands.get(i)).getUninstallCommand()
                    .equalsIgnoreCase("")) {
                script.append("execWait \""
                        + ((Command) commands.get(i)).getUninstallCommand()
                        + "\"\n");
            }
        }
        return script.toString();
    }
}
