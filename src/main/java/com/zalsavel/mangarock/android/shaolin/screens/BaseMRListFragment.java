/*
 * A support ListFragment that adds only a per-instance logger from LoggerFactory.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import android.support.v4.app.ListFragment;

import unnamed.Logger;
import unnamed.LoggerFactory;

public class BaseMRListFragment extends ListFragment {

	protected Logger logger = LoggerFactory.getLogger();


}
