package com.beldatro.Saadlamjarredsong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

// Base of the screens: content view, framework toolbar with Up navigation, theme colours, menu.
public abstract class AndromoActivity extends FragmentActivity
{
    // Sets the screen's layout (called from onCreate)
    protected abstract void setContentView();

    // Toolbar colours from the theme, -1 where the theme sets none (called once the screen is created)
    protected abstract void onToolbarSwatchReady(int primaryColor, int accentColor);

    /**
     * false leaves the layout's toolbar out of the action bar, so no Up arrow is set up either
     */
    protected abstract boolean isToolbarEnabled();

    // A detail screen always shows Up; Up without a reachable parent just closes the screen
    protected abstract boolean isDetailActivity();

    // true: the base colours the status bar with the primary colour
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * true lets Up start the parent that ParentHelper finds, and also shows the Up arrow
     */
    protected abstract boolean isParentReachable();

    // Class names of the possible Up screens, in order of preference
    public abstract String[] getParentClassNamesArray();

    // Names for analytics; this build has no analytics service, so the base reports them nowhere
    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        // A layout without a view of this id leaves the screen with no action bar from it
        Toolbar toolbar = findViewById(R.id.toolbar);
        if ( toolbar != null && isToolbarEnabled() )
        {
            setActionBar(toolbar);
            getActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    // The screens' views exist only after their onCreate, so the colours are handed over here
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Where the theme sets no primary colour (-1), the status bar keeps the window's own
        // colour
        int primaryColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
        if ( getHandleCustomWindowColor() && primaryColor != -1 )
            getWindow().setStatusBarColor(primaryColor);
        onToolbarSwatchReady(primaryColor, ThemeResolver.getAccentColor(this));
    }

    // The title reaches the toolbar through the action bar
    void setToolbarTitle(int stringRes)
    {
        setTitle(stringRes);
    }

    // The screens add their items first; the base has no common items, so it only lets the
    // framework see the menu (which it then shows)
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideCommonItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only Up is handled here; every other item goes to the framework unchanged
        if ( item.getItemId() != android.R.id.home )
            return super.onOptionsItemSelected(item);
        Intent parent = isParentReachable() ? ParentHelper.findParent(this) : null;
        // CLEAR_TOP goes back to an instance of the parent already in the task rather than
        // stacking a new one
        if ( parent != null )
            startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        // The screen closes whether or not a parent was started
        finish();
        return true;
    }

    // For ads that can only load after the screen is up; this build loads its ads in onCreate, so
    // nothing calls it and the base has nothing to add
    public void onDelayedAdLoad()
    {
    }

    // Finds the Up screen: the first parent class, other than the screen itself, that the app declares
    public static class ParentHelper
    {
        /**
         * true when the app declares at least one listed parent other than this screen
         */
        public boolean isReachable(Activity activity, String styleTag)
        {
            return findParent(activity) != null;
        }

        static Intent findParent(Activity activity)
        {
            // The activity must be an AndromoActivity or the cast throws; the first usable name in
            // the array wins
            for ( String name : ((AndromoActivity) activity).getParentClassNamesArray() )
            {
                Intent intent = new Intent().setClassName(activity, name);
                // A screen listed as its own parent is skipped, so Up never restarts the same
                // class; so is a name the package manager can't resolve
                if ( !name.equals(activity.getClass().getName())
                        && activity.getPackageManager().resolveActivity(intent, 0) != null )
                    return intent;
            }
            // null: no usable parent, and Up then only finishes the screen
            return null;
        }
    }
}
