package buildsystem.tasks.element;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.tools.ant.BuildException;

/**
 * The data stored inside here should be written into different files. The
 * result of the file request is stored into a variable that must be predefined.
 *
 */
public class InstallScripts {

    /**
     * the real request. The result should be stored in a variable with the
     * implementation of this script
     */
    private File request;

    /**
     * the postInstall script that has to be run after the installation
     */
    private File postInstall;

    /**
     * the preRemove script that has to be excecuted before the software can be
     * removed from the system
     */
    private File preRemove;

    /**
     * creates an instance of the install Scripts method
     *
     */
    public InstallScripts() {
        // All three scripts are optional; an unset one yields an empty string.
        super();
        request = null;
        postInstall = null;
        preRemove = null;
    }

    /**
     * text that should be put in a request install script sets the content of
     * the request element.
     *
     * @param file
     *            the name of the file with the request
     */
    public void setRequestScript(final File file) {
        request = file;
    }

    /**
     * the script that has to be executed after installation place for rawly
     * created install scripts that depend on values that are fixed in a post
     * install step after software installation
     *
     * @param file
     *            the name of the file with the script to put into the script
     */
    public void setPostInstallScript(final File file) {
        postInstall = file;
    }

    /**
     * the command that removes this package This will be executed before
     * removing the package
     *
     * @param file
     *            the name of the file with the script to execture before
     *            uninstalling
     */
    public void setPreRemoveScript(final File file) {
        preRemove = file;
    }

    /**
     * return the request script as is
     *
     * @return the script content that will be used for requesting values
     *         inputted by the user. The return value must be used in the
     *         surrounding structure to create a valid script
     */
    public String requestScript() {
        // An unset script yields "" so callers can append the result without checking.
        if (request == null) {
            return "";
        }
        final StringBuffer script = new StringBuffer();

        try (BufferedReader reader = new BufferedReader(new FileReader(
                    request))) {
            // Every line is re-terminated with "\n" whatever the file used, so the result always
            // ends with a newline when the file has content.
            String input = reader.readLine();
            while (input != null) {
                script.append(input + "\n");
                input = reader.readLine();
            }
        } catch (final IOException exc) {
            throw new BuildException("Unable to read the request script " + request, exc);
        }

        return script.toString();
    }

    /**
     * return the postInstall script as is
     *
     * @return the script content that will be used after the installation is
     *         finished
     */
    public String postInstallScript() {
        // An unset script yields "".
        if (postInstall == null) {
            return "";
        }
        final StringBuffer script = new StringBuffer();

        try (BufferedReader reader = new BufferedReader(new FileReader(
                    postInstall))) {
            String input = reader.readLine();
            while (input != null) {
                script.append(input + "\n");
                input = reader.readLine();
            }
        } catch (final IOException exc) {
            throw new BuildException("Unable to read the post-install script " + postInstall, exc);
        }
        return script.toString();
    }

    /**
     * return the preRemove script as is
     *
     * @return the script that will be used before de-installing the existing
     *         product
     */
    public String preRemoveScript() {
        // An unset script yields "".
        if (preRemove == null) {
            return "";
        }
        final StringBuffer script = new StringBuffer();

        try (BufferedReader reader = new BufferedReader(new FileReader(
                    preRemove))) {
            String input = reader.readLine();
            while (input != null) {
                script.append(input + "\n");
                input = reader.readLine();
            }
        } catch (final IOException exc) {
            throw new BuildException("Unable to read the pre-remove script " + preRemove, exc);
        }

        return script.toString();
    }

}
