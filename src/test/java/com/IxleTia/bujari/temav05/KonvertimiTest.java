package com.IxleTia.bujari.temav05;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class KonvertimiTest {
    private MainActivity activity;
    private final File backUp = new File(Environment.getExternalStorageDirectory(), "BackUp.vcf");

    @Before
    public void launch() {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
    }

    private static void addContact(String name, String... numbers) {
        ContentValues contact = new ContentValues();
        contact.put(Contacts.DISPLAY_NAME, name);
        String id = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Contacts.CONTENT_URI, contact).getLastPathSegment();
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put(Phone.CONTACT_ID, id);
            phone.put(Phone.NUMBER, number);
            RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, phone);
        }
    }

    private static List<String> numbers() {
        List<String> numbers = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Phone.CONTENT_URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                numbers.add(cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
            }
        }
        return numbers;
    }

    private static void awaitEnd(Thread thread) throws InterruptedException {
        for (int i = 0; thread.getState() == Thread.State.NEW; i++) {
            assertTrue("the thread never started", i < 1000);
            Thread.sleep(10);
        }
        thread.join(10000);
    }

    /** Clicks the button as a user would, then waits for the work and lets the main thread run what it posted. */
    private void convert() throws InterruptedException {
        activity.findViewById(R.id.button).performClick();
        awaitEnd(activity.threadi2);
        if (activity.madhesia >= 50) {
            awaitEnd(activity.threadi3);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void convertWithBackUpRewritesTheNumbersAfterSavingThem() throws Exception {
        addContact("Arta", "044123456", "+38649111222");
        addContact("Besa", "0038649111222", "+4915112345");
        convert();
        assertEquals(List.of("+38344123456", "+38349111222", "+38349111222", "+4915112345"), numbers());
        String saved = new String(Files.readAllBytes(backUp.toPath()), "UTF-8");
        assertTrue(saved.contains("FN:Arta\r\nTEL:044123456\r\nTEL:+38649111222\r\n"));
        assertTrue(saved.contains("FN:Besa\r\nTEL:0038649111222\r\nTEL:+4915112345\r\n"));
        assertEquals("Back-up eshte ruajtur ne " + backUp, ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void untickedPrefixIsLeftWhileATickedOneConverts() throws Exception {
        addContact("Arta", "044123456", "049123456");
        activity.findViewById(R.id.checkBox044).performClick();
        convert();
        assertEquals(List.of("044123456", "+38349123456"), numbers());
    }

    @Test
    public void drawerBackUpWritesEveryContactsVCard() throws Exception {
        addContact("Arta", "044123456");
        addContact("Besa", "+38649111222");
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.backup, 0);
        for (int i = 0; ShadowToast.getTextOfLatestToast() == null; i++) {
            assertTrue("no Toast came", i < 1000);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Arta\r\nTEL:044123456\r\nEND:VCARD\r\n"
                        + "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Besa\r\nTEL:+38649111222\r\nEND:VCARD\r\n",
                new String(Files.readAllBytes(backUp.toPath()), "UTF-8"));
        assertEquals("Back-up eshte ruajtur ne " + backUp, ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("044123456", "+38649111222"), numbers());
    }

    @Test
    public void eachPrefixFormConvertsAndOthersStay() throws Exception {
        addContact("Arta", "+37744111222", "+38644111222", "+38144111222", "0037744111222", "0038644111222",
                "0038144111222", "044111222", "049111222", "045111222", "043111222", "028111222", "029111222",
                "038111222", "039111222", "+38344111222", "061111222", "+4915112345");
        convert();
        assertEquals(List.of("+38344111222", "+38344111222", "+38344111222", "+38344111222", "+38344111222",
                "+38344111222", "+38344111222", "+38349111222", "+38345111222", "+38343111222", "+38328111222",
                "+38329111222", "+38338111222", "+38339111222", "+38344111222", "061111222", "+4915112345"), numbers());
    }

    @Test
    public void convertWithBackUpOffWritesNoFile() throws Exception {
        addContact("Arta", "044123456");
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.backup, 0);
        convert();
        assertEquals(List.of("+38344123456"), numbers());
        assertFalse(backUp.exists());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fiftyOrMoreContactsAreConvertedOnTwoThreads() throws Exception {
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 62; i++) {
            addContact("K" + i, "0441000" + i);
            expected.add("+383441000" + i);
        }
        convert();
        assertTrue(activity.threadi3.getState() == Thread.State.TERMINATED);
        assertEquals(expected, numbers());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Back-up eshte ruajtur ne " + backUp, ShadowToast.getTextOfLatestToast());
    }
}
