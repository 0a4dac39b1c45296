// Stand-in for the support library's AppCompatDelegate: keeps the compat vector flag only.
package android.support.v7.app;

public abstract class AppCompatDelegate {
    private static boolean compatVectorFromResourcesEnabled = false;

    AppCompatDelegate() {
    }

    /**
     * The framework inflates vector drawables itself from API 21 on, so the flag is only kept.
     */
    public static void setCompatVectorFromResourcesEnabled(boolean enabled) {
        compatVectorFromResourcesEnabled = enabled;
    }
}
