/*
 * Keeps build events, each tagged with a type string, in arrival order so they can be replayed
 * later; addEvent appends a container pairing the event with its type, and callers walk the
 * entries through elementAt from index 0 to getSize() minus one.
 */
package buildsystem.log;

import java.util.Vector;

import org.apache.tools.ant.BuildEvent;

/*
 * Collects the build events of a target so they can be replayed later
 */
class EventBuffer {

    private Vector buffer;

    public EventBuffer() {
        buffer = new Vector();
    }

    public void addEvent(BuildEvent event, String type) {
        buffer.add(new BuildEventContainer(event, type));
    }

    public int getSize() {
        return buffer.size();
    }

    /**
     * An index outside 0 to getSize() minus one makes the Vector throw
     * ArrayIndexOutOfBoundsException.
     */
    public BuildEventContainer elementAt(int i) {
        return (BuildEventContainer)buffer.elementAt(i);
    }

    public class BuildEventContainer {
        BuildEvent event;
        String type;

        public BuildEventContainer(BuildEvent event, String type) {
            this.event = event;
            this.type = type;
        }

        public BuildEvent getEvent() {
            return event;
        }

        public String getType() {
            return type;
        }
    }

};
