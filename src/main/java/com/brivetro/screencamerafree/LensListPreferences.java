/*
 * Shows the lens choices, here two rows, as a dialog where each row has a name, an icon and a
 * radio button. The constructor decodes the icons into an array that matches the names by
 * position. Opening the dialog maps the saved value to a row position, and the adapter checks that
 * row. Tapping a row calls setResult with its position, which asks the change listener, commits
 * the position as a string and closes the dialog. The check mark lines up only when the entry
 * values are "0", "1" in row order.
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

public class LensListPreferences extends ListPreference {

	public final String[] entries;
	public final Bitmap[] b_icons;		// 图标

	public LensListPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);

		Resources res = context.getResources();

		entries = res.getStringArray(R.array.pref_obj_lens_names_array);

		// Slots 0 and 1 are filled by fixed index, so the names array needs at least two entries,
		// with each icon at the same position as its name.
		b_icons = new Bitmap[entries.length];
		b_icons[0] = BitmapFactory.decodeResource(res,
				R.drawable.ic_lens_1);

		b_icons[1] = BitmapFactory.decodeResource(res,
				R.drawable.ic_p_more);	// 更多
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		SharedPreferences prefs = getSharedPreferences();

		String prefValue = prefs.getString(getKey(), "0");

		// Gives -1 when the saved text matches no entry value, and then no row is checked.
		int index = this.findIndexOfValue(prefValue);

		ListAdapter adapter = new BaseListAdapter(getContext(), this, index);

		builder.setAdapter(adapter, this);
		super.onPrepareDialogBuilder(builder);
	}

	/**
	 * index is the tapped row position. A declining change listener leaves the stored value
	 * alone, but the dialog still closes.
	 */
	public void setResult(int index) {
		// The listener gets the position as text, e.g. "1" for the second row, which is also what
		// gets saved.
		if (this.callChangeListener(String.valueOf(index))) {
			SharedPreferences.Editor editor = this.getSharedPreferences()
					.edit();
			editor.putString(this.getKey(), String.valueOf(index));
			editor.commit();
		}
		this.getDialog().dismiss();
	}

	public class BaseListAdapter extends BaseAdapter {
		Context mContext;
		LensListPreferences clp;
		int index;

		public BaseListAdapter(Context context, LensListPreferences clp,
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
			// mContext must be an Activity, or this cast throws ClassCastException.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			View row = inflater.inflate(R.layout.my_list_item, parent, false);
			// The id carries the position, so the click handler can read it back from v.
			row.setId(position);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LensListPreferences.this.setResult(v.getId());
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
