/*
 * Offers the base choices as a dialog of icon rows, each with a name, an icon and a radio button.
 * The constructor loads the names and decodes one icon per row. Opening the dialog looks up the
 * saved value, turns it into a row position and gives that position to the adapter so the matching
 * row is checked. A tap calls setResult with the row position, which goes to the change listener,
 * is committed as a string and closes the dialog. Entry values must be "0", "1" and so on in row
 * order, or the saved position won't show as checked.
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

public class BaseListPreferences extends ListPreference {

	public final String[] entries;
	public final Bitmap[] b_icons;		// 图标

	public BaseListPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);

		Resources res = context.getResources();

		entries = res.getStringArray(R.array.pref_obj_base_names_array);
		
		// The four icon slots below are filled by fixed index, so the names array must have at
		// least four entries, one per icon, in the same order.
		b_icons = new Bitmap[entries.length];
		b_icons[0] = BitmapFactory.decodeResource(res,
				R.drawable.ic_base_1);
		b_icons[1] = BitmapFactory.decodeResource(res,
				R.drawable.ic_base_2);
		
		b_icons[2] = BitmapFactory.decodeResource(res,
				R.drawable.ic_empty);	// 无
		b_icons[3] = BitmapFactory.decodeResource(res,
				R.drawable.ic_p_more);	// 更多
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		SharedPreferences prefs = getSharedPreferences();

		// A key never written reads as "0", which checks the first row when the first entry value
		// is "0".
		String prefValue = prefs.getString(getKey(), "0");

		int index = this.findIndexOfValue(prefValue);

		ListAdapter adapter = new BaseListAdapter(getContext(), this, index);

		builder.setAdapter(adapter, this);
		super.onPrepareDialogBuilder(builder);
	}

	/**
	 * index holds the tapped row position. A refusing change listener skips the write, and the
	 * dialog is dismissed anyway.
	 */
	public void setResult(int index) {
		if (this.callChangeListener(String.valueOf(index))) {
			SharedPreferences.Editor editor = this.getSharedPreferences()
					.edit();
			editor.putString(this.getKey(), String.valueOf(index));
			// commit writes synchronously, so the value is stored before the dialog is dismissed.
			editor.commit();
		}
		this.getDialog().dismiss();
	}

	/**
	 * index is fixed when the dialog is built. It doesn't follow taps, since every tap closes the
	 * dialog.
	 */
	public class BaseListAdapter extends BaseAdapter {
		Context mContext;
		BaseListPreferences clp;
		int index;

		public BaseListAdapter(Context context, BaseListPreferences clp,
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
			// convertView is not reused, so each call inflates a fresh row.
			View row = inflater.inflate(R.layout.my_list_item, parent, false);
			row.setId(position);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BaseListPreferences.this.setResult(v.getId());
				}
			});

			TextView tv = (TextView) row.findViewById(R.id.tvNamesValue);

			tv.setText(clp.entries[position]);

			ImageView iv = (ImageView) row.findViewById(R.id.ivIcon);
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
