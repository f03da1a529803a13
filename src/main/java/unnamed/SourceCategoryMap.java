/*
 * ORMLite row that links a manga source to one category id and name. It is stored in the
 * SourceCategoryMap table and joined through the source_id column.
 */
package unnamed;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsavel.mangarock.android.lib.model.MangaSource;

@DatabaseTable(tableName = "SourceCategoryMap")
public class SourceCategoryMap implements Entity {
    /**
     * Generated by the database on insert, so new instances leave it unset at 0.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "categoryId")
    private int categoryId;
    @DatabaseField(columnName = "categoryName")
    private String categoryName;
    /**
     * Foreign field whose column stores the referenced source's id. MangaSourceRepository queries
     * by this column and repoints the field after loading.
     */
    @DatabaseField(columnName = "source_id", foreign = true)
    private MangaSource source;

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * The no-argument constructor lets ORMLite create instances when reading rows.
     */
    public SourceCategoryMap() {
        super();
    }

    public SourceCategoryMap(MangaSource source, int categoryId) {
        super();
        this.source = source;
        setCategoryId(categoryId);
    }

    public int getCategoryId() {
        return this.categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setSource(MangaSource source) {
        this.source = source;
    }
}
