package au.com.cybeza.holmanlightlabrary;

/**
 * Set by the app's menu when it opens this module, so that Home can return to it.
 */
public class LightHome {
    public static boolean enable;
}
