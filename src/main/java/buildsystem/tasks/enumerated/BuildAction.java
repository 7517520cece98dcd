/*
 * Restricts an Ant attribute to the two values BUILD and CLEAN, checked by EnumeratedAttribute.
 */
package buildsystem.tasks.enumerated;

import org.apache.tools.ant.types.EnumeratedAttribute;

public class BuildAction extends EnumeratedAttribute{
	
	public String[] getValues(){
		final String[] buildActions = new String[2];
		buildActions[0] = "BUILD";
		buildActions[1] = "CLEAN";
		return buildActions;
	}
}
