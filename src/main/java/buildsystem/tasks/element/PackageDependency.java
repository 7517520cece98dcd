package buildsystem.tasks.element;

/**
 * which package is depending on which other package This will generate a
 * corresponding request.sh script
 *
 */
public class PackageDependency {

    /*
     * the type of the depenency
     */
    private char type;

    /*
     * the package name of the package that has the dependency
     */
    private String pkg;

    /*
     * the human readabple name for the dependent package
     */
    private String name;

    /*
     * the architecture for which this package depends
     */
    private String arch;

    /*
     * the version string of the package that is dependent
     */
    private String version;

    /**
     * creates an instance of the PackageDependency structure
     *
     */
    public PackageDependency() {
        super();
        pkg = "";
        name = "";
        arch = "SPARC";
        version = "";
    }

    /**
     * set the depenency type
     */
    public void setType(final char dependencyType) {
        this.type = dependencyType;
    }

    /**
     * set the package name wich creates the dependency
     */
    public void setPackage(final String pkg) {
        this.pkg = pkg;
    }

    /**
     * set the human readable name for the package with the dependency
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * set the architecture for wich this is valid
     */
    public void setArch(final String arch) {
        this.arch = arch;
    }

    /**
     * set the version of the package that creates the dependency
     */
    public void setVersion(final String version) {
        this.version = version;
    }

    /**
     * returns the dependency entry for this element
     * 
     * @return the package dependency info about this element
     */
    public String toString() {
        // Two-line layout with no space between ")" and the version: type P, package ABCfoo, name
        // "Foo lib", arch SPARC, version 1.0 gives "P ABCfoo Foo lib" and then " (SPARC)1.0".
        return type + " " + pkg + " " + name + "\n" + " (" + arch
                + ")" + version;
    }

}
