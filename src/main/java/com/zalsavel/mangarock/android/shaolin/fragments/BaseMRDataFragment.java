/*
 * Adds loading-indicator helpers to the logging base fragment, driven through two views found by
 * id in the fragment's view. setLoadingVisible and hideLoading do nothing before the view exists.
 */
package com.zalsavel.mangarock.android.shaolin.fragments;

import android.view.View;
import android.view.animation.AnimationUtils;

import com.zalsavel.mangarock.android.shaolin.R;

/**
 * Base for data-loading fragments. loadData and queryData only log; dataLoaded is left to
 * subclasses to set.
 */
public class BaseMRDataFragment extends BaseMRFragment {

    protected boolean dataLoaded = false;

    public void loadData() {
        logger.log(getClass().getSimpleName() + ".loadData()");
    }

    public void queryData(String query) {
        if (query != null) {
            logger.log(getClass().getSimpleName() + ".queryData('" + query + "')");
        } else {
            logger.log(getClass().getSimpleName() + ".queryData(null)");
        }
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public void showLoading() {
        setLoadingVisible(true);
    }

    /**
     * The container is only ever shown here, fading in if it is GONE, whatever the flag says. The
     * flag toggles only the progress indicator, so passing false leaves the container visible
     * without the indicator.
     */
    public void setLoadingVisible(boolean visible) {
        View view = getView();
        if (view != null) {
            View llLoading = view.findViewById(R.id.loading);
            View pbLoadingProgress = view.findViewById(R.id.loading_progress);
            if (llLoading != null) {
                if (llLoading.getVisibility() == View.GONE) {
                    llLoading.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                    llLoading.setVisibility(View.VISIBLE);
                }
            }
            if (pbLoadingProgress != null) {
                if (visible) {
                    pbLoadingProgress.setVisibility(View.VISIBLE);
                } else {
                    pbLoadingProgress.setVisibility(View.GONE);
                }
            }
        }
    }

    public void hideLoading() {
        View view = getView();
        if (view != null) {
            View llLoading = view.findViewById(R.id.loading);
            if (llLoading != null) {
                // Only a VISIBLE container fades out; one that is INVISIBLE is left as it is.
                if (llLoading.getVisibility() == View.VISIBLE) {
                    llLoading.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                    llLoading.setVisibility(View.GONE);
                }
            }
        }
    }
}
