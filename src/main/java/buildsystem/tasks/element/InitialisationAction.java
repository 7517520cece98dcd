package buildsystem.tasks.element;

/**
 * Implementing this Interface makes an element provide a script for the
 * Installation process.<br>
 * The methods in this interface provide the scripts that need to be run in the
 * initialisation process For some Actions this is not needed. There for a
 * default implementation may be enough.
 *
 * @see buildsystem.tasks.element.Action
 * 
 */
public interface InitialisationAction {
    /**
     * The implementing elements have the possibility to add variables that are
     * declared once in the header of the nsi file.
     *
     * @return a String containing the variable declaration for the nsi file
     */
    String headerScript();

    /**
     * The implementing element will evaluate the surrounding ant structure to
     * create their initialise script at the start of the installation This is
     * just for installation startup
     *
     * @return a String containing the initialise script for this element
     */
    String initScript();

}
