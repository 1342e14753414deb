/*
 * Two static flags readable anywhere; no instance is needed.
 */
package au.com.cybeza.vibrancelabrary.Support;

public class ParameterPasser {
    public static Boolean isFirstEntry;
    public static  boolean isDeleteing;
}
