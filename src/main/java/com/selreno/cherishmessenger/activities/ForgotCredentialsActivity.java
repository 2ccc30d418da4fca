/*
 * Recovers a user's account details by email: the activity finds the record under root/users in
 * Firebase Realtime Database whose email matches the entered address, then mails its stored
 * password and key to that address. A click runs the connectivity and format checks, and
 * isEmailValid stores the address in the email field. The query callback copies the first match
 * into static fields, which MailAsyncTask reads on a background thread before onPostExecute
 * reports the result and shows an interstitial. Banner ads follow the activity lifecycle through
 * GoogleAds.
 */
package com.selreno.cherishmessenger.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.selreno.cherishmessenger.R;
import com.selreno.cherishmessenger.ads.AnalyticSingletonClass;
import com.selreno.cherishmessenger.ads.AppController;
import com.selreno.cherishmessenger.ads.GoogleAds;
import com.selreno.cherishmessenger.ads.InterstitialAdSingleton;
import com.selreno.cherishmessenger.email.GMailSender;
import com.selreno.cherishmessenger.utils.Connection;

/**Forgot password and id activity
 * <p>
 * Looks up the entered email and mails the stored password and unique id to it.
 */

public class ForgotCredentialsActivity extends AppCompatActivity implements View.OnClickListener {

    private Button button;
    private EditText emailText;
    private String email;
    private FirebaseDatabase database;
    private DatabaseReference usersRef, currRef;
    /**
     * Static, so values written by the query callback are visible to MailAsyncTask; they keep the
     * last lookup until overwritten.
     */
    private static String passwordToSend, idToSend, senderMail, senderPassword;
    ValueEventListener valueEventListener;
    private ProgressBar progressBar;
    private GoogleAds googleAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_credentials);

        // Sender account passed to GMailSender; set here before any click can start a mail task.
        senderMail="sender@mail.example";
        senderPassword="YOUR_SENDER_PASSWORD";
        // init looks up views, so it must follow setContentView, and initFirebase must run before
        // a click uses usersRef.
        init();
        initAds();
        initFirebase();
        sendAnalyticsData();
    }

    private void sendAnalyticsData() {
        // Obtain the FirebaseAnalytics instance.
        AppController.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Logged as a SELECT_CONTENT event with the screen name as item name, alongside a separate
        // screen event through AnalyticSingletonClass.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ForgetCrendentials Activity");
        AppController.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        AnalyticSingletonClass.getInstance(this).sendScreenAnalytics("ForgotCredentialsActivity");
    }


    private void init() {
        button = findViewById(R.id.button_credential_send);
        emailText = findViewById(R.id.email_text_input);
        progressBar = findViewById(com.selreno.cherishmessenger.R.id.progressBar);
        button.setOnClickListener(this);
    }

    private void initFirebase() {
        database = FirebaseDatabase.getInstance();
        usersRef = database.getReference("root/users/");
    }


    private void getDataFromFirebase() {
        progressBar.setVisibility(View.VISIBLE);
        log("sendToFirebase()");
        // Matches users whose email child equals the address exactly, so case or spacing
        // differences find no record; relies on email having been set by isEmailValid.
        final Query query = usersRef.orderByChild("email").equalTo(email);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Only the first matching user is used
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        // Written before the mail task is started, so the task reads this match's
                        // values.
                        passwordToSend=ds.child("password").getValue(String.class);
                        idToSend=ds.getKey();

                        log("Unique ID : "+ds.getKey());
                        log("Password : <hidden>");
                        // The progress bar stays visible until the task's onPostExecute hides it.
                        new MailAsyncTask().execute();
                        break;
                    }
                    query.removeEventListener(this);
                } else {
                    toast("No such email exists.");
                    log("No such email exists.");
                    progressBar.setVisibility(View.INVISIBLE);
                    query.removeEventListener(this);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                //handle databaseError
                toast("Error : " + databaseError.getMessage());
                // Hides the progress bar so a failed query does not leave it spinning.
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void sendEmailWithPassword() {
        getDataFromFirebase();
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden first, and connectivity is checked before validation, so an
        // offline user gets the connectivity message even for a bad address.
        if (view.getId() == R.id.button_credential_send) {
            log("Button clicked");
            hideKeyboard();
            if (Connection.isConnected(this))//If internet is connected
            {
                if (isEmailValid())
                    sendEmailWithPassword();
                else
                    toast("Invalid Email");
            } else {
                toast("Check your internet connectivity and try again");
            }

        }
    }

    private class MailAsyncTask extends AsyncTask<String, Void, Integer> {
        /**
         * Set on the worker thread and read in onPostExecute on the main thread; each click
         * creates a new task, so it starts false.
         */
        boolean error=false;
        @Override
        protected Integer doInBackground(String... params) {
            try{
                GMailSender sender = new GMailSender(senderMail, senderPassword);
                sender.sendMail("Your TextChat Credentials",
                        "Your password is "+passwordToSend+"\n"+"Your Unique id is "+idToSend,
                        senderMail,
                        email);
            }
            catch (Exception e) {
                error=true;
                if (e.getMessage()!=null)
                {
                    log(e.getMessage());
                }
            }
            // The result is always null; success or failure is carried by the error field instead.
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            log("onPostExecute");

            progressBar.setVisibility(View.INVISIBLE);
            if (!error)
            {
                Toast.makeText(ForgotCredentialsActivity.this,"Credentials sent check your mail.", Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(ForgotCredentialsActivity.this,"Couldn't send credentials, try again.", Toast.LENGTH_LONG).show();
            }
            // The interstitial is shown after either outcome.
            InterstitialAdSingleton.getInstance(ForgotCredentialsActivity.this).showInterstitial();
        }
    }

    private boolean isEmailValid() {

        // Side effect: stores the raw input in email, which the Firebase query and the mail task
        // later read.
        email = emailText.getText().toString();

        return ((!TextUtils.isEmpty(email)) &&
                Patterns.EMAIL_ADDRESS.matcher(email).matches());

    }

    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();

        // With nothing focused, a new unattached View supplies the window token so the call still
        // has a receiver.
        if (view == null) {
            view = new View(this);
        }
        if (inputManager != null)
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static void log(String msg) {
        // Every message, including routine ones, is logged at error level under one tag.
        Log.e("ForgotCredentials", msg);
    }

    private void initAds() {
        AdView adView = findViewById(com.selreno.cherishmessenger.R.id.adView);
        googleAds = new GoogleAds(this, adView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // googleAds is created in onCreate through initAds, so it exists for every lifecycle
        // callback here.
        googleAds.startAdsCall();
    }

    @Override
    protected void onPause() {
        super.onPause();
        googleAds.stopAdsCall();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        googleAds.destroyAds();
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
