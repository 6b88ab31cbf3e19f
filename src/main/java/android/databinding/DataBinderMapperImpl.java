package android.databinding;

import android.view.View;

import app.galvonix.mitm.databinding.ActivityAppslistBinding;
import app.galvonix.mitm.databinding.ListitemTargetappBinding;
import app.galvonix.sslcapture.R;

/**
 * Maps the app's bound layouts to their binding classes, as the data-binding compiler writes it.
 * DataBindingUtil creates it by this name.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    if (layoutId == R.layout.activity_appslist) {
      return new ActivityAppslistBinding(component, view);
    }
    if (layoutId == R.layout.listitem_targetapp) {
      return new ListitemTargetappBinding(component, view);
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    return 0;
  }

  @Override
  public String convertBrIdToString(int id) {
    return null;
  }
}
