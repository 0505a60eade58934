/*
 * Base activity that gives every screen the same start-up sequence and a set of overridable hooks.
 * onCreate lets the subclass set its layout, then looks up the view with the toolbar id and, when
 * the subclass enables it, makes it the action bar. Up is shown only when the screen is reachable
 * from the start screen. onPostCreate then reports the toolbar's colours back to the subclass, and
 * Up returns to the start screen by clearing everything above it.
 */
package com.mivorio.dev661033.app724090;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Base of every screen: sets the screen's layout through the setContentView() hook, the layout's
 * Toolbar as the action bar, and Up back to the start screen when the screen is one of its entries.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Answers whether a screen is listed by the named start screen ("material"). */
    public static class ParentHelper {
        /**
         * Both conditions must hold: the style must be exactly "material", and the activity's
         * fully qualified class name must appear in the array the activity itself supplies, which
         * is empty by default.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            return "material".equals(style)
                    && Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected abstract void setContentView();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook must run before the lookup below, since the toolbar comes from the layout it
        // sets. A layout without that id simply gets no action bar.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // The banner is loaded again once the first frame is posted.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // A screen that finishes before its first frame skips the delayed load.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** The screen has built its views: it is told the toolbar's colours. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            // The swatch is the toolbar's solid background colour, or -1 when the background is
            // any other kind of drawable.
            int swatch = toolbar.getBackground() instanceof ColorDrawable
                    ? ((ColorDrawable) toolbar.getBackground()).getColor() : -1;
            // A throwaway TextView built from the toolbar's context yields the default text colour
            // of the toolbar's theme.
            onToolbarSwatchReady(swatch, new TextView(toolbar.getContext()).getCurrentTextColor());
        }
    }

    protected void setToolbarTitle(int res) {
        setTitle(res);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP reuses an existing start screen in the task and drops the screens above
            // it; finish() also ends this one.
            startActivity(new Intent(this, Material000.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
