/*
 * Shows installed apps as pickable actions in the shared grid, loaded in the background by a
 * LauncherAppsLoader under id 0x01. setupAdapter, run from the base class once the views exist,
 * creates the adapter with the outer click listener, starts the loader and shows the spinner. Each
 * delivered list goes through updateResults, which fades the spinner out and swaps the list into
 * the adapter only when it differs from the one already held. The loader is destroyed with the
 * view and restarted on resume when it is absent or stopped.
 */
package com.norvevio.smarttouch.home.actions.fm;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norvevio.smarttouch.home.actions.AppActionItem;
import com.norvevio.smarttouch.home.actions.loaders.LauncherAppsLoader;
import com.norvevio.smarttouch.home.actions.picker.ActionListAdapter;
import com.norvevio.smarttouch.model.action.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class AppActionFragment extends BaseFragment implements
    LoaderManager.LoaderCallbacks {

  private ArrayList<AppActionItem> items = new ArrayList<>();
  private ActionListAdapter adapter;
  private ItemClickListener listener;

  /**
   * The listener is kept on the instance and passed to the adapter in setupAdapter.
   */
  public static AppActionFragment newInstance(ItemClickListener listener) {
    AppActionFragment f = new AppActionFragment();
    f.listener = listener;
    return f;
  }

  @Override void setupAdapter() {
    adapter = new ActionListAdapter(getActivity(), null, listener);
    gridView.setAdapter(adapter);

    // Loader id 0x01 is shared with onResume and onDestroyView, and initLoader reuses an existing
    // loader with that id.
    getLoaderManager().initLoader(0x01, null, this);

    showLoading();
  }

  private void showLoading() {
    // INVISIBLE keeps the grid's layout space while the spinner shows. The cancel stops a
    // crossfade still running from hideLoading.
    gridView.setVisibility(View.INVISIBLE);
    loadingView.animate().cancel();
    loadingView.setVisibility(View.VISIBLE);
  }

  private void hideLoading() {
    // This is skipped when the spinner is already hidden. The end action restores alpha to 1, so
    // the next showLoading displays the spinner opaque.
    if (loadingView.getVisibility() == View.VISIBLE) {
      gridView.setVisibility(View.VISIBLE);
      //Crossfade
      loadingView.animate().alpha(0).setDuration(300)
          .withEndAction(new Runnable() {
            public void run() {
              loadingView.setVisibility(View.GONE);
              loadingView.setAlpha(1);
            }
          });
    }
  }

  @Override
  public void onLoadFinished(Loader objectLoader, Object objects) {
    updateResults(objectLoader, (List<AppActionItem>) objects);
  }

  @Override public void onLoaderReset(Loader objectLoader) {

  }

  public void updateResults(Loader<List<AppActionItem>> loader, List<AppActionItem> data) {
    // This runs before the null checks, so the spinner goes away even when there is nothing to
    // show.
    hideLoading();

    if (loader == null) {
      return;
    }

    if (data == null) {
      return;
    }

    // Check if the data has actually changed from the last time the items were queried
    boolean dataChanged = false;
    ArrayList<AppActionItem> tmpItems = new ArrayList<AppActionItem>();
    for (AppActionItem item : data) {
      tmpItems.add(item);
    }
    // For example, an old list [A, B] and a new list [A, C] have equal sizes, so the element loop
    // finds that C differs at index 1 and the adapter is refreshed. An equal list leaves the
    // adapter untouched.
    if (items.size() != tmpItems.size()) {
      dataChanged = true;
    }
    if (!dataChanged) {
      int dataCount = items.size();
      for (int i = 0; i < dataCount; ++i) {
        if (!items.get(i).equals(tmpItems.get(i))) {
          dataChanged = true;
          break;
        }
      }
    }
    if (dataChanged) {
      // Update the items
      items = tmpItems;
      adapter.setItems(items);
    }
  }

  public void setFilter(ArrayList<String> enabled) {
    // This is only valid once setupAdapter has created the adapter.
    adapter.setEnabledKeys(enabled);
  }

  public BaseAdapter getAdapter() {
    return adapter;
  }

  @Override public Loader<List<AppActionItem>> onCreateLoader(int id, Bundle args) {
    return new LauncherAppsLoader(getActivity());
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override public void onDestroyView() {
    // Dropping the loader along with the view means onResume finds no loader and restarts it.
    getLoaderManager().destroyLoader(0x01);
    super.onDestroyView();
  }

  @Override public void onResume() {
    super.onResume();
    Loader<List<AppActionItem>> loader = getLoaderManager().getLoader(0x01);
    // Restarts when the loader is missing or not started.
    if (loader == null || !loader.isStarted()) {
      getLoaderManager().restartLoader(0x01, null, this);
    }
  }
}
