/*
 * Checks MainActivity's screen and navigation under Robolectric without registering a contacts
 * provider or granting permissions. It covers the ticked prefix boxes and the button at start, and
 * the toolbar menu that ticks or clears every box and flips the back-up item. It also covers the
 * alert after permissions are refused, the drawer items that open the legal and about-us screens,
 * and the back key closing the drawer before leaving.
 */
package com.IxleTia.bujari.temav05;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The eight prefix boxes, all expected ticked at start and all flipped together by the toolbar
     * menu.
     */
    private static final int[] BOXES = {R.id.checkBox377, R.id.checkBox386, R.id.checkBox381, R.id.checkBox044,
            R.id.checkBox049, R.id.checkBox045, R.id.checkBox043, R.id.checkBox03X};
    private MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void assertBoxes(boolean checked) {
        for (int id : BOXES) {
            assertEquals(checked, ((CheckBox) activity.findViewById(id)).isChecked());
        }
    }

    @Test
    public void startShowsTheEightTickedBoxesAndTheButton() {
        assertBoxes(true);
        assertEquals("Konverto", ((TextView) activity.findViewById(R.id.button)).getText().toString());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getTitle(), toolbar.getTitle());
        assertTrue(toolbar.getNavigationIcon() != null);
    }

    @Test
    public void optionsMenuTicksAndClearsAllAndFlipsBackUp() {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // jokrejt clears every box and krejt ticks them all again; the back-up item starts checked
        // and one tap unchecks it.
        menu.performIdentifierAction(R.id.jokrejt, 0);
        assertBoxes(false);
        menu.performIdentifierAction(R.id.krejt, 0);
        assertBoxes(true);
        assertTrue(menu.findItem(R.id.backup).isChecked());
        menu.performIdentifierAction(R.id.backup, 0);
        assertFalse(menu.findItem(R.id.backup).isChecked());
    }

    @Test
    public void refusedPermissionShowsTheAlert() {
        // The same two-second clock advance KonvertimiTest makes before its clicks.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // With no permission granted, the click asks for them; the test then answers that request
        // with three denials under its own request code.
        activity.findViewById(R.id.button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Dialog alert = ShadowDialog.getLatestDialog();
        // The title view is found by the appcompat id; it must read Jo qasje! and the alert must
        // show an icon.
        assertEquals("Jo qasje!", ((TextView) alert.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(((ImageView) alert.findViewById(android.R.id.icon)).getDrawable() != null);
    }

    /**
     * Taps a drawer item and checks that the started intent targets the given activity. It then
     * starts that activity from the intent and expects its content's first child to be a TextView
     * showing the given string.
     */
    private void assertDrawerItemOpens(int item, Class<? extends Activity> screen, int text) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(screen, intent).setup().get();
        ViewGroup content = opened.findViewById(android.R.id.content);
        assertEquals(activity.getString(text), ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void drawerOpensLegalAndAboutUs() {
        assertDrawerItemOpens(R.id.nav_legal, LegalActivity.class, R.string.teksti_legal);
        assertDrawerItemOpens(R.id.nav_rrethnesh, RrethNeshActivity.class, R.string.teksti_rreth_nesh);
    }

    @Test
    public void backClosesTheOpenDrawerThenLeaves() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opens without animation, so the drawer counts as open at once.
        drawer.openDrawer(GravityCompat.START, false);
        // This back only starts closing the drawer; the clock advance, computeScroll and idle let
        // that close run to its end.
        activity.onBackPressed();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        drawer.computeScroll(); // what a drawn frame calls: Robolectric draws none
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The activity survives the first back and finishes only on the second, once no drawer is
        // open.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
