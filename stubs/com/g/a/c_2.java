// Stand-in for the Spotlight tutorial library's listener (not served by any registry; seen only as
// com.g.a.c_2).
package com.g.a;

public interface c_2 {
    /** The tutorial started. */
    void a();

    /** The tutorial ended. */
    void b();
}
