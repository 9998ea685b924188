/*
 * Builds an AlertDialog from the resource ids and item lists held in its fields, and sends every
 * button, item, cancel and dismiss event to one DialogActionListener, passing the fragment itself.
 * Setters must run before the dialog is created, because onCreateDialog reads those fields only
 * then. The listener field, by contrast, is read at each click, so it can be set or swapped after
 * the dialog is shown.
 */
package com.norvevio.smarttouch.home.recordsettings.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

@SuppressLint("ValidFragment")
public class CommonDialogFragment extends DialogFragment {

	/**
	 * Every callback gets this fragment, not the framework dialog, so one listener can serve
	 * several dialogs. onDialogCancel and onDialogDismiss are named apart from DialogFragment's own
	 * onCancel and onDismiss.
	 */
	public interface DialogActionListener {
		void onItemClick(DialogFragment dialog, int position);
		void onPositiveClick(DialogFragment dialog);
		void onNeutralClick(DialogFragment dialog);
		void onNegativeClick(DialogFragment dialog);
		void onDialogCancel(DialogFragment dialog);
		void onDialogDismiss(DialogFragment dialog);
	}

	Context context;
	/**
	 * -1 marks an unset resource id; onCreateDialog applies an id only when it is above zero, so 0
	 * counts as unset too.
	 */
	int titleResId = -1;
	int messageResId = -1;
	int iconResId = -1;
	int positiveResId = -1;
	int negativeResId = -1;
	int neutralResId = -1;
	int itemsResId = -1;

	CharSequence[] charItems;
	String[] items;
	ListAdapter adapter;
	/**
	 * Index of the preselected row in the single-choice list; left at 0 it preselects the first
	 * row.
	 */
	int checkedItem;

	DialogActionListener listener;
	View customView;

	public CommonDialogFragment(Context context) {
		this.context = context;
	}

	public void setTitleResId(int titleResId) {
		this.titleResId = titleResId;
	}

	public void setListener(DialogActionListener listener) {
		this.listener = listener;
	}

	public void setItemsResId(int itemsResId) {
		this.itemsResId = itemsResId;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if(listener != null)
			listener.onDialogCancel(this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if(titleResId > 0)
			builder.setTitle(titleResId);
		if(messageResId > 0)
			builder.setMessage(messageResId);
		if(this.customView != null)
			builder.setView(customView);
		if(this.items != null) {
			// Every list listener passes which, the tapped row's position, to onItemClick; with no
			// listener set a tap does nothing further. Lists from setItems and setAdapter close
			// the dialog on a tap, while a single-choice list stays open until a button is
			// pressed.
			builder.setSingleChoiceItems(this.items, this.checkedItem, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(listener != null)
						listener.onItemClick(CommonDialogFragment.this, which);
				}
			});
		}
		if(this.adapter != null) {
			builder.setAdapter(this.adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(listener != null)
						listener.onItemClick(CommonDialogFragment.this, which);
				}
			});
		}
		// charItems wins over itemsResId: the resource array is used only when no CharSequence
		// items were set, so setting both shows just charItems.
		if(this.charItems != null) {
			builder.setItems(this.charItems, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(listener != null)
						listener.onItemClick(CommonDialogFragment.this, which);
				}
			});
		}
		else if(itemsResId > 0) {
			builder.setItems(itemsResId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(listener != null)
						listener.onItemClick(CommonDialogFragment.this, which);
				}
			});
		}

		// Each button is added only for an id above zero, and, as with any AlertDialog button, the
		// dialog closes after the listener call.
		if(positiveResId > 0) {
			builder.setPositiveButton(positiveResId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(listener != null)
						listener.onPositiveClick(CommonDialogFragment.this);
				}
			});
		}
		if(neutralResId > 0) {
			builder.setNeutralButton(neutralResId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(listener != null)
						listener.onNeutralClick(CommonDialogFragment.this);
				}
			});
		}
		if(negativeResId > 0) {
			builder.setNegativeButton(negativeResId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(listener != null)
						listener.onNegativeClick(CommonDialogFragment.this);
				}
			});
		}

		return builder.create();
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		if(listener != null)
			listener.onDialogDismiss(this);
	}
}
