package buildsystem.util;

import java.util.Vector;

public class CircleBuffer {
	
	private Vector buffer;
	private int maxSize = 0;
	
	public CircleBuffer(int size){
		this.buffer = new Vector();
		this.maxSize = size;
	}
	
	/**
	 * Drops the oldest entry before adding once full. A buffer of size 0 holds nothing: an add to
	 * it removes from an empty vector and throws, so LevellingThread logs such lines at once.
	 */
	public synchronized void addElement(Object obj){
		if (this.buffer.size() >= this.maxSize)
			this.buffer.removeElementAt(0);
		this.buffer.add(obj);
	}
	
	public synchronized Object elementAt(int index) throws ArrayIndexOutOfBoundsException{
		return this.buffer.elementAt(index);
	}
	
	/**
	 * Throws ArrayIndexOutOfBoundsException when the buffer is empty.
	 */
	public synchronized Object getFirstElement(){
		return this.buffer.elementAt(0);
	}

	public synchronized int getSize(){
		return this.buffer.size();
	}
	
	public synchronized boolean isFull(){
		return this.buffer.size() >= this.maxSize;
	}
	
	/**
	 * The lock is held across the read and the removal, so no other thread can take the same
	 * element.
	 */
	public synchronized Object removeFirstElement(){
		Object tmp = this.getFirstElement();
		this.buffer.removeElementAt(0);
		return tmp;
	}
	
}
