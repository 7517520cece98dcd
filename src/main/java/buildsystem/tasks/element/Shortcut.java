package buildsystem.tasks.element;

/**
 * A shortcut made by the installer: its name, the target it starts with its
 * arguments, and its location ("Desktop", or any other word for Quick Launch).
 */
public class Shortcut {

    private String name = "";

    private String target = "";

    private String args = "";

    /*
     * never null, Shortcuts compares it
     */
    private String location = "";

    /**
     * sets the name of the shortcut
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * sets the target the shortcut starts
     */
    public void setTarget(final String target) {
        this.target = target;
    }

    /**
     * sets the arguments of the target
     */
    public void setArgs(final String args) {
        this.args = args;
    }

    /**
     * sets the location of the shortcut
     */
    public void setLocation(final String location) {
        this.location = location;
    }

    /**
     * returns the name of the shortcut
     */
    public String getName() {
        return name;
    }

    /**
     * returns the target the shortcut starts
     */
    public String getTarget() {
        return target;
    }

    /**
     * returns the arguments of the target
     */
    public String getArgs() {
        return args;
    }

    /**
     * returns the location of the shortcut
     */
    public String getLocation() {
        return location;
    }
}
