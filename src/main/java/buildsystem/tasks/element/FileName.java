package buildsystem.tasks.element;

/**
 * Holds a filename.
 *
 */
public class FileName {
    /**
     * the file name as String
     */
    private String fileName;

    /**
     * sets the name of the file
     *
     * @param text
     *            the name of the file including the extension
     */
    public void setName(final String text) {
        fileName = text;
    }

    /**
     * return the filename
     *
     * @return the file name as String
     */
    public String toString() {
        // Returns null until setName has been called.
        return fileName;
    }
}
