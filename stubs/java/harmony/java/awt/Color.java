/*
 * Stand-in for harmony.java.awt.Color, the AWT colour class of the Android build of iText, which
 * is not served. Here iText 2.1.7 runs on a JVM with java.awt, so this is java.awt.Color under the
 * name the app imports.
 */
package harmony.java.awt;

public class Color extends java.awt.Color {

    public Color(int argb, boolean hasAlpha) {
        super(argb, hasAlpha);
    }
}
