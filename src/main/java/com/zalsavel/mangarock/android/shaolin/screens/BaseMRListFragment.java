package com.zalsavel.mangarock.android.shaolin.screens;

import android.support.v4.app.ListFragment;

import unnamed.Logger2;
import unnamed.LoggerFactory;

/**
 * List fragment whose only addition is a logger for each instance.
 */
public class BaseMRListFragment extends ListFragment {

	protected Logger2 logger = LoggerFactory.getLogger();


}
