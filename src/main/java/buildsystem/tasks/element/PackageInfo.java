package buildsystem.tasks.element;

/**
 * Class that contains a PackagInfo file for the createpackage task
 */
public class PackageInfo {

    /*
     * the package name
     */
    private String pkg;
    /*
     * the human readable name
     */
    private String name;
    /*
     * the architecture
     */
    private String arch;
    /*
     * the product version
     */
    private String version;
    /*
     * the category (usually Application)
     */
    private String category;
    /*
     * the vendor
     */
    private String vendor;
    /*
     * the vendor email
     */
    private String email;
    /*
     * the production stamp
     */
    private String pstamp;
    /*
     * the base directory to install to
     */
    private String baseDir;
    /*
     * a list of classes (usually: none)
     */
    private String classes;

    /**
     * Every field starts as "", so toString always writes all ten keys, with "" for unset ones.
     */
    public PackageInfo() {
        super();
        pkg = "";
        name = "";
        arch = "";
        version = "";
        category = "";
        vendor = "";
        email = "";
        pstamp = "";
        baseDir = "";
        classes = "";
    }

    /**
     * pkg is the only field with a getter.
     */
    public String getPkg() {
        return pkg;
    }

    public void setPkg(final String pkg) {
        this.pkg = pkg;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setArch(final String arch) {
        this.arch = arch;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public void setCategory(final String category) {
        this.category = category;
    }

    public void setVendor(final String vendor) {
        this.vendor = vendor;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public void setPstamp(final String pstamp) {
        this.pstamp = pstamp;
    }

    public void setBaseDir(final String baseDir) {
        this.baseDir = baseDir;
    }

    public void setClasses(final String classes) {
        this.classes = classes;
    }

    /**
     * the creation of the pkginfo file
     * 
     * @return the contents of the pkgfile as String
     */
    public String toString() {
        // Keys come in a fixed order, one KEY="value" per line. Values are inserted unescaped, so
        // they must not contain a double quote or a newline. Example: setPkg("ABCfoo") gives
        // PKG="ABCfoo".
        return "PKG=\"" + pkg + "\"\n" + "NAME=\"" + name + "\"\n"
                + "ARCH=\"" + arch + "\"\n" + "VERSION=\"" + version + "\"\n"
                + "CATEGORY=\"" + category + "\"\n" + "VENDOR=\"" + vendor
                + "\"\n" + "EMAIL=\"" + email + "\"\n" + "PSTAMP=\"" + pstamp
                + "\"\n" + "BASEDIR=\"" + baseDir + "\"\n" + "CLASSES=\""
                + classes + "\"\n";
    }

}
