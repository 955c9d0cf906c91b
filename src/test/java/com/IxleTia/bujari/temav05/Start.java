/*
 * Runs MainActivity under Robolectric as a plain program and prints its first screen as text. main
 * runs this class's single test through JUnit, prints each failure's trace to standard error, and
 * exits with 0 on success or 1 otherwise. The test registers the contacts provider stub and starts
 * the activity. It then prints the toolbar title, followed by each check box and button beside the
 * Konverto button in layout order.
 */
package com.IxleTia.bujari.temav05;

import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ContactsProviderStub;

/** The start: Robolectric, the app's host, launches MainActivity as a launcher would and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle() + " ==");
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.button).getParent();
        for (int i = 0; i < content.getChildCount(); i++) {
            View view = content.getChildAt(i);
            // CheckBox is itself a Button, so it must be tested first or the boxes would print as
            // buttons.
            if (view instanceof CheckBox) {
                System.out.println((((CheckBox) view).isChecked() ? "[x] " : "[ ] ") + ((CheckBox) view).getText());
            } else if (view instanceof Button) {
                System.out.println("[ " + ((Button) view).getText() + " ]");
            }
        }
    }
}
