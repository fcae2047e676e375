// Stand-in for the particle renderer library (not served by any registry): plain, it stores the
// settings and draws nothing.
package com.particle.effect;

import android.app.Activity;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * Each setter stores its values and returns this for chaining, but nothing reads them again; emit
 * only sets the emitting flag, and oneShot and stopEmitting only clear it.
 */
public class SparkEmitter {
    private final Activity activity;
    private final int maxParticles;
    private final int drawableRes;
    private final long timeToLive;
    private final int parentViewId;
    private float minScale, maxScale, minSpeed, maxSpeed, minRotationSpeed, maxRotationSpeed, acceleration;
    private int minAngle, maxAngle, minRotation, maxRotation, accelerationAngle;
    private long fadeOutMillis;
    private Interpolator fadeOutInterpolator;
    private boolean emitting;

    public SparkEmitter(Activity activity, int maxParticles, int drawableRes, long timeToLive, int parentViewId) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawableRes = drawableRes;
        this.timeToLive = timeToLive;
        this.parentViewId = parentViewId;
    }

    public SparkEmitter setScaleRange(float minScale, float maxScale) {
        this.minScale = minScale;
        this.maxScale = maxScale;
        return this;
    }

    public SparkEmitter setSpeedAndAngleRange(float minSpeed, float maxSpeed, int minAngle, int maxAngle) {
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
        return this;
    }

    public SparkEmitter setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        this.minRotationSpeed = minRotationSpeed;
        this.maxRotationSpeed = maxRotationSpeed;
        return this;
    }

    public SparkEmitter setInitialRotationRange(int minRotation, int maxRotation) {
        this.minRotation = minRotation;
        this.maxRotation = maxRotation;
        return this;
    }

    public SparkEmitter setAcceleration(float acceleration, int angle) {
        this.acceleration = acceleration;
        this.accelerationAngle = angle;
        return this;
    }

    public SparkEmitter setFadeOut(long millis, Interpolator interpolator) {
        this.fadeOutMillis = millis;
        this.fadeOutInterpolator = interpolator;
        return this;
    }

    public void emit(View emitter, int particlesPerSecond, int emittingTime) {
        emitting = true;
    }

    public void oneShot(View emitter, int numParticles) {
        emitting = false;
    }

    public void stopEmitting() {
        emitting = false;
    }
}
