/*
 * Contract for building and filling rows of a list or a drop-down. newView and newDropDownView
 * create a view for an item, and bindView and bindDropDownView fill a view that the matching
 * create method returned.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract interface ItemViewAdapter<T>
{
  public abstract View newView(Context context, int viewType, int position, T item, ViewGroup parent);

  public abstract void bindView(Context context, View view, int viewType, int position, T item);

  public abstract View newDropDownView(Context context, int position, T item, ViewGroup parent);

  public abstract void bindDropDownView(Context context, View view, T item, int position);
}
