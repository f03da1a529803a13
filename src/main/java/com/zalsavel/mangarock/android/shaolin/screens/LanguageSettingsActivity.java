/*
 * Lets the user pick the app language from a LanguageListFragment found in the layout. Leaving by
 * Up or Back asks the fragment whether the language changed; if not, the screen simply closes. If
 * it did, the selected language code is saved to AppPreferences and the start activity is launched
 * in a new, cleared task, so the app starts over with that language.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.fragments.LanguageListFragment;

import unnamed.AppPreferences;

public class LanguageSettingsActivity extends BaseMRFragmentActivity
{
    private LanguageListFragment languageList;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language_settings_activity);
        setTitle(R.string.actionbar_title_Language);
        
        // Looked up once here; the Up and Back handlers call it, so the layout must contain
        // frag_language_list.
        this.languageList = (LanguageListFragment) getSupportFragmentManager().findFragmentById(R.id.frag_language_list);
        
        // Set up UI
        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Returns true without inflating anything, so no menu items are added.
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean result;
        
        switch (item.getItemId())
        {
        case android.R.id.home:
            if (this.languageList.hasLanguageChanged())
            {
                onSuccess();
            }
            else
            {
                finish();
            }
            // Up is always reported as handled, whether or not the language changed.
            result = true;
            break;
            
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        
        return result;
    }

    @Override
    public void onBackPressed() 
    {
        if (this.languageList.hasLanguageChanged())
        {
            onSuccess();
        }
        else
        {
            super.onBackPressed();
        }
    }
    
    private void onSuccess() 
    {
        String lc = this.languageList.getSelectedLanguage();
        logger.info("Prepare to switch language " + lc);
        
        AppPreferences.setAppLanguage(lc);
        
        Intent intent = new Intent(this, MangaRockStartActivity.class);
        // CLEAR_TASK together with NEW_TASK clears the existing task before the start activity
        // launches, which removes this screen with it, so no finish call is made.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    
}
