/*
 * Registers a new account: signupClicked checks the email and password with the account service
 * and that the confirmation matches, then signs up a Parse user whose username and email are both
 * the entered email. On success any user Parse left signed in is logged out and the screen closes,
 * so the new account is not kept signed in after sign-up. On failure a taken name gets its own
 * message, while invalid input clears and flags fields without any network call.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.zalsavel.mangarock.android.shaolin.R;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import unnamed.ServiceAccessors;
import unnamed.ServiceFactory;
import unnamed.AccountService;

public class EmailSignUpActivity extends BaseMRFragmentActivity
{
    
    /**
     * Bound in onCreate from inputEmail, inputPassword and inputConfirmPassword; signupClicked
     * reads all three.
     */
    private EditText emailInput, passwordInput, confirmPasswordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_email_activity);
        setTitle(R.string.actionbar_title_sign_up);

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        this.emailInput = (EditText) findViewById(R.id.inputEmail);
        this.passwordInput = (EditText) findViewById(R.id.inputPassword);
        this.confirmPasswordInput = (EditText) findViewById(R.id.inputConfirmPassword);

    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case android.R.id.home:
            finish();
            break;
        
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    public void signupClicked(View view)
    {
        String email = this.emailInput.getText().toString();
        String password = this.passwordInput.getText().toString();
        String confirmPass = this.confirmPasswordInput.getText().toString();
        
        AccountService service = ServiceFactory.getInstance().getAccountService();
        boolean validEmail = service.isValidEmail(email);
        boolean validPass = service.isValidPassword(password);
        // Plain string equality, so the confirmation must match exactly, including case and
        // spaces.
        boolean samePass = password.equals(confirmPass);

        if (validEmail && validPass && samePass)
        {
            // A fresh unsaved user that is sent only after all three checks passed.
            ParseUser user = new ParseUser();
            user.setUsername(email);
            user.setPassword(password);
            user.setEmail(email);
            
            showProgressDialog(0, R.string.common_Signin);
            user.signUpInBackground(new SignUpCallback() {
                @Override
                public void done(ParseException e)
                {
                    // Dismissed before branching so every outcome, success or error, closes the
                    // dialog.
                    EmailSignUpActivity.this.dismissProgressDialog();
                    if (e == null)
                    {
                        // A successful Parse sign-up makes the new user current; logging out here
                        // leaves the account signed out.
                        if (ParseUser.getCurrentUser() != null)
                        {
                            ServiceAccessors.getAccountManager().logOut();
                        }
                        
                        showToast(R.string.signup_toast_success, 0);
                        EmailSignUpActivity.this.finish();
                    }
                    else
                    {
                        logger.debug("EmailSignUpActivity", e.getMessage());
                        // The email is also the username, so a taken email shows up as a taken username
                        if (e.getCode() == ParseException.USERNAME_TAKEN)
                        {
                            showToast(R.string.cloud_error_duplicate_email, 0);
                        }
                        else
                        {
                            showToast(R.string.signup_toast_fail, 0);
                        }
                    }
                }
            });
        }
        else 
        {
            if (!validEmail)
            {
                this.emailInput.setText("");
                this.emailInput.setHint(R.string.cloud_common_invalid_username);
                this.emailInput.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
            }
            
            // Password errors take priority: when the password itself is invalid the mismatch hint
            // is not shown, though both password fields are cleared either way.
            if (!validPass)
            {
                this.passwordInput.setText("");
                this.confirmPasswordInput.setText("");
                this.passwordInput.setHint(R.string.cloud_common_invalid_password);
                this.passwordInput.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
                
                
            }
            else if (!samePass)
            {
                this.passwordInput.setText("");
                this.confirmPasswordInput.setText("");
                this.confirmPasswordInput.setHint(R.string.cloud_common_invalid_confirm_password);
                this.confirmPasswordInput.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
            }
            
            // One toast covers every combination of failed checks.
            showToast(R.string.cloud_common_toast_invalid_input, 0);
        }
    }
    
}
