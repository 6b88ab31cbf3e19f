package app.galvonix.mitm.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import app.galvonix.sslcapture.R;

/**
 * Binding of layout activity_appslist, as the data-binding compiler writes it.
 */
public class ActivityAppslistBinding extends ViewDataBinding {
  public final ProgressBar loading;
  public final RecyclerView list;
  public final EditText searchText;

  public ActivityAppslistBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root, 0);
    loading = root.findViewById(R.id.loading);
    list = root.findViewById(R.id.list);
    searchText = root.findViewById(R.id.searchText);
    setRootTag(root);
  }

  @Override
  protected void executeBindings() {
  }

  @Override
  public void invalidateAll() {
  }

  @Override
  public boolean hasPendingBindings() {
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    return false;
  }
}
