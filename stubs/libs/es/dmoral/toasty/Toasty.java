/*
 * Stand-in for the Toasty library (es.dmoral.toasty): only what the app calls. Plain text toasts
 * made with Toast.makeText; the styled backgrounds and icons are not rebuilt.
 */
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts by kind. The caller shows the returned Toast.
 */
public class Toasty {

    private Toasty() {
    }

    public static Toast normal(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    /**
     * An information toast; withIcon has no effect (text toasts carry no icon).
     */
    public static Toast info(Context context, CharSequence message, int duration, boolean withIcon) {
        return Toast.makeText(context, message, duration);
    }

    /**
     * A success toast; withIcon has no effect (text toasts carry no icon).
     */
    public static Toast success(Context context, CharSequence message, int duration, boolean withIcon) {
        return Toast.makeText(context, message, duration);
    }
}
