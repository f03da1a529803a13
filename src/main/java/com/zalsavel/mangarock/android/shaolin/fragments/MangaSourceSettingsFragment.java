/*
 * Lets the user choose manga sources from a checked list grouped under language headers, and
 * stores the choice. onActivityCreated either uses the sources SourceService already holds or
 * starts LoadSourcesTask, whose result arrives in onSourcesLoaded, or in onLoadError, which offers
 * a retry dialog. onSourcesLoaded orders the sources, adds a header for each language, pre-checks
 * defaults on first run and passes the items to populateList, which adds a hint row, drops removed
 * sources and binds the adapter. onItemClick keeps each item's checked state in step with its row,
 * and hasDefaultSource later copies that state into the sources, adjusts the preferred source and
 * saves them in the background.
 */
package com.zalsavel.mangarock.android.shaolin.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.lib.model.MangaSourceStatus;
import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.controls.listview.MRListView;
import com.zalsavel.mangarock.android.shaolin.dialogs.IOSAlertDialog;
import com.zalsavel.mangarock.android.shaolin.screens.MangaSourceSettingsActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import unnamed.ActivityAsyncTask;
import unnamed.AppPreferences;
import unnamed.ItemListAdapter;
import unnamed.LoadSourcesTask;
import unnamed.MangaSourceAdapter;
import unnamed.ServiceFactory;
import unnamed.SourceItem;
import unnamed.SourceService;

public class MangaSourceSettingsFragment extends BaseMRFragment implements AdapterView.OnItemClickListener, LoadSourcesTask.ResultListener {
    private MRListView listView;

