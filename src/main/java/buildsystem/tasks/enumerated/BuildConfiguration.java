/*
 * Restricts an Ant attribute to four build configurations; the MFC entries are built from the
 * first two, giving "MFC Debug" and "MFC Release".
 */
package buildsystem.tasks.enumerated;

import org.apache.tools.ant.types.EnumeratedAttribute;

public class BuildConfiguration extends EnumeratedAttribute{

	public String[] getValues(){
		final String[] buildConfigurations = new String[4];
		buildConfigurations[0] = "Debug";
		buildConfigurations[1] = "Release";
		buildConfigurations[2] = "MFC " + buildConfigurations[0];
		buildConfigurations[3] = "MFC " + buildConfigurations[1];
		return buildConfigurations;
	}
}
