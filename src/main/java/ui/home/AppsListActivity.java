/*
 * Shows a searchable list of installed apps and returns the chosen one to the caller. The activity
 * observes the view model's loading flag and list pair, feeds each search-text change into the
 * view model's filter, and hands each pair to the adapter. The adapter shows history apps first,
 * then the second list, with a divider on the last history row. Tapping a row saves it to history,
 * returns an ActivityResult under the "result" extra with RESULT_OK, and finishes.
 */
package ui.home;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.galvonix.mitm.databinding.ActivityAppslistBinding;
import app.galvonix.mitm.databinding.ListitemTargetappBinding;
import app.galvonix.sslcapture.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AppsListActivity extends AppCompatActivity implements OnAppClickListener {

  /**
   * Returns null for a null intent; the "result" key must match the one used in onAppClicked.
   */
  public static ActivityResult getActivityResult(Intent i) {
    if (i == null) return null;
    return (ActivityResult) i.getSerializableExtra("result");
  }

  /**
   * Carries only the uid back to the caller; being Serializable lets it travel as an intent extra.
   */
  public static class ActivityResult implements Serializable {
    public final int uid;
    public ActivityResult(String pkgName, int uid) {
      this.uid = uid;
    }
  }

  ActivityAppslistBinding binding;
  AppsAdapter adapter;

  private final Observer<Boolean> onIsLoadingChanged =
      new Observer<Boolean>() {
    @Override
    public void onChanged(Boolean isLoading) {
      // A null value is treated as still loading, so the spinner shows instead of an empty list.
      if (isLoading == null || isLoading) {
        binding.loading.setVisibility(View.VISIBLE);
        binding.list.setVisibility(View.INVISIBLE);
      } else {
        binding.loading.setVisibility(View.INVISIBLE);
        binding.list.setVisibility(View.VISIBLE);
      }
    }
  };

  private final Observer<Pair<List<ApplicationInfo>, List<ApplicationInfo>>>
      onTargetAppsChanged = new Observer<Pair<List<ApplicationInfo>, List<ApplicationInfo>>>() {
    @Override
    public void onChanged(Pair<List<ApplicationInfo>, List<ApplicationInfo>> pair) {
      adapter.setData(pair.first, pair.second);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The adapter must exist before the observers are registered, since LiveData delivers its
    // current value to them once the activity starts.
    adapter = new AppsAdapter(this, this);
    binding = DataBindingUtil.setContentView(this, R.layout.activity_appslist);
    binding.list.setLayoutManager(new LinearLayoutManager(this));
    binding.list.setAdapter(adapter);

    // ViewModelProviders returns the same view model across configuration changes, so rotation
    // does not reload the app list.
    final AppLoadViewModel viewModel = ViewModelProviders.of(this).get(AppLoadViewModel.class);
    viewModel.getIsLoading().observe(this, onIsLoadingChanged);
    viewModel.getTargetApps().observe(this, onTargetAppsChanged);
    binding.searchText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override
      public void afterTextChanged(Editable s) {}
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every keystroke is sent on; the view model's debounce collapses quick bursts into one
        // filter pass.
        viewModel.setFilter(s.toString());
      }
    });
  }

  @Override
  public void onAppClicked(ApplicationInfo ai) {
    // Saved before returning, so the app appears in the history section the next time the list
    // opens.
    AppHistory.INSTANCE.saveHistory(ai);

    ActivityResult result = new ActivityResult(ai.packageName, ai.uid);
    Intent i = new Intent();
    i.putExtra("result", result);
    setResult(RESULT_OK, i);
    finish();
  }

  public static class AppsViewHolder extends RecyclerView.ViewHolder {
    private ListitemTargetappBinding binding;
    public AppsViewHolder(ListitemTargetappBinding binding) {
      super(binding.getRoot());
      this.binding = binding;
    }
  }

  public static class AppsAdapter extends RecyclerView.Adapter<AppsViewHolder>
      implements View.OnClickListener {

    private final PackageManager pm;
    private List<ApplicationInfo> history = new ArrayList<>();
    private List<ApplicationInfo> apps = new ArrayList<>();
    private OnAppClickListener listener;

    public AppsAdapter(Context c, OnAppClickListener listener) {
      pm = c.getPackageManager();
      this.listener = listener;
    }

    /**
     * Null lists are replaced by empty ones so getItemCount and getItemAt never see null.
     */
    public void setData(List<ApplicationInfo> historyApps, List<ApplicationInfo> apps) {
      this.history = historyApps == null ? new ArrayList<ApplicationInfo>() : historyApps;
      this.apps = apps == null ? new ArrayList<ApplicationInfo>() : apps;

      notifyDataSetChanged();
    }

    @Override
    public AppsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      ListitemTargetappBinding binding = ListitemTargetappBinding.inflate(
          LayoutInflater.from(parent.getContext()), parent, false
      );
      // One listener serves every row; the tapped app is read back from the tag set in
      // onBindViewHolder.
      binding.getRoot().setOnClickListener(this);
      return new AppsViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(AppsViewHolder holder, int position) {
      ApplicationInfo item = getItemAt(position);
      holder.itemView.setTag(item);
      holder.binding.name.setText(item.loadLabel(pm));
      try {
        holder.binding.icon.setImageDrawable(item.loadIcon(pm));
      } catch (Exception e) {
        // Clearing the icon on failure keeps a recycled row from showing the previous app's icon.
        holder.binding.icon.setImageDrawable(null);
      }
      holder.binding.divider.setVisibility(needDivider(position) ? View.VISIBLE : View.INVISIBLE);
    }

    private boolean needDivider(int position) {
      // here we have no history, so no divider is needed at all
      if (history.size() == 0) return false;

      // Example: with 3 history apps, only position 2 gets the divider, separating history from
      // the full list.
      return position == history.size() - 1;
    }

    private ApplicationInfo getItemAt(int position) {
      if (position < history.size()) {
        return history.get(position);
      } else {
        // Example: with 2 history apps and position 4, this returns apps.get(2).
        return apps.get(position - history.size());
      }
    }

    @Override
    public int getItemCount() {
      return history.size() + apps.size();
    }

    @Override
    public void onClick(View v) {
      ApplicationInfo item = (ApplicationInfo) v.getTag();
      listener.onAppClicked(item);
    }
  }
}
