package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Splits building a row (new*) from filling it (bind*), so a view built once can be filled again
 * by bind.
 */
public abstract interface ItemViewAdapter<T>
{
  public abstract View newView(Context paramContext, int viewType, int position, T item, ViewGroup parent);

  public abstract void bindView(Context paramContext, View paramView, int viewType, int position, T item);

  public abstract View newDropDownView(Context paramContext, int position, T item, ViewGroup parent);

  public abstract void bindDropDownView(Context paramContext, View paramView, T item, int position);
}
