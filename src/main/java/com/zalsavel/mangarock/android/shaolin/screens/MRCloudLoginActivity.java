/*
 * A thin host; the login screen's behaviour lives in the fragment.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import android.os.Bundle;

import com.zalsavel.mangarock.android.shaolin.fragments.MRCloudLoginFragment;

/**
 * The cloud login offer at the end of the first run: hosts MRCloudLoginFragment in its first-run
 * mode, whose skip opens the main screen.
 */
public class MRCloudLoginActivity extends BaseMRFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation. After a restart the fragment manager restores the existing
        // fragment, and replacing it again would discard that restored fragment.
        if (savedInstanceState == null) {
            replaceFragment(MRCloudLoginFragment.newInstance(1));
        }
    }
}
