/*
 * The bar keeps the section array it last read from the indexer, but it asks the indexer for the
 * list position on every touch. The owner must call setListView and setSectionIndexer, and call
 * refreshSections when the data changes, or the bar draws stale labels. Touches are ignored until
 * there are sections and a list.
 */
package com.zalsavel.mangarock.android.shaolin.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.SectionIndexer;

/**
 * Index bar beside a list: draws the indexer's sections top to bottom, and a touch or drag on it
 * moves the list to the section under the finger. With no sections it draws nothing.
 */
public class MRSectionView extends View {
    private AbsListView listView;
    private SectionIndexer sectionIndexer;
    private Object[] sections;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MRSectionView(Context context) {
        this(context, null);
    }

    public MRSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        // 11 units scaled by scaledDensity, so the label size follows the user's font scale.
        paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setListView(AbsListView listView) {
        this.listView = listView;
    }

    public void setSectionIndexer(SectionIndexer sectionIndexer) {
        this.sectionIndexer = sectionIndexer;
        refreshSections();
    }

    /**
     * Reads the sections again, after the indexer's data has changed.
     */
    public void refreshSections() {
        sections = sectionIndexer != null ? sectionIndexer.getSections() : null;
        invalidate();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    private boolean hasSections() {
        return sections != null && sections.length > 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasSections()) {
            return;
        }
        // Each section gets an equal slot of the view's height.
        float height = (float) getHeight() / sections.length;
        float x = getWidth() / 2f;
        for (int i = 0; i < sections.length; i++) {
            // Centres the text vertically in its slot. ascent is negative, so subtracting ascent
            // and descent puts the baseline in the middle. Example: slot 30, ascent -10, descent 3
            // gives y = 30i + 18.5.
            float y = height * i + (height - paint.ascent() - paint.descent()) / 2;
            canvas.drawText(String.valueOf(sections[i]), x, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasSections() || listView == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Maps the finger's y to a slot. Example: height 600, 26 sections, y 300 gives 13.
                // A drag past the top or bottom is clamped to 0..25 on the next line.
                int section = (int) (event.getY() / getHeight() * sections.length);
                section = Math.max(0, Math.min(sections.length - 1, section));
                listView.setSelection(sectionIndexer.getPositionForSection(section));
                return true;
            // Up, cancel and any other actions are consumed without moving the list.
            default:
                return true;
        }
    }
}
