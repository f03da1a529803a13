/*
 * Adds per-item view types and enablement to ItemViewAdapter, for adapters whose items come in
 * several row layouts.
 */
package unnamed;

public abstract interface TypedItemViewAdapter<T> extends ItemViewAdapter<T>
{
    int getViewTypeCount();
    
    int getItemViewType(T item);
    
    boolean isEnabled(T item);
}