    private MangaSourceAdapter sourceAdapter;
    private ItemListAdapter<SourceItem> itemAdapter;
    /**
     * The same list instance that itemAdapter displays, so positions from onItemClick index it
     * directly; index 0 is the hint row.
     */
    private List<SourceItem> items;
    private IOSAlertDialog errorDialog;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.manga_sources_settings_fragment, container, false);
        listView = (MRListView) root.findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        initErrorDialog();
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        sourceAdapter = new MangaSourceAdapter(getActivity());

        SourceService sourceService = ServiceFactory.getInstance().getSourceService();

        // Sources already held are shown at once without a progress dialog; an exception while
        // getting them is only logged and leaves the list unpopulated.
        if (sourceService.hasSources()) {
            try {
                onSourcesLoaded(sourceService.getSources(false));
            } catch (Exception e) {
                logger.log(e.getMessage());
            }
        } else {
            loadSources(false);
        }
    }

    private void populateList(List<SourceItem> items) {
        // Stores and changes the caller's list in place: the hint goes in first, then entries
        // whose source has status REMOVED are taken out. Null entries and entries without a source
        // are kept.
        this.items = items;
        this.items.add(0,SourceItem
                .ofHint(getResources().getString(R.string.settings_manga_sources__Select_your_favorite_manga_sources)));

        //Remove removed sources
        Iterator<SourceItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            SourceItem sourceItem = iterator.next();
            if (sourceItem == null) {
                continue;
            }
            MangaSource mangaSource = sourceItem.getSource();
            if (mangaSource != null && mangaSource.getStatus().equals(MangaSourceStatus.REMOVED)) {
                iterator.remove();
            }
        }
        itemAdapter = new ItemListAdapter<>(getActivity(), this.items);
        itemAdapter.setRenderer(sourceAdapter);
        listView.setAdapter(itemAdapter);
    }

    public void loadSources(boolean local) {
        showProgressDialog(0, R.string.manga_list_dialog_Loading_Manga_Sources);
        // Passes false and the local flag to LoadSourcesTask; the result returns through
        // onSourcesLoaded or onLoadError, which close the progress dialog.
        new LoadSourcesTask(this).execute(false, local);
    }


    public boolean hasDefaultSource() {
        boolean ok = false;

        // Returns false and saves nothing when the list was never loaded or is empty.
        if (items != null && items.size() != 0) {
            List<MangaSource> mangaSources = new ArrayList<MangaSource>();
            MangaSource firstSelected = null;
            boolean hasEnabledSource = false;
            boolean currentSelected = false;
            int sourceId = AppPreferences.getMangaSource();

            for (SourceItem item : items) {
                MangaSource mangaSource = item.getSource();
                if (mangaSource != null) {
                    // Every source's user-selected flag is overwritten from its checkbox, checked
                    // or not, and all sources are saved together below.
                    mangaSource.setUserSelected(item.getChecked());
                    mangaSources.add(mangaSource);

                    //Check if there is at least one source.
                    if (mangaSource.getStatus().equals(MangaSourceStatus.ENABLED) && (hasEnabledSource || item.getChecked())) {
                        hasEnabledSource = true;
                    }

                    //Remember the first source selected in manga source list
                    if (firstSelected == null && item.getChecked() && mangaSource.getStatus().equals(MangaSourceStatus.ENABLED)) {
                        firstSelected = mangaSource;
                    }

                    // currentSelected records that the preferred source from AppPreferences was
                    // left unchecked.
                    if (mangaSource.getId() == sourceId && !item.getChecked()) {
                        currentSelected = true;
                    }
                }

            }
            if (hasEnabledSource) {
                // The preference moves to the first checked enabled source when the current one
                // was unchecked or no id above 0 is stored. For example, preferred id 7 unchecked
                // with sources 2 and 5 checked in that order sets it to 2. firstSelected is not
                // null here, because hasEnabledSource needs the same kind of item.
                if (currentSelected || sourceId < 1) {
                    //Switch to first selected source
                    AppPreferences.setMangaSource(firstSelected.getId());
                }
                // The array passed to start becomes the task's args array, so SourceSaveTask can
                // cast it back and read the list at index 0.
                new SourceSaveTask(this).start(new List[]{mangaSources});
                ok = true;
            }
        }

        return ok;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggles the tapped row's checkbox and mirrors the result into the item at the same
        // position, so hasDefaultSource sees the choice.
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_check);
        checkBox.toggle();

        items.get(position).setChecked(checkBox.isChecked());
    }

    private void initErrorDialog() {
        IOSAlertDialog.IOSAlertBuilder builder = new IOSAlertDialog.IOSAlertBuilder(getActivity());
        builder.setMessage(R.string.settings_source_failed_content).setTitle(R.string.settings_source_failed_title);
        builder.setPositiveButton(R.string.common_Retry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry closes any progress dialog and reloads with local set to true; Cancel has
                // no listener.
                dismissProgressDialog();
                loadSources(true);

            }
        });
        builder.setNegativeButton(R.string.common_Cancel, null);

        errorDialog = builder.createWithSize(IOSAlertDialog.AlertSize.DYNAMIC);
    }

    @Override
    public void onSourcesLoaded(List<MangaSource> sources) {
        MangaSourceSettingsActivity activity = (MangaSourceSettingsActivity) getActivity();

        // Results that arrive after the activity is gone or finishing are dropped. The cast
        // requires the host to be MangaSourceSettingsActivity.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        List<SourceItem> sourceItems = new ArrayList<>();
        List<String> languageTags = new ArrayList<>();
        Locale appLocale;
        Locale headerLocale;
        String appLanguage = AppPreferences.getAppLanguage();
        appLocale = new Locale(appLanguage);

        Iterator<SourceItem> iterator;
        boolean needDefaultSelectedSource = false;
        // On first run, the selection restored from isUserSelected is extended with the language
        // defaults chosen below.
        if (activity.getMode() == MangaSourceSettingsActivity.MODE_FIRST_RUN) {
            needDefaultSelectedSource = true;
        }

        List<MangaSource> sourceList = new ArrayList<>();

        //Sources with id 4 appear first
        Iterator<MangaSource> sourceIterator;
        // Two passes put the source with id 4 first and append the others in their original order,
        // so ids [2, 4, 9] become [4, 2, 9].
        sourceIterator = sources.iterator();
        while (sourceIterator.hasNext()) {
            MangaSource mangaSource = sourceIterator.next();
            if (mangaSource.getId() == 4) {
                sourceList.add(mangaSource);
            }
        }
        sourceIterator = sources.iterator();
        while (sourceIterator.hasNext()) {
            MangaSource mangaSource = sourceIterator.next();
            if (mangaSource.getId() == 4) {
                continue;
            }
            sourceList.add(mangaSource);
        }

        //Generating headers
        Iterator<MangaSource> sourcesIter = sourceList.iterator();
        while (sourcesIter.hasNext()) {
            MangaSource source = sourcesIter.next();
            String language = source.getLanguage();
            // Each language is listed once in first-seen order, except the app language, which is
            // moved to the front. For example, en, es, fr with app language fr gives fr, en, es.
            if (!languageTags.contains(language)) {
                if (language.equals(appLanguage)) {
                    languageTags.add(0, language);
                } else {
                    languageTags.add(language);
                }
            }
        }

        Iterator<String> tagIterator = languageTags.iterator();
        while (tagIterator.hasNext()) {
            String tag = tagIterator.next();
            headerLocale = new Locale(tag);
            // The header text is the language's name in the app language, upper-cased with that
            // locale's rules.
            String languageName = headerLocale.getDisplayLanguage(appLocale);

            sourceItems.add(SourceItem.ofHeader(languageName.toUpperCase(appLocale)));

            Iterator<MangaSource> iterator1 = sourceList.iterator();
            while (iterator1.hasNext()) {

                MangaSource source = iterator1.next();
                // Sources are matched to a header's tag ignoring case, and each starts checked
                // according to its stored isUserSelected.
                if (source.getLanguage().equalsIgnoreCase(tag)) {
                    SourceItem sourceItem = SourceItem.ofSource(source);
                    sourceItem.setChecked(source.isUserSelected());
                    sourceItems.add(sourceItem);
                }
            }
        }

        //Selecting default sources by language
        if (needDefaultSelectedSource) {
            int defaultCount = 0;
            iterator = sourceItems.iterator();
            while (iterator.hasNext()) {
                SourceItem sourceItem = iterator.next();
                MangaSource mangaSource = sourceItem.getSource();
                // Every source in the app language is checked. Only if none matched is every "en"
                // source checked instead. Checks already set from isUserSelected are never
                // cleared.
                if (mangaSource != null && mangaSource.getLanguage().equalsIgnoreCase(appLanguage)) {
                    sourceItem.setChecked(true);
                    defaultCount++;
                }
            }
            if (defaultCount == 0) {
                iterator = sourceItems.iterator();
                while (iterator.hasNext()) {
                    SourceItem sourceItem = iterator.next();
                    MangaSource mangaSource = sourceItem.getSource();
                    if (mangaSource != null && mangaSource.getLanguage().equalsIgnoreCase("en")) {
                        sourceItem.setChecked(true);
                        defaultCount++;
                    }
                }
            }
        }

        populateList(sourceItems);
        dismissProgressDialog();
    }

    @Override
    public void onLoadError(Throwable throwable) {
        // Logs the failure, closes the progress dialog and shows the retry dialog built in
        // initErrorDialog.
        logger.log(throwable.getMessage());
        dismissProgressDialog();
        errorDialog.show(getActivity());
    }

    static class SourceSaveTask extends ActivityAsyncTask {
        public SourceSaveTask(MangaSourceSettingsFragment fragment) {
            super(fragment);
        }

        @Override
        public Object runInBackground(Object... args) throws Exception {
            return save((List<MangaSource>[])args);
        }

        public Void save(List<MangaSource>... params) throws Exception {
            List<MangaSource> sources = params[0];
            // Runs on the background task; a failure goes to onError, which only logs it while the
            // fragment is attached.
            ServiceFactory.getInstance().getSourceService().saveSources(sources);
            return null;
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);

            MangaSourceSettingsFragment fragment = (MangaSourceSettingsFragment) getFragment();
            if (fragment != null && fragment.getActivity() != null) {
                fragment.logger.log(e.getMessage());
            }
        }
    }
}
