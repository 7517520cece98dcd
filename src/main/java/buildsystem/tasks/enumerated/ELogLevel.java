/*
 * Restricts an Ant attribute to seven log level names, listed from critical through debug.
 */
package buildsystem.tasks.enumerated;

import org.apache.tools.ant.types.EnumeratedAttribute;

public class ELogLevel  extends EnumeratedAttribute {

	public String[] getValues(){
		final String[] logLevels = {"critical","summary","error","warning","info","verbose","debug"};
		return logLevels;
	}
}
