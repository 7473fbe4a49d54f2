/*
 * Links one of the device's Google accounts to the forum server, then makes sure the user has a
 * pseudo there. onCreate builds the connect screen. Without the accounts permission, an
 * explanation dialog and a permission request come first. On API 23 and above, the system account
 * chooser returns the account to onActivityResult; on older versions the user picks from a list.
 * register stores the name, obtains an "ah" auth token and starts ConnectTask, which trades the
 * token for the SACSID cookie. On success, CheckPseudo and CheckPseudoAlreadyExist ask the server
 * for an existing account or a new pseudo. The fields authToken and authCookie carry values
 * between these callbacks and tasks. Many steps also post short debug strings to the server
 * through SendError.
 */
package com.raldebex.marseille.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldebex.marseille.R;
import com.raldebex.marseille.service.UpdateUser;
import com.raldebex.marseille.utils.AsyncTaskNetwork;
import com.raldebex.marseille.utils.Util;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.params.HttpClientParams;
import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a Google account, authenticates against the forum server
 * and asks for a pseudo if none is registered yet.
 */
public class AccountsActivity extends Activity {

    /**
     * Tag for logging.
     */
    private static final String TAG = "AccountsActivity";
    /**
     * The authentication "cookie" name for production java App (GAE)
     */
    private static final String AUTH_COOKIE_NAME = "SACSID";
    /**
     * The authentication token.
     */
    private String authToken;
    /**
     * The authentication "cookie" value.
     */
    private String authCookie;
    /**
     * Stores the position selected by the user as the selected account
     */
    private int mAccountSelectedPosition = 0;
    /**
     * Whether an authentication is pending
     */
    private boolean mPendingAuth = false;

    /**
     * The activity itself, used inside anonymous listeners and inner tasks where "this" would be
     * the inner object. It is cast back to Activity for requestPermissions.
     */
    private Context mContext = this;

    /**
     * The request code passed to requestPermissions. onRequestPermissionsResult acts only on this
     * value.
     */
    private final static int PERMISSIONS_REQUEST = 12;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setScreenContent(R.layout.activity_account_connect);

