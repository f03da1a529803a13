/*
 * Runs one keyword search across every manga source and shows the hits as an expandable list, with
 * one group per source and one child per manga. When onResume finds no results yet, or when a
 * submitted query differs from the last one, search() starts a CrossSearchTask. In the background
 * the task builds the per-source id and country strings and queries the cache manager. On success
 * handleResults splits each group's mangas into child lists and calls setResults, which installs
 * resultsAdapter and reports whether any source other than the local one answered. The task then
 * posts a message to CrossSearchHandler, which picks the sectioned list, the local-only footer or
 * the not-found text and hides the loading view, while typing in the search view only filters the
 * loaded results locally.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.zalsavel.mangarock.android.lib.model.MangaCrossSearchResult;
import com.zalsavel.mangarock.android.lib.model.MangaCrossSearchResult.MangaResult;
import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.shaolin.App;
import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.controls.MRSearchView;
import com.zalsavel.mangarock.android.shaolin.controls.MRSectionView;
import com.zalsavel.mangarock.android.shaolin.controls.listview.MRExpandableListView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import unnamed.ActivityAsyncTask;
import unnamed.AppPreferences;
import unnamed.ServiceAccessors;
import unnamed.ExpandableAdapter;
import unnamed.MangaResultAdapter;
import unnamed.CrossSearchSectionAdapter;
import unnamed.MangaSourceIndexer;

public class MRCrossSearchActivity extends BaseMRFragmentActivity implements SearchView.OnCloseListener,
        SearchView.OnQueryTextListener {

    /**
     * Last query sent to the server, seeded from the intent; search() compares a new query against
     * it, ignoring case, so resubmitting the same text does not fetch again.
     */
    private String keywords;

    /**
     * Source id from the intent that counts as the local source; setResults uses it to decide
     * whether other sources answered.
     */
    private int localSourceId;

    /**
     * Full, unfiltered results of the last search; it stays null until the first results arrive,
     * and onResume uses that null to start a search; filtering builds new adapters from copies and
     * never changes this one.
     */
    ExpandableAdapter<MangaCrossSearchResult, MangaResult> resultsAdapter;

    /**
     * Handed to the list only briefly in showNoResultFooter, around adding the footer; onResume
     * sets it to null.
     */
    ExpandableAdapter<MangaCrossSearchResult, MangaResult> emptyAdapter;

    MRExpandableListView listView;

    TextView noResultText;

    RelativeLayout relCrossSearchMain;

    private RelativeLayout noResultFooter;

    private TextView noResultView;

    MRSearchView searchView;

    MRSectionView sectionView;

    MangaResultAdapter resultRenderer;

    CrossSearchSectionAdapter sectionRenderer;

    /**
     * Carries the task's outcome back to the UI as a message code, see handleMessage.
     */
    public CrossSearchHandler handler = new CrossSearchHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cross_search_activity);
        // Requires the launching intent to carry extras; getInt falls back to 0 when the source id
        // key is absent.
        Bundle extras = getIntent().getExtras();
        keywords = extras.getString("search-across-sources-keywords");
        localSourceId = extras.getInt("search-across-sources-localsourceid");
        listView = (MRExpandableListView)findViewById( R.id.elvMangas);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                    int childPosition, long id) {
                // The position is looked up in the adapter the list shows, the filtered one after
                // a filter.
                MangaResult result = (MangaResult) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
                // Opens the info screen with the manga's own source id, so a hit from another
                // source opens from that source rather than the local one.
                startActivityWithExtras(MangaInfoActivity.class,
                        "manga_id",
                        result.getID(),
                        "source_id",
                        result.getSourceID());
                return false;
            }
        });
        relCrossSearchMain = (RelativeLayout)findViewById( R.id.relCrossSearchMain);
        noResultText = (TextView) findViewById(R.id.nomangafound);
        noResultText.setTypeface(App.getLightTypeface());
        noResultText.setTextSize(getResources().getDimension(R.dimen.size_continuesearch_textsize));
        resultRenderer = new MangaResultAdapter(this);
        sectionRenderer = new CrossSearchSectionAdapter();
        sectionView = (MRSectionView)findViewById( R.id.sectionViewCrossSearch );
        // Binds the section view to the list; its section indexer is only set later, in
        // showSectionedResults.
        sectionView.setListView( listView );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Drops any items the base class added, so only the cross search menu is shown.
        menu.clear();
        getMenuInflater().inflate(R.menu.cross_search_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_crosssearch);
        searchView = (MRSearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setIconified(false);
        // Fills in the initial keywords without submitting them, so no second search starts here.
        searchView.setQuery(keywords, false);
        searchView.setFocusable(true);
        searchView.setFocusableInTouchMode(true);
        searchView.requestFocus();
        // About a second after the focus request above, closeKeyboard runs on the search view.
        searchView.postDelayed(new Runnable() {

            @Override
            public void run() {
                closeKeyboard(searchView);
            }
        }, 1000);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resultsAdapter == null) {
            // Search only when there are no results yet
            search();
        }
        emptyAdapter = null;
    }

    /**
     * Copies each group with createCopy in adapter order, so index i still matches the child list
     * at index i from copyChildResults.
     */
    private List<MangaCrossSearchResult> copyResults() {
        List<MangaCrossSearchResult> copy = new ArrayList<MangaCrossSearchResult>();
        for (MangaCrossSearchResult r : resultsAdapter.getGroups()) {
            copy.add(r.createCopy());
        }
        return copy;
    }

    /**
     * Builds new inner lists of copied children, so the iter.remove calls in filterResults only
     * touch the copies and never the lists inside resultsAdapter.
     */
    private List<List<MangaResult>> copyChildResults() {
        List<List<MangaResult>> copy = new ArrayList<List<MangaResult>>();
        List<List<MangaResult>> children = resultsAdapter.getChildren();
        for (int i = 0; i < children.size(); i ++) {
            List<MangaResult> firstCopy = new ArrayList<MangaResult>();
            for (int j = 0; j < children.get(i).size(); j++) {
                firstCopy.add(children.get(i).get(j).createCopy());
            }
            copy.add(firstCopy);
        }
        return copy;
    }

    /**
     * Keeps a child when its author or title contains the query, ignoring case. For example, "one"
     * matches the title "One Piece". Groups left with no children are dropped. An empty query
     * shows the full result set again.
     */
    private void filterResults() {
        if (resultsAdapter == null) {
            return;
        }
        // Both the query and the author and title are lowercased with Locale.US, so a match does
        // not depend on the device locale.
        String keywords = searchView.getQuery().toString().toLowerCase(Locale.US);
        if (keywords.length() > 0) {
            List<MangaCrossSearchResult> parentResults = copyResults();
            List<List<MangaResult>> childResults = copyChildResults();
            List<MangaCrossSearchResult> emptyResults = new ArrayList<MangaCrossSearchResult>();
            List<List<MangaResult>> emptyChildResults = new ArrayList<List<MangaResult>>();
            String author, title;
            // Empty groups are only collected during this loop and removed afterwards, so index i
            // keeps pairing a group with its child list; e.g. with groups A [x] and B [y] and
            // query "x", B is collected and then removed from both lists.
            for (int i = 0; i < childResults.size(); i ++) {
                int childCount = childResults.get(i).size();
                for (Iterator<MangaResult> iter = childResults.get(i).iterator(); iter.hasNext(); ) {
                    MangaResult res = iter.next();
                    author = res.getAuthor().toLowerCase(Locale.US);
                    title = res.getTitle().toLowerCase(Locale.US);
                    if (!((author.indexOf(keywords) != -1) || (title.indexOf(keywords) != -1))) {
                        childCount--;
                        iter.remove();
                    }
                }
                // childCount starts at the list size and drops by one per removal, so it equals
                // the number of children left.
                if (childCount <= 0) {
                    emptyResults.add(parentResults.get(i));
                    emptyChildResults.add(childResults.get(i));
                }
            }
            for (MangaCrossSearchResult r : emptyResults) {
                parentResults.remove(r);
            }
            for (List<MangaResult> children : emptyChildResults) {
                childResults.remove(children);
            }
            // A new adapter is built on each keystroke; resultsAdapter stays untouched, so
            // clearing the query can restore it.
            applyAdapter(new ExpandableAdapter<MangaCrossSearchResult, MangaResult>(
                    getApplicationContext(), parentResults, childResults));
        } else {
            applyAdapter(resultsAdapter);
        }
    }

    /**
     * Once the menu exists, it searches with the trimmed query only when that differs from the
     * last keywords (ignoring case) and has at least 3 characters; e.g. "ab" is ignored and "abc"
     * searches. Before the menu exists, it uses the intent keywords with no length check.
     */
    private void search() {
        if (searchView != null) {
            String keywords = searchView.getQuery().toString().trim();
            if (!keywords.equalsIgnoreCase(this.keywords)) {
                if (keywords.length() >= 3) {
                    setLoading(true);
                    this.keywords = keywords;
                    new CrossSearchTask(this).start(
                            AppPreferences.getAppCountry(), this.keywords);
                }
            }

        } else {
            setLoading(true);
            new CrossSearchTask(this).start(AppPreferences.getAppCountry(), keywords);
        }
    }

    /**
     * Returns true when the results hold a source other than localSourceId. With local id 5,
     * results from sources 5 and 9 give true, results only from 5 give false, and results that
     * lack 5, or an empty list, give true because the loop never breaks.
     */
    public boolean setResults(List<MangaCrossSearchResult> results,
            List<List<MangaResult>> childResults) {
        resultsAdapter = new ExpandableAdapter<MangaCrossSearchResult, MangaResult>(getApplicationContext(), results,
                childResults);

        applyAdapter(resultsAdapter);

        boolean hasOtherSources = true;
        // Ensure that the result contains > 1 sources (also include the local source)
        for (MangaCrossSearchResult r : results) {
            if (r.getSourceID() == localSourceId) {
                hasOtherSources = results.size() > 1;
                break;
            }
        }
        return hasOtherSources;
    }

    /**
     * Renderers are attached on every call because filtering creates a new adapter each time; the
     * group click listener returns true, which consumes the click so groups are never collapsed by
     * tapping.
     */
    private void applyAdapter(ExpandableAdapter<MangaCrossSearchResult, MangaResult> adapter) {
        adapter.setGroupRenderer(sectionRenderer);
        adapter.setChildRenderer(resultRenderer);
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                    long id) {
                // Disable click on groups
                return true;
            }
        });
        listView.invalidate();
    }

    /**
     * Builds the centred "no result in other sources" text once and reuses it afterwards.
     */
    private void ensureNoResultView() {
        if (noResultView == null) {
            // Create the no result view
            noResultView = new TextView(getApplicationContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            noResultView.setLayoutParams(params);
            noResultView.setGravity(Gravity.CENTER);
            noResultView.setTypeface(App.getLightTypeface());
            noResultView.setTextColor( getResources().getColor( R.color.noresult_textColor ) );
            noResultView.setTextSize(getResources().getDimension(
                    R.dimen.size_continuesearch_textsize));
            noResultView.setText( R.string.placeholder_manga_no_result_other_source );
        }
    }

    /**
     * Wraps noResultView, so ensureNoResultView must run first, as it does in showNoResultFooter;
     * the padding adds the same vertical offset above and below.
     */
    private void ensureNoResultFooter() {
        if (noResultFooter == null) {
            // Wrap the no result view in a footer
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
            noResultFooter = new RelativeLayout(getApplicationContext());
            noResultFooter.setLayoutParams(params);
            int verticalOffset = (int)getApplicationContext().getResources().getDimension(
                    R.dimen.size_continuesearch_noresult_verticalpadding);
            noResultFooter.setPadding(0, verticalOffset, 0, verticalOffset);
            noResultFooter.addView(noResultView);
        }
    }

    private void showNoResultFooter() {
        sectionView.setVisibility( View.GONE );
        ensureNoResultView();
        ensureNoResultFooter();

        // Reset adapter
        if (listView.getFooterViewsCount() <= 0) {
            listView.setAdapter( emptyAdapter );
            listView.addFooterView(noResultFooter);
            listView.setAdapter( resultsAdapter );
        }
        showResultList();
    }

    private void showResultList() {
        noResultText.setVisibility(View.GONE);
        listView.setVisibility( View.VISIBLE );
        listView.invalidate();
        listView.requestFocus();
    }

    private void showNotFound() {
        sectionView.setVisibility( View.GONE );
        listView.setVisibility(View.GONE);
        noResultText.setVisibility(View.VISIBLE);
    }

    /**
     * The indexer reads resultsAdapter, the full results, not any filtered adapter shown later.
     */
    private void showSectionedResults() {
        sectionView.setVisibility( View.VISIBLE );
        MangaSourceIndexer indexer = new MangaSourceIndexer();
        indexer.setSource(resultsAdapter);
        sectionView.setSectionIndexer(indexer);
        sectionView.invalidate();
        showResultList();
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // filterResults reads the search view's query rather than the argument; any exception it
        // throws is caught, and the list stays as it was.
        try {
            filterResults();
        } catch (Exception e) {

        }
        // Returning false lets the search view apply its own handling of text changes.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // make sure keyboard is closed
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

        search();
        // Returning true tells the search view the submit was handled here.
        return true;
    }

    @Override
    public boolean onClose() {
        // Returning false lets the search view clear and collapse in its usual way.
        return false;
    }

    /**
     * Holds the activity through the base class; getFragment may return null, which handleResults
     * checks before touching any views.
     */
    static class CrossSearchTask extends ActivityAsyncTask {

        /**
         * Sources and the two joined strings are cached on the task instance and built only on the
         * first fetch; search() creates a new task for each search.
         */
        List<MangaSource> sources;

        String keyword;

        String sourceIds;

        String countries;

        public CrossSearchTask(MRCrossSearchActivity activity) {
            super(activity);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onSuccess(Object result) {
            List<MangaCrossSearchResult> results = (List<MangaCrossSearchResult>)result;
            handleResults(results);
        }

        @Override
        public Object runInBackground(Object... args) throws Exception {
            return fetchResults(args);
        }

        /**
         * Message 2311 means other sources are present and shows sectioned results, 2312 means
         * only the local source and shows the footer, and 2313 means a null result and shows the
         * not-found text. A non-null empty list reaches setResults, which returns true, so it
         * posts 2311.
         */
        public void handleResults(List<MangaCrossSearchResult> results) {
            super.onSuccess(results);
            MRCrossSearchActivity activity = (MRCrossSearchActivity)getFragment();
            if (activity != null) {
                boolean showFooter = true;
                if (results != null) {
                    List<List<MangaResult>> childResults = new ArrayList<List<MangaResult>>();

                    int count = 0;
                    //Separate child/ parent
                    for (int i = 0; i < results.size(); i ++) {
                        count = results.get(i).getMangaCount();
                        List<MangaResult> discreteList = new ArrayList<MangaResult>();

                        // Reads exactly getMangaCount() children per group, in index order, into
                        // the child list for that group.
                        for (int j = 0; j < count; j++) {
                            discreteList.add(results.get(i).getManga(j));
                        }
                        childResults.add(discreteList);
                    }
                    showFooter = !activity.
                            setResults(results, childResults);
                    if (!showFooter) {
                        // results include other sources
                        activity.handler.sendEmptyMessage(2311);
                    } else {
                        // results only from the local source
                        activity.handler.sendEmptyMessage(2312);
                    }

                } else {
                    // no results
                    activity.handler.sendEmptyMessage(2313);
                }
            }
        }

        /**
         * Expects the arguments in the order country, then keyword, as passed by search().
         */
        public List<MangaCrossSearchResult> fetchResults(Object... parameters) throws Exception {
            String country = (String)parameters[0];
            keyword = (String)parameters[1];
            if (sources == null) {
                sources = ServiceAccessors.getSourceService().getAllSources();
            }
            // Builds one entry per source in both strings, so position k in countries belongs to
            // source k. For example, ids 3 and 7 with country "US" give "3;7;" and "US;US;".
            if (sourceIds == null || sourceIds.length() <= 0) {
                StringBuilder ids = new StringBuilder();
                StringBuilder cc = new StringBuilder();
                for (MangaSource src : sources) {
                    ids.append(src.getId()).append(";");
                    cc.append(country).append(";");
                }
                countries = cc.toString();
                sourceIds = ids.toString();
            }
            List<MangaCrossSearchResult> results = ServiceAccessors.getCacheManager()
                    .searchCrossSources(sourceIds, countries, keyword);
            if (results != null) {
                // Gives each result the name of the source with the matching id; a result whose id
                // matches no source keeps its current name.
                for (MangaCrossSearchResult r : results) {
                    for (MangaSource src : sources) {
                        if (src.getId() == r.getSourceID()) {
                            r.setSourceName(src.getSourceName());
                        }
                    }
                }
            }
            return results;
        }
    }

    /**
     * Holds the activity weakly, so a pending message does not keep a finished activity alive; a
     * message that arrives after the activity is gone is ignored.
     */
    public static class CrossSearchHandler extends Handler {
        WeakReference<MRCrossSearchActivity> activityRef;

        public CrossSearchHandler(MRCrossSearchActivity activity) {
            activityRef = new WeakReference<MRCrossSearchActivity>(activity);
        }

        /**
         * A non-null noResultView means the footer was already built, so only then can a footer be
         * on the list to remove.
         */
        private void removeNoResultFooter() {
            MRCrossSearchActivity activity = activityRef.get();
            if (activity != null && activity.noResultView != null) {
                // Remove no result footer
                if (activity.listView.getFooterViewsCount() > 0) {
                    activity.listView.removeFooterView(activity.noResultFooter);
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() != null) {
                switch (msg.what) {
                    case 2311: {
                        removeNoResultFooter();
                        activityRef.get().showSectionedResults();
                    }
                        break;
                    case 2313:
                        activityRef.get().showNotFound();
                        break;
                    case 2312:
                        activityRef.get().showNoResultFooter();
                        break;
                }
                // Runs after every message code, including unknown ones, so the loading view is
                // hidden once the activity is still there.
                activityRef.get().hideLoading();
            }
        }
    }

    /**
     * Fades the loading holder in only when it is gone, so repeated calls do not restart the
     * animation; isSearch decides whether the progress spinner is shown.
     */
    private void setLoading(boolean isSearch) {
        if (relCrossSearchMain != null) {
            View holder = relCrossSearchMain.findViewById(R.id.loading);
            View p = relCrossSearchMain.findViewById(R.id.loading_progress);
            // if loading view was originally hidden
            if (holder != null && holder.getVisibility() == View.GONE) {
                holder.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
                holder.setVisibility(View.VISIBLE);
            }
            if( p != null ) {
                if( isSearch ) {
                    p.setVisibility( View.VISIBLE );
                }
                else {
                    p.setVisibility( View.GONE );
                }
            }
        }

    }

    /**
     * Fades the loading holder out only when it is currently visible.
     */
    private void hideLoading() {
        // fade out the loading view
        if (relCrossSearchMain != null) {
            View holder = relCrossSearchMain.findViewById(R.id.loading);
            if (holder != null && holder.getVisibility() == View.VISIBLE) {
                holder.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                holder.setVisibility(View.GONE);
            }
        }
    }
}
