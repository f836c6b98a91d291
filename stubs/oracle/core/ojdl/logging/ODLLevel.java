/*
 * Stand-in for the framework's log levels, which no registry serves: the levels the plug-ins log at,
 * as java.util.logging levels. INFO, WARNING and FINEST are read through it from Level.
 */
package oracle.core.ojdl.logging;

import java.util.logging.Level;

public class ODLLevel extends Level {

    public static final ODLLevel INCIDENT_ERROR = new ODLLevel("INCIDENT_ERROR", 1100);
    public static final ODLLevel ERROR = new ODLLevel("ERROR", 1000);
    public static final ODLLevel NOTIFICATION = new ODLLevel("NOTIFICATION", 800);
    public static final ODLLevel TRACE = new ODLLevel("TRACE", 500);

    protected ODLLevel(String name, int value) {
        super(name, value);
    }

    /** Level.parse, after this class has made its levels known by name. */
    public static Level parse(String name) {
        return Level.parse(name);
    }
}
