/*
 * Base for the record-settings fragments. It creates a Handler in onCreate. On start, on resume
 * and on each configuration change it sets the host window: normal system bars in portrait, sticky
 * immersive fullscreen in any other orientation.
 */
package com.norvevio.smarttouch.home.recordsettings.base;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class BaseFragment extends Fragment {

	public static int delayMillis = 2000;

	protected View rootView = null;
	protected View contentView;
	protected Handler handler;

	/**
	 * Needs an attached activity, since it reads and changes the activity window; the else branch
	 * covers every non-portrait value, not only landscape.
	 */
	protected void updateSystemUi() {
		int orientation = getResources().getConfiguration().orientation;
		View decorView = getActivity().getWindow().getDecorView();

		if(orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Clearing both the view flags and the window flag undoes the else branch, so turning
			// back to portrait brings the status bar back.
			decorView.setSystemUiVisibility(0);
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else {
			int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
					  | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			decorView.setSystemUiVisibility(uiOptions);
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateSystemUi();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A Handler built with no arguments posts to the looper of the calling thread, here the
		// one running lifecycle callbacks.
		handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateSystemUi();
	}

	@Override
	public void onStart() {
		super.onStart();
		updateSystemUi();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
