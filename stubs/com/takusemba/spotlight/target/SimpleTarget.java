// Stand-in for the Spotlight tutorial library's target (not served by any registry): a point, a
// circle radius, a title and a description.
package com.takusemba.spotlight.target;

import android.app.Activity;

import com.takusemba.spotlight.shape.Circle;

/**
 * Holds the builder's point, radius (100 unless setShape gives one), title, description and
 * duration; the builder keeps no Activity, and Spotlight never reads duration.
 */
public class SimpleTarget {
    public final float x, y, radius;
    public final long duration;
    public final String title, description;

    private SimpleTarget(Builder builder) {
        x = builder.x;
        y = builder.y;
        radius = builder.radius;
        duration = builder.duration;
        title = builder.title;
        description = builder.description;
    }

    public static class Builder {
        private float x, y, radius = 100f;
        private long duration;
        private String title = "", description = "";

        public Builder(Activity activity) {
        }

        /** Duration in ms. */
        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        /** Centre of the target. */
        public Builder setPoint(float x, float y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder setShape(Circle shape) {
            this.radius = shape.radius;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public SimpleTarget build() {
            return new SimpleTarget(this);
        }
    }
}
