package buildsystem.tasks.element;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This Class calculates the new file properties out of a definition in the
 * build.xml The Attributes will be added to the existing entries in the old
 * info file.
 *
 */
public class FileProperty {

    /**
     * the regular expression to use for these settings
     */
    private String regex = "";

    /**
     * the owner for the given set of files
     */
    private String owner = "";

    /**
     * the group for the given set of files
     */
    private String group = "";

    /**
     * the permission flags for the given set of files
     */
    private String permission = "";

    /**
     * sets the regular expression to use for these settings
     *
     * @param text
     *            the regular expression as String
     */
    public void setFileExpression(final String text) {
        this.regex = text;
    }

    /**
     * sets the owner for the given set of files
     *
     * @param text
     *            the owner as String
     */
    public void setOwner(final String text) {
        this.owner = text;
    }

    /**
     * sets the group for the given set of files
     *
     * @param text
     *            the group as String
     */
    public void setGroup(final String text) {
        this.group = text;
    }

    /**
     * sets the permission flags for the given set of files
     *
     * @param text
     *            the permission flags as String
     */
    public void setPermission(final String text) {
        this.permission = text;
    }

    /**
     * check the given filename with the stored regex. If the regex matches the
     * new settings are added and the changed line is given back instead of the
     * supplied String
     * 
     * @return the file entry with new values merged in or the entry unchanged
     */
    public String filter(final String entry) {
        // The entry must be exactly six whitespace-separated fields, and the third must match
        // regex. Only fields four to six are replaced. Example: "f none /opt/a.so 0644 root bin"
        // with regex "/opt/.*", permission 0755, owner bin, group bin gives "f none /opt/a.so 0755
        // bin bin". Groups inside regex are numbered 4 and up, so groups 1 to 3 stay fixed.
        final Pattern p = Pattern
                .compile("^(\\S)\\s(\\S+)\\s(" + regex + ")\\s(\\S+)\\s(\\S+)\\s(\\S+)$");
        final Matcher m = p.matcher(entry);
        if (m.matches()) {
            return m.group(1) + " " + m.group(2) + " " + m.group(3)
                    + " " + permission + " " + owner + " " + group;
        } else {
            // Entries that do not match the whole pattern pass through unchanged.
            return entry;
        }
    }

}
