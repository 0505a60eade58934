/*
 * Builds Robolectric controllers for the start screen and for the screens its tiles open. open()
 * goes through tap(), which builds its own Material000, clicks the tile of the wanted class and
 * checks the started intent. Only then is the target activity set up with that intent, so every
 * call builds a fresh start screen.
 */
package com.mivorio.dev661033.app724090;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** Opens the app's screens the way a user does: from the start screen's tiles. */
final class StartScreens {

    static ActivityController<Material000> start() {
        ActivityController<Material000> controller = Robolectric.buildActivity(Material000.class).setup();
        // Idling runs the posted layout and binding, so callers can look up tiles straight away.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The intent that tapping the screen's tile starts. */
    static Intent tap(Class<? extends Activity> screen) {
        Material000 start = start().get();
        RecyclerView list = (RecyclerView) start.findViewById(R.id.activity_000_list);
        String[] classes = start.getResources().getStringArray(R.array.activity_000_classes);
        // A class that is not listed gives -1, and the lookup below then finds no tile to click.
        int position = Arrays.asList(classes).indexOf(screen.getName());
        list.scrollToPosition(position);
        // After scrolling, the looper must run before a tile beyond the first screen is laid out
        // and bound.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent started = shadowOf(start).getNextStartedActivity();
        // The tile must start exactly the requested class, not just some screen.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, tap(screen)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private StartScreens() {
    }
}
