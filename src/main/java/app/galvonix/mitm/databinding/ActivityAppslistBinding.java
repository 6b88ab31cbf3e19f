package app.galvonix.mitm.databinding;

import android.databinding.DataBindingComponent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import app.galvonix.sslcapture.R;

/**
 * Binding of layout activity_appslist: its views by id.
 */
public class ActivityAppslistBinding extends PlainLayoutBinding {
  public final ProgressBar loading;
  public final RecyclerView list;
  public final EditText searchText;

  public ActivityAppslistBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
    loading = root.findViewById(R.id.loading);
    list = root.findViewById(R.id.list);
    searchText = root.findViewById(R.id.searchText);
  }
}
