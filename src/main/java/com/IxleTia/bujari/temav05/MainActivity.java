/*
 * Rewrites phone numbers in the device contacts to the +383 prefix, after optionally writing every
 * contact's vCard to BackUp.vcf on external storage. Eight check boxes set flags that choose which
 * old prefixes are replaced, and a menu item decides whether the backup runs first. A tap goes to
 * qasuKontaktet, which checks or requests runtime permissions, and onRequestPermissionsResult
 * resumes the same work once they are granted. ekzekutoProgramin shows a blocking spinner and
 * starts a worker that backs up, loads each contact's numbers into numerat and hands them to one
 * or two converter threads. The last converter thread to finish closes the spinner.
 */
package com.IxleTia.bujari.temav05;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * One check box per prefix group; Konvertimi reads the matching s-flags below, not these
     * views.
     */
    CheckBox checkBox377, checkBox386, checkBox381, checkBox044, checkBox049, checkBox043, checkBox045, checkBox03X;
    /**
     * The flags start true and change only through the check-box listeners, marko or the backup
     * menu item.
     */
    private boolean s377 = true, s386 = true, s381 = true, s044 = true, s049 = true, s045 = true, s043 = true, s03X = true, backup = true;
    /**
     * Holds the last phone number read; only getAllContactIds writes it.
     */
    public String numberi;
    /**
     * Maps a contact id, as a decimal string, to that contact's phone numbers; getAllContactIds
     * fills it and the same string is later passed to updateContact as the contact id.
     */
    HashMap<String, List<String>> numerat = new HashMap<>();
    /**
     * numerat1 and numerat2 are the parts walked by threadi2 and threadi3; below 50 contacts
     * numerat1 becomes the same map object as numerat.
     */
    HashMap<String, List<String>> numerat1 = new HashMap<>();
    HashMap<String, List<String>> numerat2 = new HashMap<>();
    /**
     * Contact count taken from numerat; 50 or more means two converter threads, fewer means one.
     */
    int madhesia;
    /**
     * Holds the last display name read; only getAllContactIds writes it.
     */
    public String emri;

    /**
     * Request codes for ActivityCompat.requestPermissions; each has a matching case in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST = 0;
    private static final int MY_PERMISSIONS_REQUEST_CONTACTS = 1;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    ProgressDialog progressBar;
    private static final int MY_PERMISSIONS_REQUEST_BACK = 3;
    /**
     * Elapsed-realtime of the last accepted tap, used for the 1.5 second tap filter.
     */
    private long mLastClicked = 0;
    private InterstitialAd mInterstitial;

    /**
     * Created anew on each ekzekutoProgramin call and started by threadi1 only after the maps are
     * filled.
     */
    Thread threadi2, threadi3;
    // the converting threads still running: the last to end closes the dialog
    private final AtomicInteger mbetur = new AtomicInteger();
    /**
     * View from the last tap, kept so the permission callback can pass it to ekzekutoProgramin.
     */
    View vju;


    /**
     * Wires toolbar, drawer toggle and navigation listener, then ties each check box to its flag.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AdView adView = new AdView(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        checkBox377 = findViewById(R.id.checkBox377);
        checkBox386 = findViewById(R.id.checkBox386);
        checkBox381 = findViewById(R.id.checkBox381);
        checkBox044 = findViewById(R.id.checkBox044);
        checkBox049 = findViewById(R.id.checkBox049);
        checkBox045 = findViewById(R.id.checkBox045);
        checkBox043 = findViewById(R.id.checkBox043);
        checkBox03X = findViewById(R.id.checkBox03X);

        // Each listener only copies the new checked state into its flag.
        checkBox377.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                s377 = b;
            }
        });
        checkBox386.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                s386 = b;
            }
        });
        checkBox381.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                s381 = b;
            }
        });
        checkBox044.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                s044 = b;
            }
        });
        checkBox049.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                s049 = b;
            }
        });
        checkBox045.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                s045 = b;
            }
        });
        checkBox043.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                s043 = b;
            }
        });
        checkBox03X.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                s03X = b;
            }
        });
    }

    /**
     * Back closes an open drawer first and leaves the activity only when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * krejt and jokrejt check or clear all groups through marko; the backup item flips its own
     * check mark and the backup flag together so both stay in agreement.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()){
        case R.id.krejt:
            marko(true);
            break;
        case R.id.jokrejt:
            marko(false);
            break;
        case R.id.backup:
            if (item.isChecked()){
                item.setChecked(false);
                backup = false;
            } else{
                item.setChecked(true);
                backup = true;
            }
    }
        return super.onOptionsItemSelected(item);
    }
    /**
     * setChecked fires a listener only when the state actually changes; the assignments after it
     * set the same values, so the flags end equal to bol either way.
     */
    void marko(Boolean bol){
        checkBox377.setChecked(bol);
        checkBox043.setChecked(bol);
        checkBox044.setChecked(bol);
        checkBox045.setChecked(bol);
        checkBox049.setChecked(bol);
        checkBox381.setChecked(bol);
        checkBox386.setChecked(bol);
        checkBox03X.setChecked(bol);
        s03X = bol;
        s043 = bol;
        s045 = bol;
        s049 = bol;
        s044 = bol;
        s381 = bol;
        s386 = bol;
        s377 = bol;
    }
    /**
     * The backup item calls back only when all three permissions are held; otherwise it requests
     * them under MY_PERMISSIONS_REQUEST_BACK, and the callback calls back once they are granted.
     * The drawer is closed on every path.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        Intent i;
        switch (item.getItemId()) {
            case R.id.nav_legal:
                i = new Intent(this, LegalActivity.class);
                startActivity(i);
                break;
            case R.id.nav_rrethnesh:
                i = new Intent(this, RrethNeshActivity.class);
                startActivity(i);
                break;

            case R.id.backup:
                if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS)
                                == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED)) {

                    back();

                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_CONTACTS,
                                    Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_BACK);

                }


                break;

        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Runs backUpKontakte alone on a background thread behind a non-cancelable spinner; on
     * IOException backUpDeshtoi closes the spinner and reports, otherwise a toast shows
     * storage_path.
     */
    public void back() {
        // The dialog context is taken from the root view of R.id.button.
        progressBar = new ProgressDialog(findViewById(R.id.button).getRootView().getContext());
        progressBar.setCancelable(false);
        progressBar.setMessage("Duke i bërë Back-Up...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.show();


        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    backUpKontakte();
                } catch (IOException e) {
                    e.printStackTrace();
                    backUpDeshtoi();
                    return;
                }
                // Dismissed from the worker thread; the toast is posted to the UI thread, since a
                // Toast needs a Looper thread.
                progressBar.dismiss();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Back-up eshte ruajtur ne " + storage_path, Toast.LENGTH_LONG).show();
                    }
                });
                Thread.interrupted();
            }
        }).start();
    }

    // the back-up could not be written: close the dialog and say so
    void backUpDeshtoi() {
        progressBar.dismiss();
        // Called from worker threads, so the toast is posted through runOnUiThread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "Back-up nuk u ruajt, asnje numer nuk u ndryshua!", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Taps within 1500 ms of the last accepted one are ignored: a tap at 10000 ms is accepted, one
     * at 11200 (difference 1200) returns without updating mLastClicked, and one at 11600 is
     * accepted. With backup on, if storage is missing while contacts are held only storage is
     * requested; if storage is held but contacts are not, only contacts are requested; if neither,
     * all three. With backup off only the two contact permissions matter.
     */
    public void qasuKontaktet(View view) {
        //Preventing multiple clicks, using threshold of 1.5 seconds
        if (SystemClock.elapsedRealtime() - mLastClicked < 1500) {
            Log.e("U gut tipi", "qasuKontaktet: Prit burre i dheut mos u gut me e kliku 2-3 here");
            return;
        }
        mLastClicked = SystemClock.elapsedRealtime();
        vju = view;

        if (backup) {


            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS)
                            == PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)) {


                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);


                } else
                if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED)
                        &&
                        (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS)
                                == PackageManager.PERMISSION_GRANTED)) {

                    ekzekutoProgramin(vju);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_CONTACTS,
                                    Manifest.permission.WRITE_CONTACTS}, MY_PERMISSIONS_REQUEST_CONTACTS);

                }

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_CONTACTS,
                                Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST);

            }
        } else {
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS)
                            == PackageManager.PERMISSION_GRANTED)) {

                ekzekutoProgramin(vju);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_CONTACTS,
                                Manifest.permission.WRITE_CONTACTS}, MY_PERMISSIONS_REQUEST_CONTACTS);
            }
        }
    }


    /**
     * Shows a non-cancelable spinner, then threadi1 backs up if enabled, collects numbers, splits
     * them and starts the converters; threadi2 and threadi3 are built before threadi1 starts so it
     * can start them.
     */
    void ekzekutoProgramin(View view) {
        try {
            // If view is null, for example when vju was never set, the exception is caught and
            // nothing runs.
            progressBar = new ProgressDialog(view.getContext());
        } catch (NullPointerException e) {
            return;
        }
        progressBar.setCancelable(false);
        progressBar.setMessage("Duke i konvertuar ...\nJu lutem prisni!");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.show();

        Thread threadi1 = new Thread(new Runnable() {

            @Override
            public void run() {
                // A failed backup ends the whole run before any number is changed.
                if (backup) {
                    try {
                        backUpKontakte();
                    } catch (IOException e) {
                        e.printStackTrace();
                        backUpDeshtoi();
                        return;
                    }
                }
                // getAllContactIds adds to numerat; earlier entries stay in the map.
                getAllContactIds();
                madhesia = numerat.size();

                // Large contact lists are split in two halves converted on two threads
                if (madhesia >= 50) {
                    // Entries alternate starting with numerat2: with 51 contacts, numerat2 gets 26
                    // and numerat1 gets 25.
                    boolean toggle = false;
                    for (Map.Entry<String, List<String>> entry : numerat.entrySet()) {
                        if (toggle) {
                            numerat1.put(entry.getKey(), entry.getValue());
                        } else {
                            numerat2.put(entry.getKey(), entry.getValue());
                        }
                        toggle = !toggle;
                    }
                } else {
                    numerat1 = numerat;
                }

                // The counter is set before either thread starts, so a decrement cannot hit zero
                // early; with two threads the first decrement gives 1 and only the second,
                // reaching 0, dismisses the spinner and shows the toast.
                mbetur.set(madhesia >= 50 ? 2 : 1);
                threadi2.start();
                if (madhesia >= 50)
                    threadi3.start();

                Thread.interrupted();
            }
        });

        // Converts numerat1; with fewer than 50 contacts it is the only converter.
        threadi2 = new Thread(new Runnable() {
            @Override
            public void run() {

                Konvertimi(numerat1.entrySet().iterator());
                if (mbetur.decrementAndGet() == 0) {
                    progressBar.dismiss();
                    if (backup) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Back-up eshte ruajtur ne " + storage_path, Toast.LENGTH_LONG).show();
                            }
                        });
                    }


                }

                Thread.interrupted();
            }
        });


        // Converts numerat2; started only for 50 or more contacts.
        threadi3 = new Thread(new Runnable() {
            @Override
            public void run() {

                Konvertimi(numerat2.entrySet().iterator());
                if (mbetur.decrementAndGet() == 0) {
                    progressBar.dismiss();
                    if (backup) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Back-up eshte ruajtur ne " + storage_path, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                }

                Thread.interrupted();
            }
        });
        threadi1.start();
    }

    /**
     * For each contact and each of its numbers, the first enabled prefix that matches sets how
     * many leading characters updateContact swaps for +383. Example: "+37744123456" with s377
     * gives subi 4 and "+38344123456"; "044123456" with s044 gives subi 1 and "+38344123456";
     * "00386..." with s386 gives subi 5. Numbers with no enabled match are left unchanged.
     */
    void Konvertimi(Iterator<Map.Entry<String, List<String>>> it) {

        while (it.hasNext()) {
            Map.Entry<String, List<String>> pair = it.next();
            String key = pair.getKey();
            List<String> value = pair.getValue();
            boolean ndrysho;
            int subi = 0;
            for (int q = 0; q < value.size(); q++) {
                ndrysho = true;
                String nr = value.get(q);
                // subi is the length of the prefix replaced by +383
                if (nr.startsWith("+377") && s377) {
                    subi = 4;
                } else if (nr.startsWith("+386") && s386) {
                    subi = 4;
                } else if (nr.startsWith("+381") && s381) {
                    subi = 4;

                } else if ((nr.startsWith("044") && s044) || (nr.startsWith("049") && s049) || (nr.startsWith("043") && s043) || (nr.startsWith("045") && s045) || ((nr.startsWith("028") || nr.startsWith("029") || nr.startsWith("038") || nr.startsWith("039") || nr.startsWith("0280")) && s03X)) {
                    subi = 1;


                } else if (nr.startsWith("00377") && s377) {
                    subi = 5;
                } else if (nr.startsWith("00386") && s386) {
                    subi = 5;
                } else if (nr.startsWith("00381") && s381) {
                    subi = 5;
                } else ndrysho = false;
                // Every branch that leaves ndrysho true also sets subi, so the value carried over
                // from an earlier number is not used.
                if (ndrysho) updateContact(value.get(q), key, subi);
            }

        }
    }


    /**
     * Codes 0 and 3 read three results, whose indexes follow the order of permissions in the
     * request arrays; codes 1 and 2 read only the first result. The length check covers a
     * cancelled request delivered with empty arrays. Any other outcome shows alerti.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED) {

                    ekzekutoProgramin(vju);

                } else {


                    alerti();
                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_CONTACTS: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    ekzekutoProgramin(vju);

                } else {


                    alerti();
                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    ekzekutoProgramin(vju);

                } else {


                    alerti();
                }
                return;
            }

            case MY_PERMISSIONS_REQUEST_BACK: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED) {

                    back();

                } else {


                    alerti();
                }
                return;
            }

        }
    }

    /**
     * Modal notice whose OK button only closes it; the user has to tap again to retry.
     */
    void alerti() { //Alert Mesazhi
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Jo qasje!");
        builder.setIcon(R.drawable.ic_alert_kujdes);
        builder.setMessage("Ne menyre qe te arrihet konvertimi i numrave, ju duhet te lejoni qe aplikacioni te kete qasje ne kontakte dhe shkruarje ne memorje te jashtme per shkake te back-up. Provoni perseri!");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });


        final AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Builds the new number by replacing the first Subi characters with +383 and updates the Data
     * rows of this contact with the phone MIME type whose NUMBER equals the old string exactly. A
     * failed batch is only logged, so the remaining numbers are still processed.
     */
    public void updateContact(String number, String ContactId, int Subi) {


        String _nr = "+383" + number.substring(Subi);


        ContentResolver contentResolver = getContentResolver();
        String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?" + " AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?";

        String[] numberParams = new String[]{
                ContactId,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                number
        };

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(where, numberParams)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, _nr)
                .build());

        try {
            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Queries all contacts sorted by display name and, for each, its phone rows by CONTACT_ID; a
     * contact with no numbers gets an empty list. An exception while reading one contact's numbers
     * skips that contact.
     */
    public void getAllContactIds() {

        Cursor cursor = managedQuery(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");

        if (cursor != null && cursor.moveToFirst()) {
            do {
                int _id = cursor.getInt(cursor.getColumnIndex("_id"));

                List<String> nr = new ArrayList<>();


                emri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                try {
                    Cursor cursor2 = getApplicationContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + _id,
                            null, null);
                    while (cursor2.moveToNext()) {
                        numberi = cursor2.getString(cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        nr.add(numberi);
                    }
                    cursor2.close();

                    numerat.put(_id + "", nr);

                } catch (Exception e) {
                }

            } while (cursor.moveToNext());
        }
    }

    /**
     * One vCard string per contact, kept in cursorBackUp row order.
     */
    ArrayList<String> vCard;
    /**
     * Contacts cursor shared between backUpKontakte and merr.
     */
    Cursor cursorBackUp;
    /**
     * Set only when at least one contact exists; the success toasts show it.
     */
    String storage_path;

    /**
     * Writes all contacts' vCards, one after another, into BackUp.vcf at the root of external
     * storage, replacing any existing file. Each row adds exactly one vCard entry through merr
     * before entry i is written, so indexes stay aligned. No contacts means no file and no
     * exception. Failing to open the file throws to the caller, while a single failed write is
     * skipped. The cursor is closed in finally.
     */
    private void backUpKontakte() throws IOException {

        vCard = new ArrayList<String>();
        cursorBackUp = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);
        try {
            if (cursorBackUp != null && cursorBackUp.getCount() > 0) {
                storage_path = Environment.getExternalStorageDirectory().toString() + File.separator + "BackUp.vcf";
                FileOutputStream mFileOutputStream = new FileOutputStream(storage_path, false);
                cursorBackUp.moveToFirst();
                for (int i = 0; i < cursorBackUp.getCount(); i++) {
                    merr();
                    cursorBackUp.moveToNext();
                    try {
                        mFileOutputStream.write(vCard.get(i).getBytes());
                    } catch (Exception e) {
                    }
                }
                mFileOutputStream.close();
            } else {
                Log.d("TAG", "No Contacts in Your Phone");
            }
        } finally {
            if (cursorBackUp != null) cursorBackUp.close();
        }
    }

    /**
     * Reads the current row's vCard through its lookup key appended to CONTENT_VCARD_URI.
     */
    private void merr() {
        try {
            String lookupKey = cursorBackUp.getString(cursorBackUp.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
            AssetFileDescriptor fd = this.getContentResolver().openAssetFileDescriptor(uri, "r");
            FileInputStream fis = new FileInputStream(fd.getFileDescriptor());
            // read to the end: a vCard served through a pipe is not all available at once
            ByteArrayOutputStream lexuar = new ByteArrayOutputStream();
            byte[] pjesa = new byte[8192];
            for (int n; (n = fis.read(pjesa)) != -1; ) {
                lexuar.write(pjesa, 0, n);
            }
            fis.close();
            fd.close();
            // The bytes are decoded with the platform default charset.
            vCard.add(new String(lexuar.toByteArray()));
        } catch (Exception e1) {
            e1.printStackTrace();
            vCard.add(""); // keeps vCard in step with cursorBackUp, which backUpKontakte writes by index
        }
    }


}
