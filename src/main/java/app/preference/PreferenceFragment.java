package app.preference;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selnovio.fiberscopeapp.R;

/**
 * Shows a hierarchy of {@link Preference} objects as
 * lists.
 */
public abstract class PreferenceFragment extends Fragment implements
        PreferenceHelper.PreferenceTreeClickListener {

    /**
     * Binding goes through this handler, so a bind requested from setPreferenceScreen runs later
     * on the handler's thread instead of inside the caller.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BIND_PREFERENCES:
                    bindPreferences();
                    break;
            }
        }

    };

    private PreferenceManager preferenceManager;
    private ListView listView;

    /**
     * This flag and activityCreated decide when binding happens. A screen set before onActivityCreated is bound
     * directly in onActivityCreated, and one set afterwards is bound through the handler.
     */
    private boolean preferenceScreenSet;
    private boolean activityCreated;

    /**
     * The starting request code given out to preference framework.
     */
    private static final int FIRST_REQUEST_CODE = 100;

    private static final int MSG_BIND_PREFERENCES = 1;

    private static final String PREFERENCES_TAG = "android:preferences";

    /**
     * Runs later through the handler. onDestroyView removes it when it clears listView, because running it
     * after that would dereference a null list.
     */
    private final Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            listView.focusableViewAvailable(listView);
        }
    };

    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Object selectedItem = listView.getSelectedItem();
            if (selectedItem instanceof Preference) {
                View selectedView = listView.getSelectedView();
            }
            return false;
        }
    };


    private void bindPreferences() {
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            preferenceScreen.bind(getListView());
        }
    }

    /**
     * Looks up the list once and caches it until onDestroyView clears it. Throws if the root view does not
     * exist yet, or if R.id.listView is absent or is not a ListView.
     */
    private void ensureListView() {
        if (listView != null) {
            return;
        }

        View root = getView();

        if (root == null) {
            throw new IllegalStateException("Content view not yet created");
        }

        View rawListView = root.findViewById(R.id.listView);
        if (!(rawListView instanceof ListView)) {
            throw new RuntimeException(
                    "Content has view with id attribute 'R.id.listView' "
                            + "that is not a ListView class");
        }

        listView = (ListView) rawListView;

        if (listView == null) {
            throw new RuntimeException(
                    "Your content must have a ListView whose id attribute is " +
                            "R.id.listView");
        }

        listView.setOnKeyListener(keyListener);
        handler.post(focusRunnable);
    }

    /**
     * Skips if a bind is already queued, so several screen changes before the handler runs give a
     * single bind.
     */
    private void postBindPreferences() {
        if (handler.hasMessages(MSG_BIND_PREFERENCES)) {
            return;
        }
        handler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
    }

    /**
     * preferenceManager is created only in onCreate. Calls made earlier fail here instead of passing
     * null into PreferenceHelper.
     */
    private void assertPreferenceManager() {
        if (preferenceManager == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
    }

    /**
     * Writes the screen's state under PREFERENCES_TAG, which onActivityCreated reads back. Nothing is written
     * when no screen is set.
     */
    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);

        final PreferenceScreen prefScreen = getPreferenceScreen();
        if (prefScreen != null) {
            Bundle container = new Bundle();
            prefScreen.saveHierarchyState(container);
            b.putBundle(PREFERENCES_TAG, container);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The tree click listener is set here and cleared in onStop, so clicks reach
        // onPreferenceTreeClick only between those two calls.
        PreferenceHelper.setTreeClickListener(preferenceManager, this);
    }

    @Override
    public void onStop() {
        super.onStop();

        PreferenceHelper.stopManager(preferenceManager);
        PreferenceHelper.setTreeClickListener(preferenceManager, null);
    }

    /**
     * Inflates the given XML resource and adds the preference hierarchy to the current
     * preference hierarchy.
     *
     * @param preferencesResId The XML resource ID to inflate.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        // Must follow onCreate. The current screen is passed in so the inflated hierarchy is added to
        // it, not substituted for it.
        assertPreferenceManager();

        PreferenceScreen prefScreen = PreferenceHelper.inflateFromResource(
                preferenceManager, getActivity(), preferencesResId,
                getPreferenceScreen());
        setPreferenceScreen(prefScreen);
    }

    /**
     * Finds a {@link Preference} based on its key.
     *
     * @param key The key of the preference to retrieve.
     * @return The {@link Preference} with the key, or null.
     */
    public Preference findPreference(CharSequence key) {
        // Returns null instead of throwing when called before onCreate.
        if (preferenceManager == null) {
            return null;
        }
        return preferenceManager.findPreference(key);
    }

    /**
     * Interface that PreferenceFragment's containing activity can
     * implement to handle clicks on preference items.
     */
    public interface OnPreferenceFragmentListener {
        /**
         * Called when the user has clicked on a Preference of the hierarchy.
         */
        boolean onPreferenceStart(PreferenceFragment caller, Preference pref);
    }

    /**
     * Returns the {@link ListView} used to show the preference hierarchy.
     *
     * @return The {@link ListView} used to show the preference hierarchy.
     */
    public ListView getListView() {
        ensureListView();
        return listView;
    }

    /**
     * Gets the root of the preference hierarchy that this fragment is showing.
     *
     * @return The {@link PreferenceScreen} that is the root of the preference
     * hierarchy.
     */
    public PreferenceScreen getPreferenceScreen() {
        return PreferenceHelper.getPreferenceScreen(preferenceManager);
    }

    /**
     * Sets the root of the preference hierarchy that this fragment is showing.
     *
     * @param preferenceScreen The root {@link PreferenceScreen} of the preference hierarchy.
     */
    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        // The flag is set and a bind is posted only when setScreen returns true and the screen is
        // non-null. Setting null never triggers a bind.
        if (PreferenceHelper.setScreen(preferenceManager, preferenceScreen)
                && preferenceScreen != null) {
            preferenceScreenSet = true;
            if (activityCreated) {
                postBindPreferences();
            }
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Clicks go to getActivity() only if it implements OnPreferenceFragmentListener. Otherwise false is
        // returned.
        if (getActivity() instanceof OnPreferenceFragmentListener) {
            return ((OnPreferenceFragmentListener)getActivity()).onPreferenceStart(
                    this, preference);

        }
        return false;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle b) {
        super.onActivityCreated(b);

        // Binds directly a screen set before this point. From here on, setPreferenceScreen binds
        // through the handler.
        if (preferenceScreenSet) {
            bindPreferences();
        }

        activityCreated = true;

        // State is restored after binding, and only when the bundle holds PREFERENCES_TAG and a
        // screen exists.
        if (b != null) {
            Bundle container = b.getBundle(PREFERENCES_TAG);
            if (container != null) {
                final PreferenceScreen preferenceScreen = getPreferenceScreen();
                if (preferenceScreen != null) {
                    preferenceScreen.restoreHierarchyState(container);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        PreferenceHelper.onActivityResult(preferenceManager, requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request codes given to the preference framework start at FIRST_REQUEST_CODE. onActivityResult forwards
        // results to this same manager.
        preferenceManager = PreferenceHelper.createManager(getActivity(), PreferenceFragment.FIRST_REQUEST_CODE);
        PreferenceHelper.attachListener(preferenceManager, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preference_list, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        PreferenceHelper.releaseManager(preferenceManager);
    }

    @Override
    public void onDestroyView() {
        // Clearing the cache makes ensureListView look the list up again in a new view. Pending
        // focus and bind work is dropped because both would use the old list.
        listView = null;
        handler.removeCallbacks(focusRunnable);
        handler.removeMessages(MSG_BIND_PREFERENCES);
        super.onDestroyView();
    }

}
