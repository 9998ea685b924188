/*
 * Inflates the shared action grid layout, caches its grid and loading views for subclasses, then
 * hands adapter creation to setupAdapter. Because onActivityCreated runs after onCreateView,
 * gridView and loadingView are already set when setupAdapter uses them.
 */
package com.norvevio.smarttouch.home.actions.fm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.norvevio.smarttouch.R;

public abstract class BaseFragment extends Fragment {

  protected View loadingView;
  protected GridView gridView;

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setupAdapter();
  }

  abstract void setupAdapter();

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.dialog_fm_action_grid, container, false);
    gridView = (GridView) root.findViewById(R.id.gridView);
    loadingView = root.findViewById(R.id.settings_loading_container);
    return root;
  }
}
