/*
 * Wraps one fixed int id as a QueryFilter, so download queries can receive it through the shared
 * filter type.
 */
package unnamed;

/**
 * Narrows the download queries to one manga: the category id is the manga id.
 */
public class CategoryFilter implements QueryFilter {
    private final int categoryId;

    public CategoryFilter(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getCategoryId() {
        return this.categoryId;
    }
}
