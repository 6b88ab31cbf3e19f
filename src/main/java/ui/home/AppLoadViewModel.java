/*
 * Loads the installed apps once on a computation thread, sorted by display label, and combines
 * that list with the latest search query to publish a pair of lists to the UI. combineLatest emits
 * only after both the query subject and the one-shot app list have produced a value. After that,
 * each new distinct query (debounced 100 ms) recomputes the pair from the same cached list. For an
 * empty query the first list holds recently used apps in history order and the second holds all
 * apps. Otherwise the first list is empty and the second holds label matches.
 */
package ui.home;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.util.Pair;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class AppLoadViewModel extends AndroidViewModel {

  private MutableLiveData<Boolean> isLoading = new MutableLiveData<>();

  private MutableLiveData<Pair<List<ApplicationInfo>, List<ApplicationInfo>>>
      targetApps = new MutableLiveData<>();

  /**
   * distinctUntilChanged drops a query equal to the previous one, and debounce passes a query only
   * after 100 ms with no newer one, so typing "a" then "ab" quickly yields just "ab".
   */
  private final BehaviorSubject<String> queryPublisher = BehaviorSubject.create();
  private final PackageManager pm;

  public AppLoadViewModel(Application application) {
    super(application);

    isLoading.setValue(false);
    targetApps.setValue(
        Pair.create(
            new ArrayList<ApplicationInfo>(),
            new ArrayList<ApplicationInfo>()
        )
    );

    // Must be set before the pipeline is built, since both the app-list callable and the label
    // filter read pm.
    pm = getApplication().getPackageManager();

    // The fromCallable source emits a single list, so every later emission is driven by a query
    // and reuses that same list; installs made while the screen is open are not picked up.
    Observable.combineLatest(
        queryPublisher.distinctUntilChanged().debounce(100, TimeUnit.MILLISECONDS),
        Observable.fromCallable(new Callable<List<ApplicationInfo>>() {
          @Override
          public List<ApplicationInfo> call() throws Exception {
            List<ApplicationInfo> appInfos = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            // Sorting once here keeps both the full list and every filtered list in label order,
            // because filtering preserves order.
            Collections.sort(appInfos, new ApplicationInfo.DisplayNameComparator(pm));

            return appInfos;
          }
        }).subscribeOn(Schedulers.computation()),
        new BiFunction<String, List<ApplicationInfo>, Pair<List<ApplicationInfo>, List<ApplicationInfo>>>() {
              @Override
              public Pair<List<ApplicationInfo>, List<ApplicationInfo>> apply(String query, List<ApplicationInfo> appInfos) throws Exception {
                return getHistoryAndFilteredApps(query, appInfos);
              }
            }
    ).subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<Pair<List<ApplicationInfo>, List<ApplicationInfo>>>() {
      @Override
      public void onSubscribe(Disposable d) {}

      @Override
      public void onNext(Pair<List<ApplicationInfo>, List<ApplicationInfo>> pair) {
        targetApps.postValue(pair);
        isLoading.postValue(false);
      }

      @Override
      public void onError(Throwable e) {}

      @Override
      public void onComplete() {}
    });

    // Emitting "" starts the first combined result; isLoading is raised next, and the first onNext
    // lowers it again once apps are loaded.
    setFilter("");
    isLoading.setValue(true);
  }

  private Pair<List<ApplicationInfo>, List<ApplicationInfo>>
  getHistoryAndFilteredApps(String query, List<ApplicationInfo> appInfos) {

    // Example: history lists packages b then x, and x is no longer installed; pkg2app has no x, so
    // lruApps is [b]. Apps in history also stay in the second list.
    if (query.equals("")) {
      // history entries in history order, followed by all apps
      HashMap<String, ApplicationInfo> pkg2app = new HashMap<>();
      for (ApplicationInfo app : appInfos) pkg2app.put(app.packageName, app);

      List<ApplicationInfo> lruApps = new ArrayList<>();
      for (History h : AppHistory.INSTANCE.getHistory()) {
        if (pkg2app.containsKey(h.getPackageName())) {
          lruApps.add(pkg2app.get(h.getPackageName()));
        }
      }

      return Pair.create(lruApps, appInfos);
    } else {
      // Case-insensitive substring match on the label, e.g. query "Ma" matches label "Gmail".
      String q = query.toLowerCase();

      List<ApplicationInfo> filtered = new ArrayList<>();
      for (ApplicationInfo app : appInfos) {
        if (app.loadLabel(pm).toString().toLowerCase().contains(q)) {
          filtered.add(app);
        }
      }

      // An empty first list tells the adapter to show no history section and no divider while
      // searching.
      return Pair.create(new ArrayList<ApplicationInfo>(), filtered);
    }
  }

  public void setFilter(String filter) {
    queryPublisher.onNext(filter);
  }

  public LiveData<Boolean> getIsLoading() {
    return isLoading;
  }

  public LiveData<Pair<List<ApplicationInfo>, List<ApplicationInfo>>>
  getTargetApps() {
    return targetApps;
  }

}
