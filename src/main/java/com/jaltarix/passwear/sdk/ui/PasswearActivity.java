/*
 * Hosts the SDK flow: it loads a config, initialises Passwear, and then routes between an error
 * screen, a provisioning screen and authentication. It finishes by launching a completion intent.
 * onCreate sets the config through the overridable initialisePasswearConfig and wires the skip and
 * reset buttons. onPostCreate calls init only when a config exists and passes the result to
 * nextUi. nextUi shows ErrorFragment for an error, ProvisionHandholdFragment when no skey secret
 * is stored, and otherwise clears the host and authenticates. A successful provision or auth calls
 * complete(), a failure goes back to nextUi with the error, and dismissing the error screen reruns
 * nextUi without one.
 */
package com.jaltarix.passwear.sdk.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.jaltarix.passwear.sdk.Passwear;
import com.jaltarix.passwear.sdk.PasswearCallback;
import com.jaltarix.passwear.sdk.PasswearConfig;
import com.jaltarix.passwear.sdk.PasswearXmlConfig;
import com.jaltarix.passwear.sdk.R;
import com.jaltarix.passwear.sdk.Storage;

public class PasswearActivity extends Activity implements ProvisionHandholdFragment.ProvisionFragmentDelegate,
        ErrorFragment.ErrorFragmentDelegate {

    public static final String TAG = "MOB.PwActivity";

    /**
     * Appended to the app package name to form the completion action; for a package "a.b" the
     * action becomes "a.b.PASSWEAR_COMPLETE".
     */
    private static final String ACTION_COMPLETE = ".PASSWEAR_COMPLETE";

    protected Button skipButton, resetButton;
    protected PasswearConfig passwearConfig;
    protected Passwear passwear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init config strategy
        setPasswearConfig(initialisePasswearConfig());

        // start passwear sdk
        passwear = new Passwear();

        // set layout
        setContentView(R.layout.activity_passwear);

        // setup button(s)
        skipButton = (Button) findViewById(R.id.skipButton);
        // Skip bypasses provisioning and authentication and goes straight to completion.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                complete();
            }
        });

        resetButton = (Button) findViewById(R.id.resetButton);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the stored secret makes isProvisioned false, so the following nextUi
                // shows the provisioning fragment again.
                Storage.getInstance().setSkeySecret(PasswearActivity.this, null);
                nextUi();
            }
        });
    }

    /**
     * Sub-classes may override this to configure their own custom strategy to create the config object.
     * @return the {@link com.jaltarix.passwear.sdk.PasswearConfig} required by sub-classes.
     */
    protected PasswearConfig initialisePasswearConfig() {
        Log.v(TAG, "Init passwear using default XML strategy");
        // The application context is used for reading the XML config rather than the activity.
        return PasswearXmlConfig.read(getApplicationContext());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.v(TAG, "post create with config "+passwearConfig);
        // With a null config, neither init nor nextUi runs here, so the fragment host stays empty.
        if(passwearConfig != null) {
            // enter passwear sdk strategy
            passwear.init(this, getString(R.string.app_name), passwearConfig, new PasswearCallback() {
                @Override
                public void onResult(Object data, com.jaltarix.passwear.sdk.Error error) {
                    if (error != null) {
                        Log.e(TAG, "Could not init passwear " + error.toString());
                    } else {
                        Log.d(TAG, "Initialised passwear");
                    }
                    // Both outcomes are routed through nextUi; a null error lets it choose between
                    // provisioning and authentication.
                    nextUi(error);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the Passwear instance's service binding before the activity itself is torn
        // down.
        passwear.unbindFromService();
        super.onDestroy();
    }

    public PasswearConfig getPasswearConfig() {
        return passwearConfig;
    }

    public void setPasswearConfig(PasswearConfig passwearConfig) {
        this.passwearConfig = passwearConfig;
    }

    // auth methods
    public void onAuthRequested() {
        // The auth type is taken from the config, so passwearConfig must be set before this runs.
        passwear.authenticate(passwearConfig.getAuthType(this), new PasswearCallback() {
            @Override
            public void onResult(Object data, com.jaltarix.passwear.sdk.Error error) {
                if(error != null) {
                    Log.e(TAG, "Error in auth " + error.toString());
                    nextUi(error);
                } else {
                    Log.d(TAG, "Completed auth");
                    if(data != null) {
                        Log.d(TAG, "auth data " + data.toString());
                    }
                    complete();
                }
            }
        });
    }

    // provision methods
    @Override
    public void onProvisionRequested() {
        // The result is handled the same way as authentication: an error goes back to nextUi, and
        // success completes the flow.
        passwear.provision(new PasswearCallback() {
            @Override
            public void onResult(Object data, com.jaltarix.passwear.sdk.Error error) {
                if(error != null) {
                    Log.e(TAG, "Error in provision " + error.toString());
                    nextUi(error);
                } else {
                    Log.d(TAG, "Completed provision");
                    if(data != null) {
                        Log.d(TAG, "Prov data " + data.toString());
                    }
                    complete();
                }
            }
        });
    }

    @Override
    public void onDismissed() {
        // Routing restarts without an error, so the user gets provisioning or authentication
        // depending on whether a secret is stored.
        nextUi();
    }

    protected void nextUi() {
        nextUi(null);
    }

    protected void nextUi(com.jaltarix.passwear.sdk.Error error) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction t = fragmentManager.beginTransaction();

        if(error != null) {
            Log.d(TAG, "Adding error fragment");
            t.replace(R.id.passwearFragmentHost, ErrorFragment.newInstance(error));
        } else if(!isProvisioned()) {
            Log.d(TAG, "Adding provision fragment");
            t.replace(R.id.passwearFragmentHost, ProvisionHandholdFragment.newInstance());
        } else {
            Log.d(TAG, "No fragment to display here, starting auth");
            // Whatever fragment is still shown, such as a finished provisioning screen, is removed
            // so that authentication runs over an empty host.
            Fragment shown = fragmentManager.findFragmentById(R.id.passwearFragmentHost);
            if(shown != null) {
                t.remove(shown);
            }
            onAuthRequested();
        }

        // A single commit applies the replace or the remove; when nothing was staged, an empty
        // transaction is committed.
        t.commit();
    }

    protected boolean isProvisioned() {
        // Being provisioned means only that a skey secret is stored; a null secret counts as not
        // provisioned.
        return Storage.getInstance().getSkeySecret(this) != null;
    }

    public void complete() {
        // Implicit intent whose action is built from the package name, so the app must declare an
        // activity that handles that action.
        Intent i = new Intent(getApplicationContext().getPackageName()+ACTION_COMPLETE);
        startActivity(i);
        // finish() removes this activity, so Back from the next screen does not return to the
        // Passwear flow.
        finish();
    }

}
