/*
 * Builds the list preference's single-choice dialog so that each row shows the drawable named by
 * its entry value. Rows whose position is not in enablePosition are greyed out, and taps on them
 * are ignored. The adapter's isEnabled and the click listener both read the enablePosition field
 * each time they run, so they always agree on which positions count.
 */
package com.zenreto.memoco;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A ListPreference whose dialog shows each entry beside the drawable that its entry value names.
 * Only the entries at the enabled positions can be chosen.
 */
public class ImageListPreference extends ListPreference {

	/**
	 * These are positions in the entry list, not entry values. The list starts empty, so a
	 * preference that never gets setEnablePosition lets no entry be chosen.
	 */
	private ArrayList<Integer> enablePosition = new ArrayList<Integer>();

	public ImageListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEnablePosition(ArrayList<Integer> enablePosition) {
		// The caller's list is kept as it is given, so the caller's later edits to it change which
		// rows are enabled.
		this.enablePosition = enablePosition;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		final CharSequence[] values = getEntryValues();
		final Context context = getContext();

		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context,
				android.R.layout.select_dialog_singlechoice, getEntries()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				// getIdentifier gives 0 when no drawable has that name, and a 0 resource draws no
				// icon, so an unknown value shows a bare text row.
				int imageID = context.getResources().getIdentifier(
						values[position].toString(), "drawable", context.getPackageName());
				row.setCompoundDrawablesWithIntrinsicBounds(imageID, 0, 0, 0);
				row.setEnabled(isEnabled(position));
				return row;
			}

			@Override
			public boolean isEnabled(int position) {
				return enablePosition.contains(position);
			}
		};

		builder.setSingleChoiceItems(adapter, findIndexOfValue(getValue()),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A tap on a position outside the list returns before dismiss, so the
						// dialog stays open and the stored value is unchanged.
						if (!enablePosition.contains(which)) {
							return;
						}
						String value = values[which].toString();
						// callChangeListener lets the preference's listener refuse the value, but
						// the dialog closes whether or not the value was accepted.
						if (callChangeListener(value)) {
							setValue(value);
						}
						dialog.dismiss();
					}
				});
	}
}
