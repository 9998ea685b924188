/*
 * Lists activities that can create shortcuts, loaded by a ShortcutsLoader under id 0x02, and runs
 * the create-shortcut flow when one is picked. The fragment is its own click listener: a click
 * launches ACTION_CREATE_SHORTCUT on the chosen activity and remembers its package. When a
 * successful result comes back, its extras bundle is flattened to parcel bytes and then Base64
 * text, falling back to a reduced copy if the full bundle cannot be written. createShortcutInfo
 * decodes that text again to build a LaunchItem with a label and icon, which is passed to the
 * listener given in newInstance.
 */
package com.norvevio.smarttouch.home.actions.fm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norvevio.smarttouch.home.actions.AppActionItem;
import com.norvevio.smarttouch.home.actions.loaders.ShortcutsLoader;
import com.norvevio.smarttouch.home.actions.picker.ActionItemAdapter;
import com.norvevio.smarttouch.model.action.ItemClickListener;
import com.norvevio.smarttouch.model.action.LaunchItem;
import com.norvevio.smarttouch.util.ShortcutHelper;

import java.util.ArrayList;
import java.util.List;

public class ShortcutActionFragment extends BaseFragment implements
    LoaderManager.LoaderCallbacks, ItemClickListener {

  /**
   * As a non-final static it is 0 until something assigns it, and onActivityResult matches results
   * against it.
   */
  public static int REQUEST_SHORTCUT;

  private ArrayList<AppActionItem> items = new ArrayList<>();
  private ActionItemAdapter adapter;
  private ItemClickListener listener;
  /**
   * Holds the package of the shortcut activity last clicked. parcel reads it for the fallback
   * bundle, and onDestroyView clears it.
   */
  private String pendingPackage = null;

  public static ShortcutActionFragment newInstance(ItemClickListener listener) {
    ShortcutActionFragment f = new ShortcutActionFragment();
    f.listener = listener;
    return f;
  }

  @Override void setupAdapter() {
    // This fragment, not the outer listener, handles grid clicks, so the create-shortcut flow runs
    // before anything is reported.
    adapter = new ActionItemAdapter(getActivity(), null, this);
    gridView.setAdapter(adapter);

    getLoaderManager().initLoader(0x02, null, this);

    showLoading();
  }

  private void showLoading() {
    gridView.setVisibility(View.INVISIBLE);
    loadingView.animate().cancel();
    loadingView.setVisibility(View.VISIBLE);
  }

  private void hideLoading() {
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

  @Override public void onLoadFinished(Loader loader, Object data) {
    updateResults(loader, (List<AppActionItem>) data);
  }

  @Override public void onLoaderReset(Loader loader) {

  }

  public void updateResults(Loader<List<AppActionItem>> loader,
      List<AppActionItem> data) {
    hideLoading();
    if (loader == null) {
      return;
    }

    if (data == null) {
      return;
    }

    ArrayList<AppActionItem> tmpItems = new ArrayList<AppActionItem>();
    for (AppActionItem item : data) {
      tmpItems.add(item);
    }

    // Unlike AppActionFragment, every delivered list replaces the items without any comparison.
    items = tmpItems;
    adapter.setItems(items);
  }

  @Override
  public void onItemClick(LaunchItem item, View view) {
    // The package is stored before launching, so it is still known when the result comes back.
    pendingPackage = item.packageName;
    Intent createShortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
    try {
      createShortcutIntent.setClassName(item.packageName, item.className);
      startActivityForResult(createShortcutIntent, REQUEST_SHORTCUT);
    } catch (SecurityException ex) {
      Toast.makeText(getActivity(),
          "Error to perform shortcut, please send us the name of shortcut, we will try to fix it",
          Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_SHORTCUT && resultCode == Activity.RESULT_OK) {
      // Only a RESULT_OK for REQUEST_SHORTCUT with non-null extras reaches the listener.
      Bundle extras = data.getExtras();
      if (extras != null) {
        byte[] byteData;
        Parcel p = Parcel.obtain();
        try {
          // Writing the whole bundle can throw when its contents cannot be flattened. The catch
          // then marshals a reduced copy, and finally recycles the first parcel on both paths.
          extras.writeToParcel(p, 0);
          byteData = p.marshall();
        } catch (RuntimeException ex) {
          Parcel copy = parcel(extras);
          byteData = copy.marshall();
          copy.recycle();
        } finally {
          p.recycle();
        }

        // Flag 0 is Base64.DEFAULT, and createShortcutInfo decodes with the same flag.
        String extraText = Base64.encodeToString(byteData, 0, byteData.length, 0);
        if (listener != null) {
          LaunchItem itemInfo = createShortcutInfo(extraText);
          listener.onItemClick(itemInfo, null);
        }
      }
    }
  }

  /**
   * Copies only the shortcut intent, name, icon resource and the pending package into a parcel.
   */
  private Parcel parcel(Bundle extras) {
    // The caller owns the returned parcel and must recycle it, as onActivityResult does after
    // marshalling.
    Parcel p = Parcel.obtain();
    Bundle bundle = new Bundle();
    bundle.putParcelable(Intent.EXTRA_SHORTCUT_INTENT,
        (Intent) extras.get(Intent.EXTRA_SHORTCUT_INTENT));
    bundle.putString(Intent.EXTRA_SHORTCUT_NAME, extras.getString(Intent.EXTRA_SHORTCUT_NAME));
    bundle.putParcelable(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
        (Intent.ShortcutIconResource) extras.get(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));
    if (pendingPackage != null) {
      bundle.putString("EXTRA_PACKAGE_NAME", pendingPackage);
    }
    bundle.writeToParcel(p, 0);
    return p;
  }

  private LaunchItem createShortcutInfo(String extraText) {
    FragmentActivity activity = getActivity();
    if (activity == null) {
      return null;
    }

    // The encoded string is kept on the item, and the label and icon are filled in below from its
    // decoded contents.
    LaunchItem shortcut = new LaunchItem(2, null, null, null, extraText);

    byte[] bytes = Base64.decode(extraText, 0);
    Bundle extras = new Bundle();
    Parcel parcel = Parcel.obtain();
    parcel.unmarshall(bytes, 0, bytes.length);
    // unmarshall leaves the position at the end, so it is rewound before readFromParcel reads the
    // bundle back.
    parcel.setDataPosition(0);
    extras.readFromParcel(parcel);
    parcel.recycle();
    // Wrapping the extras in an Intent lets the name be read as an extra and lets ShortcutHelper
    // derive the icon from it.
    Intent shortcutIntent = new Intent();
    shortcutIntent.putExtras(extras);
    shortcut.label = shortcutIntent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
    shortcut.icon = ShortcutHelper.getShortcutIcon(activity, shortcutIntent);
    return shortcut;
  }

  @Override public Loader<List<AppActionItem>> onCreateLoader(int id,
      Bundle args) {
    return new ShortcutsLoader(getActivity());
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override public void onDestroyView() {
    getLoaderManager().destroyLoader(0x02);
    // It is cleared with the view, so a later fallback bundle carries no package until another
    // click sets one.
    pendingPackage = null;
    super.onDestroyView();
  }

  @Override public void onResume() {
    super.onResume();
    Loader<List<AppActionItem>> loader = getLoaderManager().getLoader(0x02);
    // The loader with id 0x02 is restarted when it is missing, as after onDestroyView, or not
    // started.
    if (loader == null || !loader.isStarted()) {
      getLoaderManager().restartLoader(0x02, null, this);
    }
  }
}
