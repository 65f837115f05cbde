package app.overlay;

/**
 * The animated look of the selected dot at this moment: its colour and radius.
 */
public class Overlay {
    public final int color;
    public final int radius;

    public Overlay(int color, int radius) {
        this.color = color;
        this.radius = radius;
    }
}
