// Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric, the
// app's host, does not supply. Kept in memory, it answers only what the app and its driver call: query on
// Contacts and Phone, update on Data (applyBatch reaches it), a contact's vCard, and insert to fill it.
// Whoever drives the app registers it: Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY).
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps contact and phone rows in memory as ContentValues, matches them with a small "column =
 * value" parser, and numbers new rows from one by list size.
 */
public class ContactsProviderStub extends ContentProvider {
    private static final String[] CONTACT_COLUMNS = {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY};
    private static final String[] PHONE_COLUMNS = {Phone.CONTACT_ID, Phone.NUMBER};
    private final List<ContentValues> contacts = new ArrayList<>();
    private final List<ContentValues> phones = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Contacts.CONTENT_URI takes a display_name; any other uri takes a phone row (contact_id, data1). */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (uri.equals(Contacts.CONTENT_URI)) {
            long id = contacts.size() + 1;
            row.put(Contacts._ID, id);
            row.put(Contacts.LOOKUP_KEY, "lookup" + id);
            contacts.add(row);
            return ContentUris.withAppendedId(uri, id);
        }
        row.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phones.add(row);
        return ContentUris.withAppendedId(uri, phones.size());
    }

    /**
     * Unlike the real provider, projection and sortOrder are ignored: a Contacts query always
     * returns _id, display_name and lookup, any other uri returns contact_id and data1, and rows
     * come in insertion order.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean ofContacts = uri.equals(Contacts.CONTENT_URI);
        String[] columns = ofContacts ? CONTACT_COLUMNS : PHONE_COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : select(ofContacts ? contacts : phones, selection, selectionArgs)) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /**
     * The uri is ignored, and every matching phone row is updated.
     */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<ContentValues> rows = select(phones, selection, selectionArgs);
        for (ContentValues row : rows) {
            row.putAll(values);
        }
        return rows.size();
    }

    /** Contacts.CONTENT_VCARD_URI/lookup: that contact's vCard, built from its data. */
    @Override
    public synchronized AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        StringBuilder vcard = new StringBuilder();
        for (ContentValues contact : select(contacts, Contacts.LOOKUP_KEY + " = ?", new String[]{uri.getLastPathSegment()})) {
            vcard.append("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:").append(contact.getAsString(Contacts.DISPLAY_NAME)).append("\r\n");
            for (ContentValues phone : select(phones, Phone.CONTACT_ID + " = ?", new String[]{contact.getAsString(Contacts._ID)})) {
                vcard.append("TEL:").append(phone.getAsString(Phone.NUMBER)).append("\r\n");
            }
            vcard.append("END:VCARD\r\n");
        }
        if (vcard.length() == 0) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            File file = File.createTempFile("vcard", ".vcf", getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(vcard.toString().getBytes("UTF-8"));
            }
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /**
     * This stub returns null, where the real provider reports MIME types.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * This stub deletes nothing and returns 0.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /** The rows that meet every "column = value" (or "column = ?") of the selection, joined by AND. */
    private static List<ContentValues> select(List<ContentValues> rows, String selection, String[] selectionArgs) {
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues row : rows) {
            boolean match = true;
            int arg = 0;
            for (String condition : selection == null ? new String[0] : selection.split(" AND ")) {
                String[] sides = condition.split("=");
                String value = sides[1].trim().equals("?") ? selectionArgs[arg++] : sides[1].trim();
                match &= value.equals(row.getAsString(sides[0].trim()));
            }
            if (match) {
                found.add(row);
            }
        }
        return found;
    }
}
