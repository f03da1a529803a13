/*
 * Asks Parse to send a password-reset email for an address that first passes the account service's
 * email check. The request runs in the background behind a progress dialog, which the callback
 * dismisses before choosing a message: an unknown address gets its own toast, other errors a
 * general failure, and success closes the screen. An invalid address clears the field and shows a
 * red hint without making any request.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.zalsavel.mangarock.android.shaolin.R;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import unnamed.Logger;
import unnamed.LoggerFactory;
import unnamed.ServiceFactory;
import unnamed.AccountService;

public class ForgotPasswordActivity extends BaseMRFragmentActivity
{
    final static Logger log = LoggerFactory.getLogger();
    EditText emailInput;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.forgot_password_activity);
        setTitle(R.string.actionbar_title_forgot_password);

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        emailInput = (EditText) findViewById(R.id.inputEmail);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId())
        {
        // Up closes the screen; super still runs and its result is returned.
        case android.R.id.home:
            finish();
            break;
        
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    public void submitClicked(View view)
    {
        String email = emailInput.getText().toString();
        AccountService service = ServiceFactory.getInstance().getAccountService();
        boolean validEmail = service.isValidEmail(email);
        
        if (validEmail)
        {
            showProgressDialog(0, R.string.common_Please_Wait);
            
            ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback()
            {
                @Override
                public void done(ParseException e)
                {
                    ForgotPasswordActivity.this.dismissProgressDialog();
                    
                    // A null e means the reset request succeeded.
                    if (e != null)
                    {
                        log.debug("ForgotPasswordActivity", e.getMessage());
                        // EMAIL_NOT_FOUND is told apart so the user learns the address has no
                        // account; every other error code falls to the generic message.
                        if (e.getCode() == ParseException.EMAIL_NOT_FOUND)
                        {
                            showToast(R.string.cloud_error_email_not_found, 0);
                        }
                        else
                        {
                            showToast(R.string.forgot_password_submit_fail, 0);
                        }
                    }
                    else
                    {
                        showToast(R.string.forgot_password_submit_success, 0);
                        // Closes only on success; after an error the screen stays so the address
                        // can be corrected.
                        ForgotPasswordActivity.this.finish();
                    }
                }
            });
        }
        else
        {
            emailInput.setText("");
            emailInput.setHint(R.string.cloud_common_invalid_username);
            emailInput.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
            
            showToast(R.string.cloud_common_toast_invalid_input, 0);
        }
    }

}