        // Starts a background GET to the server's error endpoint carrying this text. It does not
        // wait for the reply.
        new SendError().execute("Debug onCreate");
    }/*-------------------------------------------- onCreate()------------------------------------------*/

    @Override
    protected void onResume() {
        super.onResume();
        if (mPendingAuth) {
            mPendingAuth = false;
        }
    }/*--------------------------------------onResume() ----------------------------------------------*/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 42 is the request code that getGoogleAccounts uses when it starts the account chooser.
        if (requestCode == 42) {
            // Registers the Google account picked in the chooser; a cancelled chooser registers
            // nothing and closes the activity.
            if (resultCode == RESULT_OK) {
                // The chooser is started only after GET_ACCOUNTS has been granted, so register
                // goes straight to the token request here.
                register(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            } else {
                finish();
            }
        }
    }/*--------------------------------------------onActivityResult()---------------------------------------*/

    /*
     * Sets the content for the "connect" screen.
     */
    private void setConnectScreenContent() {
        // A null list means a permission dialog or the chooser has taken over, so the screen is
        // left unfilled.
        List<String> accountNames = getGoogleAccounts();

        if (accountNames == null) {
            return;
        }
        // An empty list is possible only on the pre-23 path, when the device has no Google
        // account.
        if (accountNames.size() == 0) {
            new SendError().execute("Debug setContentScresn2");
            AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
            dlg.setMessage(R.string.needs_account);
            dlg.setPositiveButton(R.string.add_account,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the system add-account screen; this activity stays open
                            // underneath it.
                            startActivity(new Intent(Settings.ACTION_ADD_ACCOUNT));

                        }/*---------------- onClick() -------------------*/
                    }/*---------- OnClickListener ---------*/
            );/*---------------------- setPositiveButton() --------------------------*/
            dlg.setNegativeButton(R.string.skip,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }
            );
            dlg.setIcon(android.R.drawable.stat_sys_warning);
            dlg.setTitle(R.string.attention);

            dlg.show();
        } else {
            new SendError().execute("Debug setContentScreen2");
            // Fills the list with account names and allows one checked row at a time.
            final ListView listView = (ListView) findViewById(R.id.select_account);
            listView.setAdapter(new ArrayAdapter<String>(this,
                    R.layout.item_list_account, accountNames));
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // mAccountSelectedPosition starts at 0, so the first account is checked when the
            // screen opens.
            listView.setItemChecked(mAccountSelectedPosition, true);
            Button connectButton = (Button) findViewById(R.id.connect);
            connectButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    new SendError().execute("Debug onclick connectButton");
                    mAccountSelectedPosition = listView.getCheckedItemPosition();
                    // Read from the adapter, so a scrolled list gives the checked account; if
                    // nothing is checked the position is -1 and the name is null.
                    String accountName = (String) listView.getItemAtPosition(mAccountSelectedPosition);

                    register(accountName);
                }
            });
            Button exitButton = (Button) findViewById(R.id.exit);
            exitButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }/*-------------------------------------- setConnectScreenContent() -------------------------------------*/

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only PERMISSIONS_REQUEST is handled; other request codes are ignored.
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    //Ok
                    setConnectScreenContent();
                }
            }
        }
    }/*-------------------------------------- onRequestPermissionsResult() -------------------------------------*/

    /*
     * Stores the chosen account and requests an auth token for it, asking for
     * the needed permissions first.
     */
    private void register(String name) {
        // The name is saved before any check, so it stays stored even when registration stops at
        // the permission dialog or no device account matches.
        SharedPreferences prefs = Util.getSharedPreferences(mContext);
        SharedPreferences.Editor preferencesEditor = prefs.edit();
        preferencesEditor.putString("accountName", name);
        // The stored cookie is cleared before a new token is fetched. If the token or cookie
        // exchange then fails, no cookie from an earlier login remains; ConnectTask writes the new
        // one on success.
        preferencesEditor.putString("authCookie", null);
        preferencesEditor.commit();
        new SendError().execute("Debug register 1");

        AccountManager mgr = AccountManager.get(mContext);

        Account[] accts = {};
        // The dialog is shown when the accounts permission is missing, since reading the accounts
        // needs it; the phone permission is only asked along with it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {

            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setCancelable(true);
            dlgAlert.setTitle("READ_PHONE_STATE");
            dlgAlert.setMessage("\"Bonjour et merci d'utiliser notre application. Vous souhaitez participer au forum : " +
                    "nous vous invitons \u00e0 lire le r\u00e8glement ainsi qu'accepter la demande d'autorisation qui va suivre. " +
                    "Si vous ne le fa\u00eetes pas, vous ne pourrez poster aucun message. " +
                    "Rassurez vous, nous ne nous servons de cette autorisation que pour la section forum de l'application. " +
                    "Pour en savoir plus, vous pouvez consulter nos r\u00e8gles de confidentialit\u00e9. " +
                    "Merci et \u00e0 tr\u00e8s bient\u00f4t.");
            dlgAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The grant goes to onRequestPermissionsResult, which rebuilds the connect
                    // screen instead of resuming this registration.
                    ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE}, PERMISSIONS_REQUEST);
                }
            });
            AlertDialog alertDialog = dlgAlert.create();
            alertDialog.show();
            // Registration stops here. After a grant, the user has to pick an account again on the
            // rebuilt screen.
            return;
        } else {
            //ok
            accts = mgr.getAccountsByType("com.google");
        }

        // The chosen name is looked up among the device's Google accounts. If none matches, no
        // token is requested and the activity stays as it is.
        for (Account acct : accts) {
            String foundAcctName = acct.name;

            if (foundAcctName.equals(name)) {
                // Store the registered email address on the device
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("EMAIL_ADDRESS_COMMUNITY", acct.name).commit();
                new SendError().execute("Debug register 2");
                AccountManager accountManager = AccountManager.get(AccountsActivity.this);
                // Requests a token of type "ah" and passes this activity so the system can show
                // its own consent prompt. With a null handler the callback runs on the main
                // thread, which is where ConnectTask gets started from.
                accountManager.getAuthToken(acct, "ah", null, AccountsActivity.this,
                        new AccountManagerCallback<Bundle>() {
                            @Override
                            public void run(AccountManagerFuture<Bundle> future) {
                                String authtoken = null;
                                try {
                                    Bundle bundle = future.getResult();
                                    authtoken = bundle
                                            .get(AccountManager.KEY_AUTHTOKEN)
                                            .toString();
                                    // Stored in the field, where ConnectTask reads it to build the
                                    // login URL and updateToken later invalidates it.
                                    authToken = authtoken;

                                    // I've got the token, now let's use it to try to
                                    // get the auth cookie
                                    new ConnectTask().execute();
                                } catch (AuthenticatorException e) {
                                    Log.w(TAG, "Got AuthenticatorException " + e);
                                    Log.w(TAG, Log.getStackTraceString(e));
                                    new SendError().execute(Log.getStackTraceString(e));
                                } catch (IOException e) {
                                    Log.w(TAG, "Got IOException " + Log.getStackTraceString(e));
                                    Log.w(TAG, Log.getStackTraceString(e));
                                    new SendError().execute(Log.getStackTraceString(e));
                                } catch (OperationCanceledException e) {
                                    Log.w(TAG, "Got OperationCanceledException " + e);
                                    Log.w(TAG, Log.getStackTraceString(e));
                                    new SendError().execute(Log.getStackTraceString(e));
                                }
                            }/*------------------------------- run() -------------------------------*/
                        }, null);/*------------- mgr.getAuthToken ------------------------*/
                // Stops after the first matching account, so only one token request is made.
                break;
            }
        }
    }/*-------------------------------------------- register() ----------------------------------------------*/

    /*
     * Invalidates the given auth token.
     */
    private void updateToken(final String auth) {
        try {

            new SendError().execute("Debug updateToken");
            final AccountManager manager = AccountManager.get(mContext);

            // Removes this token from the account manager's cache, so the next getAuthToken
            // fetches a fresh one instead of returning it again.
            manager.invalidateAuthToken("com.google", auth);

        } catch (Exception e) {
            // Any failure here is only printed; the caller continues.
            e.printStackTrace();
        }
    }// updateToken
    /*
     * Sets the content for the "disconnect" screen.
     */

    private void setDisconnectScreenContent() {
        // Show the name of the account, the device is registered to.
        final SharedPreferences prefs = Util.getSharedPreferences(mContext);
        // "error" appears in the text when no account name has been stored.
        String accountName = prefs.getString("accountName", "error");
        TextView disconnectText = (TextView) findViewById(R.id.disconnect_text);
        String text = getResources().getString(R.string.disconnect_text);
        // The account name fills the placeholder in the disconnect_text format string.
        text = String.format(text, accountName);
        disconnectText.setText(text);

        // Add on click listener to the button.
        Button disconnectButton = (Button) findViewById(R.id.disconnect);
        disconnectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear the cookie and the device registration id.
                SharedPreferences.Editor preferencesEditor = prefs.edit();
                // Only the cookie and the registration id are cleared; the stored account name is
                // kept.
                preferencesEditor.putString("authCookie", null);
                preferencesEditor.putString("deviceRegistrationID", null);
                preferencesEditor.commit();

                finish();
            }
        });
        Button exitButton = (Button) findViewById(R.id.exit);
        exitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }

        });
    }/*-------------------------------------- setDisconnectScreenContent() -------------------------------------*/

    /*
     * Sets the content for the given layout ("connect" or "disconnect").
     *
     * @param layoutId the ID of the layout.
     */
    private void setScreenContent(int layoutId) {
        // The layout must be set before the populate methods run, because they look up views in it
        // with findViewById.
        setContentView(layoutId);
        // A layout id other than these two is shown without any listeners attached.
        switch (layoutId) {
            case R.layout.activity_account_connect:
                setConnectScreenContent();
                break;
            case R.layout.activity_account_disconnect:
                setDisconnectScreenContent();
                break;
            default:
                break;
        }
    }/*-------------------------------------- setScreenContent() -------------------------------------*/

    /*
     * Get the Google accounts of a user, or null when a permission request or
     * the account chooser has been started instead.
     */
    private List<String> getGoogleAccounts() {
        // An empty list is returned only on the pre-23 path when the device has no Google
        // accounts.
        List<String> accountNames = new ArrayList<String>();

        // Ce syst\u00e8me ne donne pas acc\u00e8s aux comptes google sans avoir une permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {

            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setCancelable(true);
            dlgAlert.setTitle("Autorisation");
            dlgAlert.setMessage("Bonjour et merci d'utiliser notre application. Vous souhaitez participer au forum : " +
                    "nous vous invitons \u00e0 lire le r\u00e8glement ainsi qu'accepter la demande d'autorisation qui va suivre. " +
                    "Si vous ne le fa\u00eetes pas, vous ne pourrez poster aucun message. " +
                    "Rassurez vous, nous ne nous servons de cette autorisation que pour la section forum de l'application. " +
                    "Pour en savoir plus, vous pouvez consulter nos r\u00e8gles de confidentialit\u00e9. " +
                    "Merci et \u00e0 tr\u00e8s bient\u00f4t.");
            dlgAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    final String[] PERMISSIONS = {
                            Manifest.permission.GET_ACCOUNTS,
                            Manifest.permission.READ_PHONE_STATE,
                    };
                    ActivityCompat.requestPermissions((Activity) mContext, PERMISSIONS, PERMISSIONS_REQUEST);
                }
            });
            AlertDialog alertDialog = dlgAlert.create();
            alertDialog.show();
            // Null tells setConnectScreenContent to stop. The flow continues in
            // onRequestPermissionsResult once the user answers the system prompt.
            return null;

        } else {
            //Ok
            if (Build.VERSION.SDK_INT >= 23) {
                // Shows the loader view while the chooser is open.
                findViewById(R.id.account_loader).setVisibility(View.VISIBLE);

                // The chosen account is handled in onActivityResult()
                final Intent intent = AccountManager.newChooseAccountIntent(null, null,
                        new String[]{"com.google"}, null,
                        null, null, null);

                startActivityForResult(intent, 42);
                // Null again, because the result of the chooser arrives later in onActivityResult.
                return null;
            } else {
                // Get an array of the accounts on the device of a certain type.
                AccountManager am = AccountManager.get(mContext);
                // Below API 23 the names are read directly and returned for the list on the
                // connect screen.
                Account[] accounts = am.getAccountsByType("com.google");
                for (Account account : accounts) {
                    accountNames.add(account.name);
                    // Each name found is also sent through SendError, one request per account.
                    new SendError().execute("Debug getGoogleAccounts" + account.name);
                }
            }
        }
        return accountNames;
    }/*-------------------------------------- getGoogleAccounts() -------------------------------------*/


    /*
     * Checks whether the user still needs to choose a pseudo.
     */
    private void checkIfPseudoIsNeeded() {
        // Called from ConnectTask.onPostExecute only after a SACSID cookie has been obtained.
        new CheckPseudo().execute();
    }


    /**
     * Async task that sees if the user has registered his/her name yet on the
     * server. If the user has, the activity is closed.
     * Otherwise, they are prompted for his/her name via a dialog box.
     */
    class CheckPseudo extends AsyncTaskNetwork<Void, Void, Boolean> {

        /**
         * Built in onPreExecute but shown only when the server reports that the user has no
         * account yet.
         */
        private Dialog dialog;
        private TextView nbCar;
        private EditText pseudotext;

        @Override
        protected void onPreExecute() {
            dialog = new Dialog(mContext);
            dialog.setContentView(R.layout.dialog_add_user);
            dialog.setTitle(R.string.choose_pseudo);
            nbCar = (TextView) dialog.findViewById(R.id.lbl_nb_car);
            pseudotext = (EditText) dialog.findViewById(R.id.edit_user);
            pseudotext.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    // Shows the current length against 20. For example, seven typed characters
                    // show "(7/20)".
                    nbCar.setText("(" + pseudotext.length() + "/20)");
                }/*-------------------- onTextChanged() ------------------------*/

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }/*------------------- beforeTextChanged() ---------------------*/

                @Override
                public void afterTextChanged(Editable s) {
                }/*------------------ afterTextChanged() --------------------*/
            }/*---------------- TextWatcher -----------------*/
            );/*------------------- addTextChangedListener() ---------------------*/

            Button btnok = (Button) dialog.findViewById(R.id.btn_save);
            // Each tap starts a new CheckPseudoAlreadyExist, so repeated taps can send several
            // requests.
            btnok.setOnClickListener(new OnClickListener(){

                @Override
                public void onClick(View v) {
                    new CheckPseudoAlreadyExist().execute();
                }/*------------------ onClick() -----------------*/
            }/*------------------- OnClickListener ----------------*/
            );/*------------------ setOnClickListener() ------------------*/
        }/*----------------------------- onPreExecute() ------------------------------*/

        @Override
        protected Boolean doInBackground(Void... params) {
            new SendError().execute("Debug CheckPseudo1");
            // A null name asks the server whether this user already has an account. Only the exact
            // reply "no account" leads to the pseudo dialog; any other reply counts as registered.
            if(UpdateUser.addUser(mContext, null).equals("no account")) {
                new SendError().execute("Debug CheckPseudo no account");
                return false;
            }/*------------ if() --------------*/
            else {
                new SendError().execute("Debug CheckPseudo have account");
                return true;
            }/*------------- else ---------------*/
        }/*-------------------------- doInBackground() ----------------------------*/

        @Override
        protected void onPostExecute(Boolean result) {
            if(result)
            {
                // A user who is already registered simply closes this activity.
                finish();
                new SendError().execute("Debug post true");
            }/*------------ if() ---------------*/
            else {
                new SendError().execute("Debug post false");
                // The activity stays open behind the dialog until a pseudo is accepted.
                dialog.show();
            }/*------------ else ---------------*/
        }/*------------------------------ onPostExecute() ----------------------------------*/


        /**
         * Async task that checks the entered pseudo and submits it to the server.
         */
        class CheckPseudoAlreadyExist extends AsyncTaskNetwork<Void, Void, String> {

            /**
             * The text is read in onPreExecute, before doInBackground runs, so the background step
             * does not touch the EditText.
             */
            private String name;

            @Override
            protected void onPreExecute() {
                name = pseudotext.getText().toString();
            }/*---------------------------- onPreExecute() ---------------------------- */


            @Override
            protected String doInBackground(Void... params) {
                new SendError().execute("Debug CheckPseudoAlreadyExist1");
                // An empty name returns "empty" without calling the server. A name of only spaces
                // is not empty and is sent.
                if (!name.equals("")) {
                    new SendError().execute("Debug CheckPseudoAlreadyExist2");
                    // Only the exact reply "pseudo already exist" counts as taken; any other reply
                    // is treated as success.
                    if(UpdateUser.addUser(mContext, name).equals("pseudo already exist")) {
                        new SendError().execute("Debug CheckPseudoAlreadyExist3");
                        return "alreadyexist";
                    }/*-------------- if() ------------------*/
                    else {
                        new SendError().execute("Debug CheckPseudoAlreadyExist4");
                        return "ok";
                    }/*-------------- else ------------------*/
                }/*------------- if() ----------------*/
                else {
                    return "empty";
                }/*-------------- else ------------------*/

            }/*--------------------------------- doInBackground() --------------------------------*/

            @Override
            protected void onPostExecute(String result) {
                new SendError().execute("Debug CheckPseudoAlreadyExist post");
                // "empty" and "alreadyexist" only show a toast and leave the dialog open for
                // another try. "ok" closes the activity.
                if(result.equals("empty"))
                {
                    new SendError().execute("Debug CheckPseudoAlreadyExist post1");
                    Toast.makeText(mContext, R.string.pseudo_required, Toast.LENGTH_SHORT).show();
                }/*------------- if() ----------------*/
                else if(result.equals("alreadyexist")) {
                    new SendError().execute("Debug CheckPseudoAlreadyExist post2");
                    Toast.makeText(mContext, R.string.pseudo_already_exist, Toast.LENGTH_SHORT).show();
                }/*------------- if() ----------------*/
                else {
                    new SendError().execute("Debug CheckPseudoAlreadyExist post2");
                    finish();
                }/*-------------- else ------------------*/
            }/*------------------------------ onPostExecute() ----------------------------------*/
        }/*------------------------ CheckPseudoAlreadyExist -------------------------*/
    }/*---------------------------------- CheckPseudo --------------------------*/


    /**
     * Exchanges authToken for the SACSID session cookie, stores it in the preferences, and on
     * success moves on to the pseudo check.
     */
    class ConnectTask extends AsyncTaskNetwork<Void, Void, Boolean> {

        /**
         * The preferences are obtained when the task object is created, so writes in
         * doInBackground use that one instance.
         */
        final SharedPreferences prefs = Util.getSharedPreferences(mContext);

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                new SendError().execute("Debug ConnectTask1");
                // A new client is created for each run, so its cookie store holds only the cookies
                // set by this login response.
                DefaultHttpClient client = new DefaultHttpClient();
                URI url;
                // The continue address is URL-encoded, and the token is appended after "&auth=".
                url = new URI("https://forum-server.example/"
                        + "/_ah/login?continue="
                        + URLEncoder.encode("https://forum-server.example/", "UTF-8")
                        + "&auth=" + authToken);
                HttpGet method = new HttpGet(url);
                HttpParams newParams = new BasicHttpParams();
                // Redirects are turned off so the 302 reply itself is returned and its cookies are
                // captured. If the redirect were followed, the status would be that of the final
                // page.
                HttpClientParams.setRedirecting(newParams, false);
                method.setParams(newParams);

                new SendError().execute("Debug ConnectTask2");
                HttpResponse res = client.execute(method);
                int statut = res.getStatusLine().getStatusCode();

                // Only 302 counts as a successful login. Any other status posts the response body
                // through SendError, invalidates the token and returns false.
                if (statut == 302) {
                    new SendError().execute("Debug ConnectTask3");
                    List<Cookie> cookies = client.getCookieStore().getCookies();
                    for (Cookie cookie : cookies) {
                        if (AUTH_COOKIE_NAME.equals(cookie.getName())) {
                            new SendError().execute("Debug ConnectTask4");
                            // Kept in cookie-header form, for example "SACSID=abc" for a cookie
                            // value of "abc".
                            authCookie = AUTH_COOKIE_NAME + "=" + cookie.getValue();

                            prefs.edit().putString("authCookie", authCookie).commit();

                            if (authCookie == null || "".equals(authCookie)) {
                                new SendError().execute("Debug ConnectTask5");
                                updateToken(authToken);
                            }
                            // Stops at the first SACSID cookie.
                            break;
                        }/*---------- cookie -----------*/
                    }/*---------- for() -------------------*/
                } else {
                    new SendError().execute("Debug ConnectTask != 302");
                    new SendError().execute(EntityUtils.toString(res.getEntity()));
                    updateToken(authToken);
                    return false;
                }
            }/*------------- method ---------------*/
            catch (IOException e) {
                Log.w(TAG, "Got IOException " + e);
                Log.w(TAG, Log.getStackTraceString(e));
                new SendError().execute("Debug ConnectTask Got IOException");
                new SendError().execute(Log.getStackTraceString(e));
                return false;
            } catch (URISyntaxException e) {
                Log.w(TAG, "Got URISyntaxException " + e);
                Log.w(TAG, Log.getStackTraceString(e));
                new SendError().execute("Debug ConnectTask Got URISyntaxException");
                new SendError().execute(Log.getStackTraceString(e));
                return false;
            }

            // True only when a SACSID cookie was stored during this run. A 302 without that cookie
            // returns false.
            if(authCookie != null && !"".equals(authCookie))
                return true;
            else
                return false;
        }/*------------------------------ doInBackground() ------------------------------*/

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure the token is invalidated so the next attempt gets a fresh one. On success
            // the pseudo check starts.
            if(!result)
            {
                new SendError().execute("Debug ConnectTask onPostExecute false");
                updateToken(authToken);
            } else {
                new SendError().execute("Debug ConnectTask onPostExecute true");
                checkIfPseudoIsNeeded();
            }
        }/*------------------------- onPostExecute() -----------------------------*/
    }/*-----------------------------------------------------------------------------------------------------*/


    /**
     * Sends one debug or error text to the server's addError endpoint. Failures are only logged,
     * the result is always false and onPostExecute ignores it, so callers never learn whether the
     * text arrived.
     */
    class SendError extends AsyncTaskNetwork<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            try {

                DefaultHttpClient client = new DefaultHttpClient();
                // Only params[0] is sent, URL-encoded. For example, "Debug onCreate" becomes
                // "Debug+onCreate".
                URI uri = new URI(String.format("https://forum-server.example/secure/addError?message=%s", URLEncoder.encode(params[0], "UTF8")));

                HttpGet method = new HttpGet(uri);
                HttpParams newParams = new BasicHttpParams();
                // Redirects are disabled, so any redirect response is accepted without being
                // followed.
                HttpClientParams.setRedirecting(newParams, false);
                method.setParams(newParams);

                client.execute(method);
            } catch (IOException e) {
                Log.w(TAG, "Got IOException " + e);
                Log.w(TAG, Log.getStackTraceString(e));
            } catch (URISyntaxException e) {
                Log.w(TAG, "Got URISyntaxException " + e);
                Log.w(TAG, Log.getStackTraceString(e));
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }
}
