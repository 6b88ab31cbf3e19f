package app.galvonix.mitm.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.galvonix.sslcapture.R;

/**
 * Binding of layout listitem_targetapp, as the data-binding compiler writes it.
 */
public class ListitemTargetappBinding extends ViewDataBinding {
  public final ImageView icon;
  public final TextView name;
  public final View divider;

  public ListitemTargetappBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root, 0);
    icon = root.findViewById(R.id.icon);
    name = root.findViewById(R.id.name);
    divider = root.findViewById(R.id.divider);
    setRootTag(root);
  }

  public static ListitemTargetappBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
    return DataBindingUtil.inflate(inflater, R.layout.listitem_targetapp, root, attachToRoot);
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
