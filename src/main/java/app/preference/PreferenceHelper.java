/*
 * Wraps non-public PreferenceManager members in static calls, each looked up by name and run with
 * access checks switched off. createManager makes the manager that every other method takes; the
 * listener methods route the framework's click callbacks to a PreferenceTreeClickListener through
 * a dynamic proxy, and the rest go through the private invoke helper. A missing member or a
 * throwing call never propagates: it is logged, getters then return null and setScreen false.
 */
package app.preference;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import timber.log.Timber;

/**
 * Reaches the members of the framework {@link PreferenceManager} that are hidden from apps, so
 * that {@link PreferenceFragment} can drive a preference hierarchy from an androidx Fragment.
 * Each call goes through reflection; a failed call is logged and gives null or false.
 */
public class PreferenceHelper {

    /**
     * Called when a {@link Preference} in the hierarchy rooted at a {@link PreferenceScreen} is
     * clicked.
     */
    public interface PreferenceTreeClickListener {
        /**
         * @return true if the click was handled.
         */
        boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference);
    }

    /**
     * The framework's listener interface is nested and not public, so it is loaded by its binary
     * name, with $ before the nested class.
     */
    private static final String TREE_CLICK_LISTENER_CLASS =
            "android.preference.PreferenceManager$OnPreferenceTreeClickListener";

    private PreferenceHelper() {
    }

    /**
     * Creates a manager for the activity. Request codes it gives out start at firstRequestCode.
     */
    public static PreferenceManager createManager(Activity activity, int firstRequestCode) {
        try {
            // The constructor takes the activity and the first request code, in that order, and is
            // not public.
            Constructor<PreferenceManager> constructor =
                    PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            return constructor.newInstance(activity, firstRequestCode);
        } catch (Exception e) {
            Timber.w(e, "Couldn't create PreferenceManager by reflection");
            return null;
        }
    }

    /**
     * Makes the fragment the manager's tree-click listener from its creation on.
     */
    public static void attachListener(PreferenceManager manager, PreferenceFragment fragment) {
        // Compiles only because PreferenceFragment implements PreferenceTreeClickListener; the
        // fragment itself is passed on as the listener.
        setTreeClickListener(manager, fragment);
    }

    /**
     * Sets the listener that receives clicks on the manager's preferences; null removes it.
     */
    public static void setTreeClickListener(PreferenceManager manager,
                                            final PreferenceTreeClickListener listener) {
        try {
            Class<?> listenerClass = Class.forName(TREE_CLICK_LISTENER_CLASS);
            // Left null when no listener is given, so the framework's listener is cleared.
            Object proxy = null;
            if (listener != null) {
                // The framework interface cannot be implemented directly, so a proxy that
                // implements it forwards each call to the app's listener.
                proxy = Proxy.newProxyInstance(listenerClass.getClassLoader(),
                        new Class<?>[]{listenerClass}, new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) {
                                if (method.getName().equals("onPreferenceTreeClick")) {
                                    // The two arguments arrive in the framework's order, screen
                                    // then preference, and the listener's boolean is returned
                                    // unchanged.
                                    return listener.onPreferenceTreeClick(
                                            (PreferenceScreen) args[0], (Preference) args[1]);
                                }
                                // equals, hashCode and toString of the proxy itself.
                                switch (method.getName()) {
                                    case "equals":
                                        // Identity comparison and identityHashCode keep equals and
                                        // hashCode consistent, so the proxy equals only itself.
                                        return proxy == args[0];
                                    case "hashCode":
                                        return System.identityHashCode(proxy);
                                    default:
                                        // Any other Object method, in practice toString, reports
                                        // the wrapped listener's text.
                                        return listener.toString();
                                }
                            }
                        });
            }
            // The setter is looked up with the framework's interface as its parameter type, which
            // is why that class was loaded first.
            Method method = PreferenceManager.class.getDeclaredMethod(
                    "setOnPreferenceTreeClickListener", listenerClass);
            method.setAccessible(true);
            method.invoke(manager, proxy);
        } catch (Exception e) {
            Timber.w(e, "Couldn't set PreferenceManager tree click listener by reflection");
        }
    }

    /**
     * Tells the manager that the hosting activity stopped.
     */
    public static void stopManager(PreferenceManager manager) {
        invoke(manager, "dispatchActivityStop");
    }

    /**
     * Tells the manager that the hosting activity is destroyed, which releases its screens.
     */
    public static void releaseManager(PreferenceManager manager) {
        invoke(manager, "dispatchActivityDestroy");
    }

    /**
     * @return the root of the manager's hierarchy, or null when none is set.
     */
    public static PreferenceScreen getPreferenceScreen(PreferenceManager manager) {
        // A failed call also gives null, so null does not prove the manager has no root.
        return (PreferenceScreen) invoke(manager, "getPreferenceScreen");
    }

    /**
     * Sets the root of the manager's hierarchy.
     *
     * @return true if the root changed.
     */
    public static boolean setScreen(PreferenceManager manager, PreferenceScreen screen) {
        // Boolean.TRUE.equals turns both a false answer and a failed call, which gives null, into
        // false.
        return Boolean.TRUE.equals(invoke(manager, "setPreferences",
                new Class<?>[]{PreferenceScreen.class}, screen));
    }

    /**
     * Inflates the XML resource into a hierarchy and adds it to rootPreferences, or to a new
     * screen when rootPreferences is null.
     *
     * @return the root of the inflated hierarchy.
     */
    public static PreferenceScreen inflateFromResource(PreferenceManager manager, Activity activity,
                                                       int resId, PreferenceScreen rootPreferences) {
        // The activity serves as the Context argument; with a failed call the result is null.
        return (PreferenceScreen) invoke(manager, "inflateFromResource",
                new Class<?>[]{android.content.Context.class, int.class, PreferenceScreen.class},
                activity, resId, rootPreferences);
    }

    /**
     * Hands an activity result on to the preferences that asked for it.
     */
    public static void onActivityResult(PreferenceManager manager, int requestCode, int resultCode,
                                        Intent data) {
        // All three values are passed through as they are; data may be null when the result
        // carries no intent.
        invoke(manager, "dispatchActivityResult", new Class<?>[]{int.class, int.class, Intent.class},
                requestCode, resultCode, data);
    }

    private static Object invoke(PreferenceManager manager, String methodName) {
        // An empty type array selects the overload with no parameters.
        return invoke(manager, methodName, new Class<?>[0]);
    }

    private static Object invoke(PreferenceManager manager, String methodName, Class<?>[] parameterTypes,
                                 Object... args) {
        try {
            // getDeclaredMethod finds only members declared on PreferenceManager itself, not
            // inherited ones, and each call repeats the lookup.
            Method method = PreferenceManager.class.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            // args is the varargs array, matched to parameterTypes by position; a primitive int
            // travels boxed and invoke unboxes it.
            return method.invoke(manager, args);
        } catch (Exception e) {
            Timber.w(e, "Couldn't call PreferenceManager.%s by reflection", methodName);
            // null here stands for any failure, whether the method is missing, inaccessible or
            // throws.
            return null;
        }
    }
}
