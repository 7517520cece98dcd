/*
 * Holds one service name, returned unchanged by toString; empty until set.
 */
package buildsystem.tasks.element;

public class Service {
	
	private String service = "";
	
	public void setName(String text){
		this.service = text;
	}
	
	public String toString(){
		return this.service;
	}
	
}
