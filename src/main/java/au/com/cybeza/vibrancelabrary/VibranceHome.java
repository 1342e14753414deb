package au.com.cybeza.vibrancelabrary;

/**
 * Set by the app's menu when it opens this module, so that Home can return to it.
 */
public class VibranceHome {
    public static boolean enable;
}
