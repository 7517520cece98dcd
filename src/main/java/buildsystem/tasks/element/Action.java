package buildsystem.tasks.element;

/**
 * Implementing this Interface makes an element provide install and uninstall
 * scripts for the Installation process.<br>
 * The methods in this interface provide the scripts that need to be run in the
 * installation or uninstall process
 * 
 */
public interface Action {

    /**
     * The implementing element will evaluate the surrounding ant structure to
     * create their install
     *
     * @return a String containing the install script for this element
     */
    String installScript();

    /**
     * The implementing element will evaluate the surrounding ant structure to
     * create their uninstall
     *
     * @return a String containing the uninstall script for this element
     */
    String uninstallScript();

}
