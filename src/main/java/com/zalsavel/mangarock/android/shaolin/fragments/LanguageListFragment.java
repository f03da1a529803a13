/*
 * Shows the app's available languages as a single-choice list under a hint row, and tracks the
 * user's pick without saving it. setupList builds the rows from a string-array resource and
 * pre-checks the one equal to the stored app language. onItemClick moves the check to the tapped
 * row. getSelectedLanguage and hasLanguageChanged then let the caller compare the pick with the
 * stored language.
 */
package com.zalsavel.mangarock.android.shaolin.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.controls.listview.MRListView;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppPreferences;
import unnamed.ItemListAdapter;
import unnamed.LanguageAdapter;
import unnamed.ListItem;

/**
 * This is fragment for show list of available languages
 */
public class LanguageListFragment extends BaseMRFragment implements
		AdapterView.OnItemClickListener {
	public static String defaultLanguage = "en";

	// views
	private MRListView listView;
	
	// others
	private LanguageAdapter languageRenderer = new LanguageAdapter();
	private ListItem selectedItem;
	private ItemListAdapter<ListItem> adapter;
	private List<ListItem> items;
	private String currentLanguage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.common_settings_fragment,
				container, false);
		listView = (MRListView) root.findViewById(R.id.listView);
		setupList();
		return root;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes items directly, with the hint row at index 0, so the list and items
		// must stay in the same order.
		ListItem listItem = items.get(position);
		logger.log("LanguageListFragment", "checked " + listItem.getValue());
		if (selectedItem != null) {
			selectedItem.setChecked(false);
		}
		listItem.setChecked(true);
		this.selectedItem = listItem;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Gets current selected language
	 */
	public String getSelectedLanguage() {
		// Falls back to the stored language when no row matched it and none has been tapped; the
		// cast requires every row value to be a String.
		return this.selectedItem != null ? (String) selectedItem.getValue()
				: this.currentLanguage;
	}

	/**
	 * Has the language changed yet
	 */
	public boolean hasLanguageChanged() {
		// currentLanguage is set in setupList, so this may only be called after onCreateView.
		return !this.currentLanguage.equals(this.getSelectedLanguage());
	}

	private void setupList() {
		String[] availableLanguages = getResources().getStringArray(
				R.array.available_languages);
		currentLanguage = AppPreferences.getAppLanguage();
		items = new ArrayList<ListItem>();
		// hint item on top of the list
		items.add(ListItem.ofHint(getString(R.string.settings_languages_hint_text)));
		
		// add available languages list
		for (String str : availableLanguages) {
			ListItem item = ListItem.ofValueChecked(str, false);
			// Only an exact string match is pre-checked; if none matches, selectedItem stays null
			// until a tap.
			if (str.equals(currentLanguage)) {
				selectedItem = item;
				item.setChecked(true);
			}
			items.add(item);
		}

		adapter = new ItemListAdapter<ListItem>(getActivity(), items);
		adapter.setRenderer(languageRenderer);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

}
