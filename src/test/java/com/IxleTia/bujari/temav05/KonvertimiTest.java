/*
 * Drives MainActivity under Robolectric against the in-memory contacts provider stub. It checks
 * that the Konverto button rewrites phone numbers into +383 form, that the back-up writes each
 * contact's vCard to BackUp.vcf first, and what the user sees afterwards. Each test fills the
 * provider through addContact and acts through the real views and menus. It then waits: convert
 * joins the activity's worker threads and awaitToast polls for the toast, and both idle the main
 * looper so posted work runs. Two provider subclasses stand in for harder phones: one cannot give
 * the first contact's vCard, and one serves vCards through a slow pipe.
 */
package com.IxleTia.bujari.temav05;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class KonvertimiTest {
    /**
     * The exact vCard the provider stub builds for a one-number contact, with CRLF line ends; a
     * back-up of these two contacts must equal ARTA + BESA byte for byte.
     */
    private static final String ARTA = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Arta\r\nTEL:044123456\r\nEND:VCARD\r\n";
    private static final String BESA = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Besa\r\nTEL:+38649111222\r\nEND:VCARD\r\n";
    private MainActivity activity;
    /**
     * The file the back-up is expected at; its full path also appears in the success toast text.
     */
    private final File backUp = new File(Environment.getExternalStorageDirectory(), "BackUp.vcf");

    /** Can't give the first contact's vCard, as when that contact is deleted while the back-up runs. */
    public static class LosesTheFirstVCard extends ContactsProviderStub {
        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
            // The stub gives the nth inserted contact the lookup key lookupn, so lookup1 is
            // whichever contact a test adds first.
            if (uri.getLastPathSegment().equals("lookup1")) {
                throw new FileNotFoundException(uri.toString());
            }
            return super.openAssetFile(uri, mode);
        }
    }

    /** Serves each vCard through a pipe, as a phone does: half of it at once, the rest a moment later. */
    public static class PipedVCards extends ContactsProviderStub {
        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                // Reads the whole vCard the stub builds into memory, so the pipe can hand it out
                // in two parts.
                byte[] vcard = new FileInputStream(super.openAssetFile(uri, mode).getFileDescriptor()).readAllBytes();
                File pipe = new File(getContext().getCacheDir(), uri.getLastPathSegment() + ".pipe");
                // mkfifo makes a named pipe on the host, and waitFor makes sure it exists before
                // either end is opened.
                new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
                // Opening one end of a named pipe blocks until the other end is opened, so the
                // writer needs its own thread while this method opens the read end.
                new Thread(() -> {
                    try (FileOutputStream out = new FileOutputStream(pipe)) {
                        // For ARTA's 61 bytes this writes 30, pauses 200 ms, then writes the other
                        // 31, so a reader that stops at its first short read gets only half a
                        // card.
                        out.write(vcard, 0, vcard.length / 2);
                        Thread.sleep(200);
                        out.write(vcard, vcard.length / 2, vcard.length - vcard.length / 2);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }).start();
                // UNKNOWN_LENGTH gives the reader no size to rely on, so it must read until the
                // writer closes the pipe.
                return new AssetFileDescriptor(ParcelFileDescriptor.open(pipe, ParcelFileDescriptor.MODE_READ_ONLY),
                        0, AssetFileDescriptor.UNKNOWN_LENGTH);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Before
    public void launch() {
        // Registered under the contacts authority so the app's resolver reaches this stub. Tests
        // that register a subclass do so before adding contacts, so their data lands in that
        // subclass.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        // With these granted, clicks go on to the work rather than stopping at the permission
        // request that MainActivityTest exercises.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Moves the clock two seconds past launch before any click; MainActivityTest does the same
        // before clicking the button.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
    }

    /**
     * Inserts the contact and takes its id from the last segment of the returned uri. It then adds
     * one phone row per number tied to that id; with no numbers the contact gets no phone rows.
     */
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

    /**
     * Every phone number in the provider, in insertion order across contacts, so expected lists
     * follow the order of the addContact calls.
     */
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
        // First waits for the thread to leave NEW: at most 1000 polls of 10 ms, about 10 s, before
        // failing.
        for (int i = 0; thread.getState() == Thread.State.NEW; i++) {
            assertTrue("the thread never started", i < 1000);
            Thread.sleep(10);
        }
        // Waits up to 10 s; a timeout does not fail here, but the assertions that follow do.
        thread.join(10000);
    }

    /** Clicks the button as a user would, then waits for the work and lets the main thread run what it posted. */
    private void convert() throws InterruptedException {
        activity.findViewById(R.id.button).performClick();
        awaitEnd(activity.threadi2);
        // threadi3 is awaited only when madhesia is 50 or more, the case the 62-contact test
        // checks.
        if (activity.madhesia >= 50) {
            awaitEnd(activity.threadi3);
        }
        // Runs what the workers posted to the main thread, so the toast and the dialog's final
        // state are in place before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String awaitToast() throws InterruptedException {
        // Polls for up to about 10 s, idling the main looper each round so a toast posted from a
        // worker thread gets shown.
        for (int i = 0; ShadowToast.getTextOfLatestToast() == null; i++) {
            assertTrue("no Toast came", i < 1000);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private void backUpFromTheDrawer() throws InterruptedException {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.backup, 0);
        assertEquals("Back-up eshte ruajtur ne " + backUp, awaitToast());
    }

    @Test
    public void convertWithBackUpRewritesTheNumbersAfterSavingThem() throws Exception {
        // Expected rewrites: 044123456 drops its 0 and gains +383, while +38649111222 and
        // 0038649111222 swap their country part for +383, giving +38349111222 twice. The German
        // +4915112345 stays as it is.
        addContact("Arta", "044123456", "+38649111222");
        addContact("Besa", "0038649111222", "+4915112345");
        convert();
        assertEquals(List.of("+38344123456", "+38349111222", "+38349111222", "+4915112345"), numbers());
        String saved = new String(Files.readAllBytes(backUp.toPath()), "UTF-8");
        // The back-up still holds the old numbers, so it was written before the update.
        assertTrue(saved.contains("FN:Arta\r\nTEL:044123456\r\nTEL:+38649111222\r\n"));
        assertTrue(saved.contains("FN:Besa\r\nTEL:0038649111222\r\nTEL:+4915112345\r\n"));
        assertEquals("Back-up eshte ruajtur ne " + backUp, ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void untickedPrefixIsLeftWhileATickedOneConverts() throws Exception {
        addContact("Arta", "044123456", "049123456");
        // All boxes start ticked, so this click unticks 044: that number stays while 049123456
        // becomes +38349123456.
        activity.findViewById(R.id.checkBox044).performClick();
        convert();
        assertEquals(List.of("044123456", "+38349123456"), numbers());
    }

    @Test
    public void drawerBackUpWritesEveryContactsVCard() throws Exception {
        addContact("Arta", "044123456");
        addContact("Besa", "+38649111222");
        backUpFromTheDrawer();
        assertEquals(ARTA + BESA, new String(Files.readAllBytes(backUp.toPath()), "UTF-8"));
        assertEquals(List.of("044123456", "+38649111222"), numbers());
    }

    @Test
    public void backUpKeepsTheContactsAfterOneItCannotRead() throws Exception {
        Robolectric.setupContentProvider(LosesTheFirstVCard.class, ContactsContract.AUTHORITY);
        addContact("Arta", "044123456");
        addContact("Besa", "+38649111222");
        backUpFromTheDrawer();
        // Contact 1 (lookup1) fails, yet Besa's card is still written, so one unreadable card does
        // not end the back-up.
        assertEquals(BESA, new String(Files.readAllBytes(backUp.toPath()), "UTF-8"));
    }

    @Test
    public void backUpReadsAVCardServedThroughAPipeToItsEnd() throws Exception {
        Robolectric.setupContentProvider(PipedVCards.class, ContactsContract.AUTHORITY);
        addContact("Arta", "044123456");
        addContact("Besa", "+38649111222");
        backUpFromTheDrawer();
        // Getting both cards whole shows the app reads each pipe to its end rather than stopping
        // after the first half.
        assertEquals(ARTA + BESA, new String(Files.readAllBytes(backUp.toPath()), "UTF-8"));
    }

    @Test
    public void convertStopsWhenTheBackUpCannotBeWritten() throws Exception {
        addContact("Arta", "044123456");
        // Removing the external storage folder makes writing BackUp.vcf fail; delete succeeds only
        // on an empty folder, which the assert checks.
        assertTrue(Environment.getExternalStorageDirectory().delete());
        activity.findViewById(R.id.button).performClick();
        assertEquals("Back-up nuk u ruajt, asnje numer nuk u ndryshua!", awaitToast());
        // No number changed, so a failed back-up stops the conversion before any update.
        assertEquals(List.of("044123456"), numbers());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void eachPrefixFormConvertsAndOthersStay() throws Exception {
        // The forms +377, +386 and +381 and their 00 versions all become +383. The local 044, 049,
        // 045, 043, 028, 029, 038 and 039 drop the 0 for +383, while +38344111222, 061111222 and
        // +4915112345 stay as they are.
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
        // Without a back-up, no toast is shown at all.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fiftyOrMoreContactsAreConvertedOnTwoThreads() throws Exception {
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 62; i++) {
            // For i = 7 the number is 04410007 and becomes +38344100007; for i = 61 it is
            // 044100061 and becomes +38344100061.
            addContact("K" + i, "0441000" + i);
            expected.add("+383441000" + i);
        }
        convert();
        // A terminated threadi3 shows the second worker ran.
        assertTrue(activity.threadi3.getState() == Thread.State.TERMINATED);
        assertEquals(expected, numbers());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Back-up eshte ruajtur ne " + backUp, ShadowToast.getTextOfLatestToast());
    }
}
