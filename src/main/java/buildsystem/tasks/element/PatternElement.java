package buildsystem.tasks.element;

/**
 * Holds one pattern of a pattern list: a regular expression or a directory
 * name, given as {@literal <pattern name="..."/>}.
 */
public class PatternElement {
    /**
     * the pattern as String
     */
    private String pattern;

    /**
     * sets the pattern
     *
     * @param text
     *            the regular expression or directory name
     */
    public void setName(final String text) {
        pattern = text;
    }

    /**
     * return the pattern
     *
     * @return the pattern as String
     */
    public String toString() {
        return pattern;
    }
}
