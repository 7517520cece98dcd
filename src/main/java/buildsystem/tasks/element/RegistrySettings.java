/*
 * Collects registry settings and turns them into installer script text: a section writing each of
 * their strings as a registry value, and an uninstall fragment deleting those values in reverse
 * order.
 */
package buildsystem.tasks.element;

import java.util.Vector;

public class RegistrySettings implements Action{
	
	protected final Vector registrySettings = new Vector();
	
	public void addConfiguredRegistrySetting(RegistrySetting registrySetting){
		this.registrySettings.add(registrySetting);
	}
	
	public String installScript (){
		StringBuffer script = new StringBuffer();
		
		script.append("Section \"RegistrySettings\"\n");
		
		for (int i = 0; i < this.registrySettings.size(); i++) {
			// A setting may hold several strings; each becomes its own WriteRegStr line, in the
			// order added.
			for (int j = 0; j < ((RegistrySetting) registrySettings.get(i)).getRegistrySettings().length; j++)
				script.append("WriteRegStr " + ((RegistrySetting) registrySettings.get(i)).getRegistrySettings()[j] + "\n");
		}
		
		script.append("SectionEnd\n");
		return script.toString();
	}
	
	public String uninstallScript (){
		StringBuffer script = new StringBuffer();		
		
		// Unlike installScript, no Section wrapper is added here. Each string must hold a space
		// followed by a quote, or substring throws.
		for (int i = this.registrySettings.size() - 1; i >= 0; i--) {
			String[] regSettings = ((RegistrySetting) registrySettings.get(i)).getRegistrySettings();
			// The quoted value after the last space-quote is dropped, and the rest names the value
			// to delete; the value itself may hold spaces.
			for (int j = regSettings.length - 1; j >= 0; j--)
				script.append("DeleteRegValue " + regSettings[j].substring(0,regSettings[j].lastIndexOf(" \"")) + "\n");
		}		
		
		return script.toString();
	}
}
