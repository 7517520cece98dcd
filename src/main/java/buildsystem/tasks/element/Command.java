package buildsystem.tasks.element;

/**
 * Stores an install and an uninstall command as commands that are executed by
 * calling the execWait nsis runtime command Therefore chechks should be done in
 * the commands
 * 
 */
public class Command {

    /*
     * the install Command
     */
    private String installCommand;

    /*
     * the uninstall Command
     */
    private String uninstallCommand;

    /**
     * Creates a new command
     */
    public Command() {
        super();
        // Both start empty rather than null so an unset command can be recognised by comparing
        // with "", which is how PostInstallCommands skips it.
        installCommand = "";
        uninstallCommand = "";
    }

    /**
     * sets the install command
     *
     * @param command
     *            the install command
     */
    public void setInstall(final String command) {
        installCommand = command;
    }

    /**
     * sets the uninstall command
     *
     * @param command
     *            the uninstall command
     */
    public void setUninstall(final String command) {
        // Stored as given; an empty string means no uninstall step for this command.
        uninstallCommand = command;
    }

    /**
     * returns the install command
     * 
     * @return the install command
     */
    public String getInstallCommand() {
        return installCommand;
    }

    /**
     * returns the uninstall command
     * 
     * @return the uninstall command
     */
    public String getUninstallCommand() {
        return uninstallCommand;
    }

}
