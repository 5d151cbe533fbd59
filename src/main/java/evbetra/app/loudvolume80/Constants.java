/*
 * Holds the hex color string that MainActivity tints its seek bars with.
 */
package evbetra.app.loudvolume80;

public class Constants {
    public static String CONTROL_COLOR = "#ff0000";
}
