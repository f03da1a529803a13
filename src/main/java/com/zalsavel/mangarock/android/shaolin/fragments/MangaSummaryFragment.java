/*
 * Shows one manga's summary (thumbnail, author, chapter count, rank, status, categories and
 * description) with a fading loading overlay. setManga stores the manga and posts message 0 to
 * SummaryHandler, which later calls updateViews only if the fragment still has an activity that is
 * not finishing. The loaded flag records whether the current views have been filled, and
 * onActivityCreated posts the same message when a manga is set but the views are not yet filled.
 */
package com.zalsavel.mangarock.android.shaolin.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.shaolin.R;

import java.lang.ref.WeakReference;

public class MangaSummaryFragment extends BaseMRFragment {

    private TextView authorText;
    private TextView chaptersText;
    private TextView rankText;
    private TextView statusText;
    private TextView categoriesText;
    private TextView descriptionText;
    private ImageView thumbnailView;

    private Manga manga;
    private ViewGroup loadingView;
    private ViewGroup contentView;
    /**
     * The handler holds the fragment only through a weak reference, so pending messages do not
     * keep it alive.
     */
    private Handler handler = new SummaryHandler(this);
    /**
     * True once updateViews has filled the current views; it is reset in onCreate and whenever a
     * new view is inflated.
     */
    private boolean loaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loaded = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = null;

        // Without a container nothing is inflated and the view fields are not reassigned;
        // updateViews does nothing while contentView has never been set.
        if (container != null) {
            root = inflater.inflate(R.layout.manga_summary_fragment, null);
            // New views start empty, so onActivityCreated fills them again.
            loaded = false;

            loadingView = (ViewGroup) root.findViewById(R.id.loading);
            contentView = (ViewGroup) root.findViewById(R.id.content);
            authorText = (TextView) contentView.findViewById(R.id.author);
            chaptersText = (TextView) contentView.findViewById(R.id.num_chapters);
            rankText = (TextView) contentView.findViewById(R.id.ranking);
            statusText = (TextView) contentView.findViewById(R.id.status);
            categoriesText = (TextView) contentView.findViewById(R.id.manga_categories);
            descriptionText = (TextView) contentView.findViewById(R.id.manga_description);
            thumbnailView = (ImageView) contentView.findViewById(R.id.manga_thumbnail);
        }

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Covers a setManga call made before the views existed, whose message found contentView
        // null or the fragment detached.
        if (!loaded && manga != null)
            handler.sendEmptyMessage(0);
    }

    private void updateViews() {
        if (contentView != null) {
            loaded = true;
            // Loads the manga's thumbnail URL into thumbnailView, with thumb_progress as its
            // progress view.
            getActivityHelper()
                    .id(thumbnailView)
                    .progress(R.id.thumb_progress)
                    .image(manga.getThumbnailUrl(), true, true, 0, R.drawable.broken_thumbnail_small, null, -2);
            authorText.setText(manga.getAuthor());
            // Appending "" turns the number into text; setText(int) would instead treat it as a
            // string resource id.
            chaptersText.setText(manga.getTotalChapters() + "");
            rankText.setText(manga.getRank() + "");

            String categories = manga.getCategoriesStr();
            // A null or empty value shows the matching "none" string for both categories and
            // description.
            if (categories == null || categories.equals(""))
                categoriesText.setText(R.string.manga_info_Categories_None);
            else
                categoriesText.setText(categories);

            String description = manga.getDescription();
            if (description == null || description.equals("")) {
                descriptionText.setText(R.string.manga_info_Description_None);
            } else {
                descriptionText.setText(description);
            }

            if (manga.isCompleted())
                statusText.setText(getString(R.string.manga_info_status_Completed));
            else
                statusText.setText(getString(R.string.manga_info_status_On_Going));
        }


    }

    public void setManga(Manga manga) {
        this.manga = manga;
        handler.sendEmptyMessage(0);
    }

    public void showLoading() {
        // Both methods act only when the visibility actually changes, so repeated calls do not
        // replay the fade, and they do nothing before the views exist or while the fragment is
        // detached.
        if (loadingView != null && getActivity() != null && loadingView.getVisibility() == View.GONE) {
            Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            loadingView.startAnimation(fadeIn);
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (loadingView != null && getActivity() != null && loadingView.getVisibility() == View.VISIBLE) {
            Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
            loadingView.startAnimation(fadeOut);
            loadingView.setVisibility(View.GONE);
        }
    }

    static class SummaryHandler extends Handler {
        WeakReference<MangaSummaryFragment> fragmentRef;

        public SummaryHandler(MangaSummaryFragment fragment) {
            this.fragmentRef = new WeakReference<MangaSummaryFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MangaSummaryFragment fragment = fragmentRef.get();
            // The message is dropped if the fragment has been collected, is detached, or its
            // activity is finishing; only what 0 updates the views.
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing())
                return;

            switch (msg.what) {
                case 0:
                    fragment.updateViews();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

}
