/*
 * Shows the grid of action types through ActionTypeAdapter and forwards clicks to the listener
 * given in newInstance. Unlike the loader-backed fragments, it fills the adapter directly in
 * setupAdapter and never toggles the loading view.
 */
package com.norvevio.smarttouch.home.actions.fm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norvevio.smarttouch.home.actions.picker.ActionTypeAdapter;
import com.norvevio.smarttouch.model.action.ItemClickListener;

import java.util.ArrayList;

public class BaseActionFragment extends BaseFragment {

  private ActionTypeAdapter adapter;
  private ItemClickListener listener;

  public static BaseActionFragment newInstance(ItemClickListener listener) {
    BaseActionFragment f = new BaseActionFragment();
    f.listener = listener;
    return f;
  }

  @Override void setupAdapter() {
    adapter = new ActionTypeAdapter(getActivity(), listener);
    gridView.setAdapter(adapter);
  }

  /**
   * This depends on setupAdapter having run, since that is where the adapter is created.
   */
  public void setFilter(ArrayList<String> enabled) {
    adapter.setEnabledKeys(enabled);
  }

  public BaseAdapter getAdapter() {
    return adapter;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return super.onCreateView(inflater, container, savedInstanceState);
  }
}
