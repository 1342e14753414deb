/*
 * Holds one permission name string in a nested permission class, laid out like
 * android.Manifest.permission.
 */
package au.com.cybeza.igardener;

public final class Manifest {
    public static final class permission {
        public static final String MEDIA_CONTENT_CONTROL = "android.permission.MEDIA_CONTENT_CONTROL";
    }
}
