package buildsystem.tasks.element;

/**
 * A field of a custom installer page: the ini section whose "state" is read,
 * the NSIS variable that takes it and the switch that sets it in a silent
 * install.
 */
public class Field {

    /*
     * the ini section name of the field
     */
    private String name;

    /*
     * the NSIS variable that holds the value
     */
    private String variable;

    /*
     * the --switch= of a silent install
     */
    private String silentSwitch;

    /**
     * sets the ini section name of the field
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * sets the NSIS variable
     */
    public void setVariable(final String variable) {
        this.variable = variable;
    }

    /**
     * sets the switch of a silent install
     */
    public void setSilentSwitch(final String silentSwitch) {
        this.silentSwitch = silentSwitch;
    }

    /**
     * returns the ini section name of the field
     */
    public String getName() {
        return name;
    }

    /**
     * returns the NSIS variable
     */
    public String getVariable() {
        return variable;
    }

    /**
     * returns the switch of a silent install
     */
    public String getSilentSwitch() {
        return silentSwitch;
    }
}
