/*
 * Presents the button choices as a dialog of rows, each with a name, an icon and a radio button.
 * Icons are decoded once in the constructor and kept alongside the names. When the dialog opens,
 * the saved value is mapped to a row position, and the adapter checks that row. A row tap goes to
 * setResult, which checks with the change listener, commits the position as a string and dismisses
 * the dialog. The saved text is a position, so the check mark only appears if the entry values are
 * "0", "1", "2" in row order.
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

public class ButtonListPreferences extends ListPreference {

	public final String[] entries;
	public final Bitmap[] b_icons;		// 图标

	public ButtonListPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);

		Resources res = context.getResources();

		entries = res.getStringArray(R.array.pref_det_button_names_array);

		// Icons are stored at fixed indexes 0 to 3, so the names array must hold at least four
		// entries, with each icon at the same position as its name.
		b_icons = new Bitmap[entries.length];
		b_icons[0] = BitmapFactory.decodeResource(res,
				R.drawable.ic_btn_1);
		b_icons[1] = BitmapFactory.decodeResource(res,
				R.drawable.ic_btn_2);
		
		b_icons[2] = BitmapFactory.decodeResource(res,
				R.drawable.ic_empty);	// 无
		b_icons[3] = BitmapFactory.decodeResource(res,
				R.drawable.ic_p_more);	// 更多
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		SharedPreferences prefs = getSharedPreferences();

		String prefValue = prefs.getString(getKey(), "0");

		// If the saved text isn't among the entry values, this returns -1 and no row is checked.
		int index = this.findIndexOfValue(prefValue);

		ListAdapter adapter = new BaseListAdapter(getContext(), this, index);

		builder.setAdapter(adapter, this);
		super.onPrepareDialogBuilder(builder);
	}

	/**
	 * index is the position of the tapped row. When the change listener declines, the old value
	 * stays, yet the dialog still closes.
	 */
	public void setResult(int index) {
		if (this.callChangeListener(String.valueOf(index))) {
			SharedPreferences.Editor editor = this.getSharedPreferences()
					.edit();
			editor.putString(this.getKey(), String.valueOf(index));
			// commit finishes writing before dismiss runs.
			editor.commit();
		}
		this.getDialog().dismiss();
	}

	public class BaseListAdapter extends BaseAdapter {
		Context mContext;
		ButtonListPreferences clp;
		int index;

		public BaseListAdapter(Context context, ButtonListPreferences clp,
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
			// mContext must be an Activity, or the cast throws ClassCastException.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			View row = inflater.inflate(R.layout.my_list_item, parent, false);
			row.setId(position);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ButtonListPreferences.this.setResult(v.getId());
				}
			});

			TextView tv = (TextView) row.findViewById(R.id.tvNamesValue);

			tv.setText(clp.entries[position]);

			ImageView iv = (ImageView) row.findViewById(R.id.ivIcon);
			iv.setImageBitmap(clp.b_icons[position]);

			RadioButton rb = (RadioButton) row.findViewById(R.id.rbCheck);
			// Only the row whose position equals the index saved at construction is checked. For
			// example, a saved "1" checks the second row.
			if (index == position) {
				rb.setChecked(true);
			} else {
				rb.setChecked(false);
			}

			return row;
		}

	}

}
