/*
 * Gives every screen the same startup. onCreate asks the subclass for its layout through
 * setContentView, installs the toolbar as the action bar, and shows the up arrow only when
 * isParentReachable says so. Pressing up walks getParentClassNamesArray in order, starts the first
 * class the package manager knows, and finishes this screen. The remaining methods are defaults
 * for subclasses to override: no parents, no up arrow and an enabled toolbar.
 */
package com.Evnotro.Dj2020;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets the screen's content view and its toolbar, with up navigation to the
 * first reachable parent activity. The analytics hooks name the screen; nothing is sent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Decides whether one of the parent activities a screen names is there to go up to. */
    static class ParentChecker {
        boolean isReachable(Activity activity, String themeName) {
            // Only an AndromoActivity with a declared parent counts as reachable; themeName plays
            // no part in the answer.
            return activity instanceof AndromoActivity && ((AndromoActivity) activity).findParent() != null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Both checks are needed: a subclass may turn the toolbar off, and a layout may have no
        // view with the toolbar id, in which case the action bar is left untouched.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // With the base isParentReachable, which returns false, the up arrow stays hidden
                // until a subclass turns it on.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No swatch is taken from artwork here, so the screens keep their theme's colours.
        onToolbarSwatchReady(-1, -1);
    }

    /** The first parent class that this app declares, or null. */
    private ComponentName findParent() {
        // Order matters: the first name whose class the package manager knows wins. With the base
        // empty array the loop never runs and null is returned.
        for (String className : getParentClassNamesArray()) {
            ComponentName component = new ComponentName(this, className);
            try {
                getPackageManager().getActivityInfo(component, 0);
                return component;
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared: try the next one.
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) item is handled here; every other item, and up when there is no
        // declared parent, goes to the superclass.
        ComponentName parent = item.getItemId() == android.R.id.home ? findParent() : null;
        if (parent != null) {
            // CLEAR_TOP clears the screens above an existing parent in the task rather than
            // stacking a new parent on top, and finish then removes this screen.
            startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        // inflater and addOwnItems are ignored; the result is the superclass's answer for the menu
        // alone.
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called from onCreate before the toolbar lookup, so a subclass must set its layout here or
     * findViewById finds no toolbar.
     */
    protected void setContentView() {
    }

    protected void onToolbarSwatchReady(int panelColor, int toolbarColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
