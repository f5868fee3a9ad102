/*
 * Shows the LED choices in a dialog of rows, each with a name, an icon and a radio button. Icons
 * are decoded once in the constructor and indexed by the same positions as the names. Opening the
 * dialog turns the saved value into a row position, and the adapter checks that row. A tap passes
 * the row position to setResult, which consults the change listener, commits the position as a
 * string and closes the dialog. Entry values must be "0", "1" and so on in row order, or the saved
 * position won't show as checked.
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

public class LEDListPreferences extends ListPreference {

	public final String[] entries;
	public final Bitmap[] b_icons;		// 图标

	public LEDListPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);

		Resources res = context.getResources();

		entries = res.getStringArray(R.array.pref_det_led_names_array);

		// The four icon slots are filled by fixed index, so the names array needs at least four
		// entries, with each icon at the same position as its name.
		b_icons = new Bitmap[entries.length];
		b_icons[0] = BitmapFactory.decodeResource(res,
				R.drawable.ic_led_1);
		b_icons[1] = BitmapFactory.decodeResource(res,
				R.drawable.ic_led_2);
		
		b_icons[2] = BitmapFactory.decodeResource(res,
				R.drawable.ic_empty);	// 无
		b_icons[3] = BitmapFactory.decodeResource(res,
				R.drawable.ic_p_more);	// 更多
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		SharedPreferences prefs = getSharedPreferences();

		// A missing key reads as "0", so the first row is checked when its entry value is "0".
		String prefValue = prefs.getString(getKey(), "0");

		int index = this.findIndexOfValue(prefValue);

		ListAdapter adapter = new BaseListAdapter(getContext(), this, index);

		builder.setAdapter(adapter, this);
		super.onPrepareDialogBuilder(builder);
	}

	/**
	 * index is the tapped row position. If the change listener rejects it, no write happens,
	 * though the dialog is still dismissed.
	 */
	public void setResult(int index) {
		if (this.callChangeListener(String.valueOf(index))) {
			SharedPreferences.Editor editor = this.getSharedPreferences()
					.edit();
			editor.putString(this.getKey(), String.valueOf(index));
			// commit finishes the write before the dismiss below.
			editor.commit();
		}
		this.getDialog().dismiss();
	}

	public class BaseListAdapter extends BaseAdapter {
		Context mContext;
		LEDListPreferences clp;
		int index;

		public BaseListAdapter(Context context, LEDListPreferences clp,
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
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			// convertView isn't reused, so every call inflates a new row.
			View row = inflater.inflate(R.layout.my_list_item, parent, false);
			row.setId(position);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LEDListPreferences.this.setResult(v.getId());
				}
			});

			TextView tv = (TextView) row.findViewById(R.id.tvNamesValue);

			tv.setText(clp.entries[position]);

			ImageView iv = (ImageView) row.findViewById(R.id.ivIcon);
			iv.setImageBitmap(clp.b_icons[position]);

			// For example, a saved "2" checks only the third row and clears the rest.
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
