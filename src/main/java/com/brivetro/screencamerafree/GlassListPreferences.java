/*
 * Lets the user pick one of twenty-four glass choices from a dialog of rows, each with a name, an
 * icon and a radio button. The constructor decodes all the icons into an array that is indexed by
 * the same positions as the names. Opening the dialog reads the saved value, turns it into a row
 * position and builds the adapter, which checks that one row. Tapping a row hands its position to
 * setResult, which gives the change listener the position as text, commits it and closes the
 * dialog. Row position, saved text and entry value must all agree, so the entry values have to run
 * "0" to "23" in row order.
 */
package com.brivetro.screencamerafree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

public class GlassListPreferences extends ListPreference {

	public final String[] entries;
	public final Bitmap[] b_icons;		// 图标

	public GlassListPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);

		Resources res = context.getResources();

		entries = res.getStringArray(R.array.pref_obj_glass_names_array);

		// Icons are written at fixed indexes 0 to 23, so the names array must hold at least
		// twenty-four entries, with icon and name at the same position.
		b_icons = new Bitmap[entries.length];
		b_icons[0] = BitmapFactory.decodeResource(res,
				R.drawable.ic_glass_1);
		b_icons[1] = BitmapFactory.decodeResource(res,
				R.drawable.ic_glass_2);
		b_icons[2] = BitmapFactory.decodeResource(res,
				R.drawable.ic_glass_3);
		b_icons[3] = BitmapFactory.decodeResource(res,
				R.drawable.ic_glass_4);
		b_icons[4] = BitmapFactory.decodeResource(res,
				R.drawable.ic_glass_5);
		b_icons[5] = BitmapFactory.decodeResource(res,
				R.drawable.ic_glass_6);
		b_icons[6] = BitmapFactory.decodeResource(res,
				R.drawable.ic_glass_7);
		b_icons[7] = BitmapFactory.decodeResource(res,
				R.drawable.ic_glass_8);
		b_icons[8] = BitmapFactory.decodeResource(res,
				R.drawable.ic_glass_9);
		b_icons[9] = BitmapFactory.decodeResource(res,
				R.drawable.ic_glass_10);
		b_icons[10] = BitmapFactory.decodeResource(res,
				R.drawable.ic_glass_11);
		b_icons[11] = BitmapFactory.decodeResource(res,
				R.drawable.ic_glass_12);
		b_icons[12] = BitmapFactory.decodeResource(res,
				R.drawable.ic_glass_13);
		b_icons[13] = BitmapFactory.decodeResource(res,
				R.drawable.ic_glass_14);
		b_icons[14] = BitmapFactory.decodeResource(res,
				R.drawable.ic_glass_15);
		b_icons[15] = BitmapFactory.decodeResource(res,
				R.drawable.ic_glass_16);
		b_icons[16] = BitmapFactory.decodeResource(res,
				R.drawable.ic_glass_17);
		b_icons[17] = BitmapFactory.decodeResource(res,
				R.drawable.ic_glass_18);
		b_icons[18] = BitmapFactory.decodeResource(res,
				R.drawable.ic_glass_19);
		b_icons[19] = BitmapFactory.decodeResource(res,
				R.drawable.ic_glass_20);
		b_icons[20] = BitmapFactory.decodeResource(res,
				R.drawable.ic_glass_21);
		b_icons[21] = BitmapFactory.decodeResource(res,
				R.drawable.ic_glass_22);
		b_icons[22] = BitmapFactory.decodeResource(res,
				R.drawable.ic_glass_23);
		b_icons[23] = BitmapFactory.decodeResource(res,
				R.drawable.ic_glass_24);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		SharedPreferences prefs = getSharedPreferences();

		// A key never saved reads as "0", which checks the first row when the first entry value is
		// "0".
		String prefValue = prefs.getString(getKey(), "0");

		// Returns -1 when the text matches no entry value, and then no row is checked.
		int index = this.findIndexOfValue(prefValue);

		ListAdapter adapter = new BaseListAdapter(getContext(), this, index);

		builder.setAdapter(adapter, this);
		super.onPrepareDialogBuilder(builder);
	}

	/**
	 * index is the tapped row position. A change listener returning false blocks the write, but
	 * the dialog is closed regardless.
	 */
	public void setResult(int index) {
		// The listener gets the same text that is saved, e.g. "23" for the last row.
		if (this.callChangeListener(String.valueOf(index))) {
			SharedPreferences.Editor editor = this.getSharedPreferences()
					.edit();
			editor.putString(this.getKey(), String.valueOf(index));
			// commit writes synchronously, so the value is saved before the dialog closes.
			editor.commit();
		}
		this.getDialog().dismiss();
	}

	/**
	 * index is the position checked when the dialog opened. It never changes, because every tap
	 * closes the dialog.
	 */
	public class BaseListAdapter extends BaseAdapter {
		Context mContext;
		GlassListPreferences clp;
		int index;

		public BaseListAdapter(Context context, GlassListPreferences clp,
				int index) {
			this.mContext = context;
			this.clp = clp;
			this.index = index;
		}

		@Override
		public int getCount() {
			return clp.entries.length;
		}

		@Override
		public Object getItem(int position) {
			return clp.entries[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Needs mContext to be an Activity, or the cast throws.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			// convertView is ignored, so each call builds and decodes nothing new but inflates a
			// fresh row.
			View row = inflater.inflate(R.layout.my_list_item, parent, false);
			// Storing the position as the view id lets the click handler recover it from v.
			row.setId(position);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GlassListPreferences.this.setResult(v.getId());
				}
			});

			TextView tv = (TextView) row.findViewById(R.id.tvNamesValue);

			tv.setText(clp.entries[position]);

			ImageView iv = (ImageView) row.findViewById(R.id.ivIcon);
			// Reuses the bitmap decoded in the constructor, so scrolling the list decodes no
			// icons.
			iv.setImageBitmap(clp.b_icons[position]);

			RadioButton rb = (RadioButton) row.findViewById(R.id.rbCheck);
			if (index == position) {
				rb.setChecked(true);
			} else {
				rb.setChecked(false);
			}

			return row;
		}

	}

}
