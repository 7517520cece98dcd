package buildsystem.tasks.element;

import java.util.Vector;

/**
 * The checkRegistry element can check registry values to confirm prerequisites
 * for the installation. This check is the first thing that is executed upon
 * starting the nsis installer. If the installation prerequisites are not met
 * than the installation will exit asking the user to consult the provided
 * message standard message will ask the user to abort the installation
 */
public class RegistryCheck implements Action {

    /*
     * the checks are stored in this Vector
     */
    private final Vector checks;

    /**
     * Creates a RegistryCheck instance.
     *
     */
    public RegistryCheck() {
        super();

        checks = new Vector();
    }

    /**
     * adds a Check that will be run at the start of the installation
     *
     * @param check
     *            a new check instance
     */
    public void addConfiguredCheck(final Check check) {
        checks.add(check);
    }

    /**
     * creates an nsis section that will do the requested registry checks
     *
     * @see buildsystem.tasks.element.Action#installScript()
     */
    public String installScript() {
        final StringBuffer buffer = new StringBuffer();

        buffer.append("Section \"RegistryCheck\"\n");
        for (int i = 0; i < checks.size(); i++) {
            // Each Check carries its own label suffix, so many can share this section. The first
            // failing one quits, and the rest are not run.
            buffer.append(((Check)checks.get(i)).toScript());
        }
        buffer.append("SectionEnd\n");

        return buffer.toString();
    }

    /**
     * Creates a no-Operation uninstall script section
     *
     * @see buildsystem.tasks.element.Action#uninstallScript()
     */
    public String uninstallScript() {
        // A single newline and no Section, because registry checks have no uninstall effect.
        return "\n";
    }

}
