package buildsystem.tasks.element;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.util.regexp.Regexp;
import org.apache.tools.ant.util.regexp.RegexpFactory;

/**
 * Stores a file with registry settings in a vector. Represents an external
 * database with registry settings
 * 
 */
public class RegistrySetting {

    /*
     * the settings are stored as strings in a vector
     */
    protected final Vector settings;

    /**
     * Generates a new register setting method
     *
     */
    public RegistrySetting() {
        super();

        settings = new Vector();
    }

    /**
     * sets the file that holds registry settings. The file has a windows
     * standard .reg file format.
     *
     *
     * @param fileName
     *            the file with the registry settings, which Ant resolves
     *            against the project's base directory
     */
    public void setFile(final File fileName) {
        // Reads ".reg" style text: a "[ROOT\sub\key]" header followed by "name"="value" lines.
        // Each pair becomes four quoted parts, so [HKEY_LOCAL_MACHINE\Software\Foo] with "Ver"="1"
        // gives "HKEY_LOCAL_MACHINE" "Software\Foo" "Ver" "1". Other lines are skipped, and
        // repeated calls append.
        try (BufferedReader reader = new BufferedReader(new FileReader(
                    fileName))) {
            String input = reader.readLine();
            while (input != null) {
                final RegexpFactory rFact = new RegexpFactory();
                final Regexp rootRegExp = rFact.newRegexp();
                // The root may hold only uppercase letters and underscores. The first backslash
                // separates it from the subkey.
                rootRegExp.setPattern("^\\[([A-Z_]+)\\\\(.*)\\]$");
                if (rootRegExp.matches(input)) {
                    final String rootString = input;
                    final Regexp valuesRegExp = rFact.newRegexp();
                    valuesRegExp.setPattern("^\"(.*)\"=\"(.*)\"$");
                    input = reader.readLine();
                    // The value block ends at the first line not of the form "a"="b", such as
                    // dword or default values. That line is consumed by the read below without
                    // being checked as a header, so sections must be separated by another line.
                    while ((input != null) && valuesRegExp.matches(input)) {
                        if (valuesRegExp.matches(input)) {
                            // Names and values are copied as written, without undoing .reg
                            // escapes.
                            settings.add("\""
                                    + rootRegExp.getGroups(rootString)
                                            .get(1)
                                    + "\" "
                                    + "\""
                                    + rootRegExp.getGroups(rootString)
                                            .get(2)
                                    + "\" "
                                    + "\""
                                    + valuesRegExp.getGroups(input)
                                            .get(1)
                                    + "\" "
                                    + "\""
                                    + valuesRegExp.getGroups(input)
                                            .get(2) + "\"");
                        }
                        input = reader.readLine();
                    }
                    // now at end of values
                }
                // now at end of section
                input = reader.readLine();
            }

        } catch (final Exception exc) {
            // Any failure, including a missing file, becomes a BuildException naming the file.
            // Settings added before the failure stay stored.
            exc.printStackTrace();
            throw (new BuildException("Unable to parse: " + fileName + " : "
                    + exc.toString()));
        }
    }

    /**
     * generates a Stringarray containing all registry keys defined.
     * 
     * @return an array of all stored registry keys.
     */
    public String[] getRegistrySettings() {
        // Passing a sized String[] makes toArray return a String[], so the cast holds. An empty
        // store gives a zero-length array.
        Object[] stringArray = new String[settings.size()];
        stringArray = settings.toArray(stringArray);
        return (String[]) stringArray;

    }

}
