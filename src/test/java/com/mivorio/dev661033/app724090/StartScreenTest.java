/*
 * Robolectric tests of the start screen Material000 and of the screens its tiles open. They check
 * that the tile list matches the activity_000_classes array, that Up from a listed screen restarts
 * Material000 with CLEAR_TOP and finishes, and that ParentHelper finds a parent only for a listed
 * screen under "material". They also check that the grid keeps its span count when detached and
 * reattached, and that an AspectRatioImageView whose ratioParent is not an ancestor keeps its spec
 * size. Every screen is built through StartScreens, so a listed screen receives the intent its
 * tile really starts.
 */
package com.mivorio.dev661033.app724090;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void showsATileTitledAfterEachListedScreen() {
        Material000 start = StartScreens.start().get();
        RecyclerView list = (RecyclerView) start.findViewById(R.id.activity_000_list);
        String[] classes = start.getResources().getStringArray(R.array.activity_000_classes);
        // There must be exactly one tile per entry of the classes array; a missing or extra tile
        // fails here.
        assertEquals(classes.length, list.getAdapter().getItemCount());
        // Tile 0 must already be bound, because the lookup yields null for a position that is not
        // laid out. Its title must be Html118786's, so that class has to stay first in the array.
        TextView first = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tile_title);
        assertEquals(start.getString(R.string.Html118786_activity_title), first.getText().toString());
    }

    @Test
    public void upFromAListedScreenReturnsToTheStartScreen() {
        Html118786 screen = StartScreens.open(Html118786.class).get();
        // The action bar must show the Up arrow, which needs the DISPLAY_HOME_AS_UP bit in its
        // display options.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // This takes the intent the screen started when Up was handled.
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Material000.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The listed screen must finish itself rather than stay beneath the restarted start
        // screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void parentIsReachableOnlyForListedScreensOfTheMaterialStart() {
        MivorioActivity.ParentHelper helper = new MivorioActivity.ParentHelper();
        Html118786 listed = StartScreens.open(Html118786.class).get();
        // The same screen counts as reachable under "material" and not under "classic".
        assertTrue(helper.isReachable(listed, "material"));
        assertFalse(helper.isReachable(listed, "classic"));
        Material000 start = StartScreens.start().get();
        // The start screen has no parent, so its home item must not be consumed.
        assertFalse(helper.isReachable(start, "material"));
        assertFalse(start.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    }

    @Test
    public void theTileGridKeepsItsColumnCountWhenItIsAttachedAgain() {
        Material000 start = StartScreens.start().get();
        RecyclerView list = (RecyclerView) start.findViewById(R.id.activity_000_list);
        int columns = ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
        ViewGroup parent = (ViewGroup) list.getParent();
        // Removing and adding the list again runs its detach and attach; a grid of, say, 3 columns
        // must still report 3 afterwards.
        parent.removeView(list);
        parent.addView(list);
        assertEquals(columns, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void anImageWhoseRatioParentIsNoAncestorKeepsItsSpecSize() {
        Material000 start = StartScreens.start().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratioParent, "@id/tile_title").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView image = new AspectRatioImageView(start, attrs);
        ((ViewGroup) start.findViewById(R.id.activity_000_list).getParent()).addView(image);
        // Both specs are EXACTLY, 100 wide and 50 high.
        image.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
        // With no ancestor to take the ratio from, the width must stay the spec's 100.
        assertEquals(100, image.getMeasuredWidth());
    }
}
