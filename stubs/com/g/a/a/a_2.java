// Stand-in for the Spotlight tutorial library's circle shape (not served by any registry; seen only
// as com.g.a.a.a_2).
package com.g.a.a;

public class a_2 {
    public final float radius;

    public a_2(float radius) {
        this.radius = radius;
    }
}
