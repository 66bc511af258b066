/*
 * Wraps no base context, because the protected constructor passes null up to ContextWrapper.
 */
package app.fields;

import android.content.ContextWrapper;

public class BaseContextWrapper extends ContextWrapper {

    public static final String TAG = BaseContextWrapper.class.getSimpleName();

    protected BaseContextWrapper() {
        super(null);
    }
}
