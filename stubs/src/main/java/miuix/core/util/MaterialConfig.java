/*
 * Stand-in for the launcher renderer's material (its glass look), plainly one colour.
 */
package miuix.core.util;

public class MaterialConfig {
    final int mColor;

    public MaterialConfig(int color) {
        mColor = color;
    }
}
