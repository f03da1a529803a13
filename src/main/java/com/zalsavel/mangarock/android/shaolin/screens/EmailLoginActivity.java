/*
 * Signs a user in with email and password: loginClicked checks both fields through the account
 * service, then hands them to Parse's background log-in. A user whose emailVerified flag is false
 * is logged out again at once with a toast; a verified one leads to createFadeInAnimation, which
 * starts a RegisterDeviceTask with the device UUID. The activity passes itself to
 * RegisterDeviceTask and UnlinkDeviceTask, and its onSuccess, onFailure, hideProgress and
 * onConflict methods are the RegisterCallback hooks. In the verified branch the progress dialog is
 * left open, and only hideProgress closes it after that point.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.dialogs.NABBaseAlertDialog;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.io.Serializable;

import unnamed.Logger;
import unnamed.LoggerFactory;
import unnamed.RegisterCallback;
import unnamed.RegisterDeviceTask;
import unnamed.ServiceAccessors;
import unnamed.ServiceFactory;
import unnamed.AccountService;
import unnamed.StorageUtils;
import unnamed.UnlinkDeviceTask;

public class EmailLoginActivity extends BaseMRFragmentActivity implements RegisterCallback
{
    final static Logger log = LoggerFactory.getLogger();

    EditText emailInput;
    EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_email_activity);
        setTitle(R.string.actionbar_title_log_in);

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The click handlers read these two fields, so the layout must contain inputEmail and
        // inputPassword or loginClicked fails on a null view.
        emailInput = (EditText) findViewById(R.id.inputEmail);
        passwordInput = (EditText) findViewById(R.id.inputPassword);
    }

    /**
     * Clicked on Log In button
     */
    public void loginClicked(View view)
    {
        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();

        AccountService service = ServiceFactory.getInstance().getAccountService();
        // The email passes only when isValidEmail returns true for it, and the password only
        // when isValidPassword does. Both must pass before any network call is made.
        boolean validEmail = service.isValidEmail(email);
        boolean validPassword = service.isValidPassword(password);
        if (validEmail && validPassword)
        {
            // Dialog id 0 opened here is closed by the unverified and failed branches below, but
            // the verified branch leaves it for hideProgress.
            showProgressDialog(0, R.string.common_Signin);
            ParseUser.logInInBackground(email, password, new LogInCallback()
            {
                @Override
                public void done(ParseUser user, ParseException e)
                {
                    if (user != null)
                    {
                        // Parse has already made this user the current user by the time done runs,
                        // which is why the unverified branch must log out again.
                        boolean isVerified = user.getBoolean("emailVerified");
                        if (isVerified)
                        {
                            createFadeInAnimation();
                        }
                        else
                        {
                            // Undoes the session just created, so an unverified account is not
                            // left signed in.
                            ServiceAccessors.getAccountManager().logOut();

                            Toast.makeText(EmailLoginActivity.this.getApplicationContext(), EmailLoginActivity.this.getString(R.string.login_email_verification_need), Toast.LENGTH_SHORT).show();
                            EmailLoginActivity.this.dismissProgressDialog();
                        }
                    }
                    else
                    {
                        // A null user means the log-in failed, and e carries the reason that is
                        // logged.
                        log.debug("EmailLoginActivity", e.getMessage());
                        EmailLoginActivity.this.dismissProgressDialog();
                        EmailLoginActivity.this.showToast(R.string.login_email_toast_fail, 0);
                    }
                }
            });
        }
        else 
        {
            // Each invalid field is cleared and given a red hint; both can be flagged at once, and
            // a single toast covers them.
            if (!validEmail)
            {
                emailInput.setText("");
                emailInput.setHint(R.string.cloud_common_invalid_username);
                emailInput.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
            }
            
            if (!validPassword)
            {
                passwordInput.setText("");
                passwordInput.setHint(R.string.cloud_common_invalid_password);
                passwordInput.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
            }
            
            showToast(R.string.cloud_common_toast_invalid_input, 0);
        }
    }

    public void forgotPasswordClicked(View view)
    {
        // An empty Serializable array opens the screen with no extras.
        startActivityWithExtras(ForgotPasswordActivity.class, new Serializable[0]);
    }

    public void signupClicked(View view)
    {
        startActivityWithExtras(EmailSignUpActivity.class, new Serializable[0]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case android.R.id.home:
            // Up closes this screen instead of navigating to a parent; super still runs and its
            // result is returned.
            finish();
            break;
        
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void createFadeInAnimation()
    {
        // The stored device UUID is the only argument handed to the task.
        String device_Id = StorageUtils.getDeviceUuid(this);
        RegisterDeviceTask task = new RegisterDeviceTask(this);
        task.start(new Object[]{device_Id});
    }

    /**
     * The log-in screen closes only here; onFailure shows a toast and leaves it open for another
     * try.
     */
    @Override
    public void onSuccess()
    {
        showToast(R.string.login_email_toast_success, 0);

        finish();
    }

    @Override
    public void onFailure()
    {
        showToast(R.string.login_email_toast_fail, 0);
    }

    /**
     * Closes dialog id 0, whichever of the sign-in or unlink progress is showing.
     */
    @Override
    public void hideProgress()
    {
        dismissProgressDialog();
    }

    /**
     * Only acts while a Parse user is signed in; with no current user nothing is shown. The dialog
     * offers to unlink, which starts UnlinkDeviceTask for the given email, or to cancel, which
     * logs the current user out.
     */
    @Override
    public void onConflict(final String email)
    {
        if (ParseUser.getCurrentUser() != null)
        {
            NABBaseAlertDialog.AlertBuilder builder = new NABBaseAlertDialog.AlertBuilder(this);
            builder.setMessage(R.string.cloud_unlink_alert)
            .setTitle(R.string.common_Log_in);
            
            builder.setPositiveButton(R.string.cloud_unlink, new View.OnClickListener() {
                @Override
                public void onClick(View v) 
                {
                    unlinkAccount(email);
                }
            });
            
            builder.setNegativeButton(R.string.common_Cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Force to sign out of current account
                    ServiceAccessors.getAccountManager().logOut();
                }
            });
            
            NABBaseAlertDialog dialog = builder.create();
            dialog.show(this);
        }
    }
    
    /**
     * Runs from the dialog's positive button and hands this activity and the email to the task.
     */
    private void unlinkAccount(String email)
    {
        // Same dialog id 0 as the sign-in progress, so dismissProgressDialog closes whichever is showing.
        showProgressDialog(0, R.string.common_Please_Wait);
        
        UnlinkDeviceTask task = new UnlinkDeviceTask(EmailLoginActivity.this);
        task.start(new Object[]{email});
    }
    
}
