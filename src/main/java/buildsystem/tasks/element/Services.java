/*
 * Gathers service names and emits installer script text: an install section that starts each
 * service in the order added, and an uninstall fragment that stops and then removes each one.
 */
package buildsystem.tasks.element;

import java.util.Vector;

public class Services implements Action{
	
	protected final Vector services = new Vector();
	
	public void addConfiguredService(Service service){
		this.services.add(service);
	}
	
	public String installScript (){
		StringBuffer script = new StringBuffer();
		
		script.append("Section \"Services\"\n");
		
		for (int i = 0; i < this.services.size(); i++) {
			script.append("nsSCM::Start \"" + ((Service)this.services.get(i)).toString() + "\"\n");
		}
		
		script.append("SectionEnd\n");
		return script.toString();
	}
	
	public String uninstallScript (){
		StringBuffer script = new StringBuffer();
		
		// Walking backwards makes the last service started the first one stopped; for each name
		// the stop line comes before the remove line.
		for (int i = this.services.size() - 1; i >= 0; i--) {
			script.append("nsSCM::Stop \"" + ((Service)this.services.get(i)).toString() + "\"\n");
			script.append("nsSCM::Remove \"" + ((Service)this.services.get(i)).toString() + "\"\n");
		}
		
		return script.toString();
	}
}
