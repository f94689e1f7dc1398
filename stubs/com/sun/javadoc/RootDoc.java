/*
 * Stand-in for the com.sun.javadoc API removed from the JDK after 12: only the members shz-spring calls.
 * The parsing is done by the JDK's own javadoc tool, see com.sun.tools.javadoc.Main.
 */
package com.sun.javadoc;

public interface RootDoc {
    ClassDoc[] classes();
}
