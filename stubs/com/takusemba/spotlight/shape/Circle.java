// Stand-in for the Spotlight tutorial library's circle shape (not served by any registry).
package com.takusemba.spotlight.shape;

public class Circle {
    public final float radius;

    public Circle(float radius) {
        this.radius = radius;
    }
}
