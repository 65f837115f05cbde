package app.auth;

import android.view.animation.Interpolator;

/**
 * A bounce: the value overshoots and settles at 1 as a cosine that dies away.
 */
public class DecayingCosineInterpolator implements Interpolator {
    private final double amplitude;
    private final double frequency;

    public DecayingCosineInterpolator(double amplitude, double frequency) {
        this.amplitude = amplitude;
        this.frequency = frequency;
    }

    @Override
    public float getInterpolation(float time) {
        return (float) (-1 * Math.pow(Math.E, -time / amplitude) * Math.cos(frequency * time) + 1);
    }
}
