// Stand-in for the Spotlight tutorial library's target (not served by any registry; seen only as
// com.g.a.b.b_2 with builder b_2.a_2): a point, a circle radius, a title and a description.
package com.g.a.b;

import android.app.Activity;

public class b_2 {
    public final float x, y, radius;
    public final long duration;
    public final String title, description;

    private b_2(a_2 builder) {
        x = builder.x;
        y = builder.y;
        radius = builder.radius;
        duration = builder.duration;
        title = builder.title;
        description = builder.description;
    }

    public static class a_2 {
        private float x, y, radius = 100f;
        private long duration;
        private String title = "", description = "";

        public a_2(Activity activity) {
        }

        /** Duration in ms. */
        public a_2 a(long duration) {
            this.duration = duration;
            return this;
        }

        /** Centre of the target. */
        public a_2 a(float x, float y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public a_2 a(com.g.a.a.a_2 shape) {
            this.radius = shape.radius;
            return this;
        }

        /** Title. */
        public a_2 a(String title) {
            this.title = title;
            return this;
        }

        /** Description. */
        public a_2 b(String description) {
            this.description = description;
            return this;
        }

        /** Builds the target. */
        public b_2 d() {
            return new b_2(this);
        }
    }
}
