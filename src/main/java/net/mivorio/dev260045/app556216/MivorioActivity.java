package net.mivorio.dev260045.app556216;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the station screens. onCreate sets the screen's content view, makes the layout's
 * toolbar the action bar (Up shown only when a parent screen is reachable) and posts
 * onDelayedAdLoad, which runs once the screen is up.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout; it must hold a Toolbar with the id toolbar. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /** Whether Up is shown and handled. */
    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    /** Fully qualified class names of the parent screens, the first loadable one is Up's target. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** A toolbar colour swatch (-1 = none) and its text colour (-1 = from the toolbar theme). */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Called once after onCreate, when the screen is up; the screens load their banner again. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(@StringRes int titleResId) {
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * Finishes the options menu the screen has inflated; the screens return its result. The flag
     * is always false and adds nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = ReachabilityChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen has a parent screen to go Up to. */
    public static class ReachabilityChecker {

        public ReachabilityChecker() {
        }

        /**
         * True when the screen lists a parent that is an activity class of the app. The key names
         * the screens' style ("material"); every style reaches its parent the same way.
         */
        public boolean isReachable(Activity activity, String key) {
            return activity instanceof MivorioActivity && findParent((MivorioActivity) activity) != null;
        }

        static Class<?> findParent(MivorioActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                try {
                    Class<?> parent = Class.forName(name, false, activity.getClassLoader());
                    if (Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // not part of this build: try the next one
                }
            }
            return null;
        }
    }
}
