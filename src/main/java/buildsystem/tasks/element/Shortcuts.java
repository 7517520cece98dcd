/*
 * Gathers shortcuts and emits installer script text that creates each one as a .lnk file on the
 * desktop or in quick launch, and an uninstall fragment that deletes the same files. Both methods
 * choose the folder with the same test, so each shortcut is deleted from where it was created.
 */
package buildsystem.tasks.element;

import java.util.Vector;

public class Shortcuts implements Action{
	
	private final Vector shortcuts = new Vector();
	
	public void addConfiguredShortcut(Shortcut shortcut){
		shortcuts.add(shortcut);
	}
	
	public String installScript (){
		StringBuffer script = new StringBuffer();
		
		script.append("Section \"Shortcuts\"\n");
		
		for (int i = 0; i < this.shortcuts.size(); i++) {
			// Location matches "Desktop" ignoring case; any other value falls through to quick
			// launch. For example, name "App" on the desktop gives $DESKTOP\App.lnk.
			if (((Shortcut)this.shortcuts.get(i)).getLocation().equalsIgnoreCase("Desktop")) {
				script.append("CreateShortCut \"$DESKTOP\\" + ((Shortcut)this.shortcuts.get(i)).getName() + ".lnk\" \"" + ((Shortcut)this.shortcuts.get(i)).getTarget() + "\" \"" + ((Shortcut)this.shortcuts.get(i)).getArgs() + "\" \"\"\n");
			} else {
				script.append("CreateShortCut \"$QUICKLAUNCH\\" + ((Shortcut)this.shortcuts.get(i)).getName() + ".lnk\" \"" + ((Shortcut)this.shortcuts.get(i)).getTarget() + "\" \"" + ((Shortcut)this.shortcuts.get(i)).getArgs() + "\" \"\"\n");
			}
		}
		
		script.append("SectionEnd\n");
		return script.toString();
	}
	
	public String uninstallScript (){
		StringBuffer script = new StringBuffer();
		
		// Unlike the other elements, removal here runs in the order added.
		for (int i = 0; i < this.shortcuts.size(); i++) {
			if (((Shortcut)this.shortcuts.get(i)).getLocation().equalsIgnoreCase("Desktop")) {
				script.append("delete \"$DESKTOP\\" + ((Shortcut)this.shortcuts.get(i)).getName() + ".lnk\"\n");
			} else {
				script.append("delete \"$QUICKLAUNCH\\" + ((Shortcut)this.shortcuts.get(i)).getName() + ".lnk\"\n");
			}
		}
		
		return script.toString();
	}
	
}
