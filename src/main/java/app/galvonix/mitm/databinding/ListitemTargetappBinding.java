package app.galvonix.mitm.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.galvonix.sslcapture.R;

/**
 * Binding of layout listitem_targetapp: its views by id.
 */
public class ListitemTargetappBinding extends PlainLayoutBinding {
  public final ImageView icon;
  public final TextView name;
  public final View divider;

  public ListitemTargetappBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
    icon = root.findViewById(R.id.icon);
    name = root.findViewById(R.id.name);
    divider = root.findViewById(R.id.divider);
  }

  public static ListitemTargetappBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
    return DataBindingUtil.inflate(inflater, R.layout.listitem_targetapp, root, attachToRoot);
  }
}
