/*
 * Each group counts as one header row plus its children, so the sums match the list only while
 * every group is expanded. setSource must run before any other method, since each of them reads
 * source.
 */
package unnamed;

import android.widget.SectionIndexer;

import com.zalsavel.mangarock.android.lib.model.MangaCrossSearchResult;

/**
 * Section index over the groups of an expandable adapter whose groups are all expanded: one
 * section per group (the group's text), starting at the list row of the group's header.
 */
public class MangaSourceIndexer implements SectionIndexer {
    private ExpandableAdapter<MangaCrossSearchResult, ?> source;

    public void setSource(ExpandableAdapter<MangaCrossSearchResult, ?> source) {
        this.source = source;
    }

    @Override
    public Object[] getSections() {
        Object[] sections = new Object[source.getGroupCount()];
        for (int i = 0; i < sections.length; i++) {
            // A section is the first character of the group's source name.
            sections[i] = ((MangaCrossSearchResult) source.getGroup(i)).getSourceName().substring(0, 1);
        }
        return sections;
    }

    @Override
    public int getPositionForSection(int section) {
        int position = 0;
        for (int i = 0; i < section && i < source.getGroupCount(); i++) {
            // Example: child counts 3 and 2 give section 2 the position (1+3)+(1+2) = 7; a section
            // past the last group gets the row just after the list.
            position += 1 + source.getChildrenCount(i);
        }
        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        int section = 0;
        // Stops at the last group, so a position past the list maps to it. With child counts 3 and
        // 2, position 3 gives section 0 and position 4 gives section 1.
        for (int start = 0; section < source.getGroupCount() - 1; section++) {
            start += 1 + source.getChildrenCount(section);
            if (start > position) {
                break;
            }
        }
        return section;
    }
}
