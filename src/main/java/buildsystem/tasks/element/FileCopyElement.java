package buildsystem.tasks.element;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.util.FileUtils;

/**
 * This class is being used in the copy task's nested filesets. It's only here
 * to disallow use of file and filename attributes.
 * <p/>
 * Allows a nested fileset to work with a parent directory.
 *
 */
public class FileCopyElement extends FileSet {

    /* The directory that contains the input for this fileset */
    private File baseSourceDir = null;
    /* This is the location of the source diretory relative to the parent's source directory */
    private String sourceDir = null;
    /* The directory that contains the destination for this fileset */
    private File baseDestDir = null;
    /* This is the location of the destination directory relative to the parent's destination directory*/
    private String destDir = null;
    /**
     * Flattening is off unless setFlatten is called.
     */
    boolean flattenFiles = false;

    public FileCopyElement() {
    }

    /**
     * A null argument is ignored and keeps any earlier value.
     */
    public void setParentDestDir(File baseDestdir) {
        if (baseDestdir != null) {
            this.baseDestDir = baseDestdir;
        }
    }

    public void setDestDir(String destdir) {
        if (destdir != null) {
            this.destDir = destdir;
        }
    }

    public void setFlatten(boolean flatten) {
        this.flattenFiles = flatten;
    }
    /**
     * Sets the source directory relative to the parent source directory.
     *
     * @param sourcedir     the source directory
     */
    public void setDir(File sourcedir) {
        // Routed through setSourceDir, so the attribute counts as relative to the parent source
        // directory. Ant hands it resolved against the project basedir, so that leading path is
        // taken off again. A null argument throws NullPointerException.
        setSourceDir(FileUtils.getFileUtils().removeLeadingPath(getProject().getBaseDir(), sourcedir));
    }
    /**
     * Set the parent source directory to append sourceDir onto 
     */
    public void setParentSourceDir(File parentSourceDir) {
        // Either setter may be called first. Whichever runs last sets the FileSet directory to
        // parent/source, or to the parent alone when no source is set.
        if (parentSourceDir != null) {
            this.baseSourceDir = parentSourceDir;
            File combinedPath;
            if (sourceDir != null) {
                combinedPath = new File(baseSourceDir, sourceDir);
            } else {
                combinedPath = baseSourceDir;
            }
            super.setDir(combinedPath);
        }
    }
    /**
     * Set the source directory relative to parentSourceDir attribute
     */
    public void setSourceDir(String sourcedir) throws BuildException {
        if (sourcedir != null) {
            this.sourceDir = sourcedir;
            // With no parent yet, new File(null, child) resolves like new File(child). A later
            // setParentSourceDir call replaces the result.
            File combinedPath = new File(baseSourceDir, sourceDir);
            super.setDir(combinedPath);
        }
    }
    /**
     * Doesn't set the file but merely signal
     * an error.
     *
     * @param sourcefile    ignored
     */
    public void setFile(File sourcefile) throws BuildException {
        // This always throws, so single files have to be selected with include patterns.
        throw new BuildException("The file attribute cannot be used. "
                + "Use an include containing the file name.");
    }
    /**
     * Return true if flatten is set
     */
    public boolean getFlatten() {
        return flattenFiles;
    }
    /**
     * Return the source directory
     */
    public File getSourceDir() {
        // Combined the same way as the FileSet directory. The result is null when neither part is
        // set.
        if (this.sourceDir != null) {
            return new File(baseSourceDir, sourceDir);
        }
        return baseSourceDir;
    }
    /**
     * Return the destination directory
     */
    public File getDestDir() {
        // The result is null when neither the parent nor the relative destination has been set.
        if (this.destDir != null) {
            return new File(baseDestDir, destDir);
        }
        return baseDestDir;
    }
}
