/*
 * Shows a list preference as a dialog whose rows each pair a name from a string resource with a
 * preloaded icon and a radio button. The constructor decodes every icon once.
 * onPrepareDialogBuilder finds the position of the stored value and hands it to the inner adapter,
 * which checks that row. Tapping a row passes its position to setResult, which asks the change
 * listener, saves the position as a string and closes the dialog. Because a position is saved, the
 * check mark lines up only when the entry values run "0", "1", "2" in row order.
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

public class BackgroundListPreferences extends ListPreference {

	public final String[] entries;
	public final Bitmap[] b_icons;		// 图标

	public BackgroundListPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);

		Resources res = context.getResources();

		entries = res.getStringArray(R.array.pref_cam_background_names_array);

		// getView reads names and icons at the same position, so the names array needs at least
		// five entries for the fixed writes below, and icon order must follow name order.
		b_icons = new Bitmap[entries.length];
		b_icons[0] = BitmapFactory.decodeResource(res,
				R.drawable.ic_back_1);
		b_icons[1] = BitmapFactory.decodeResource(res,
				R.drawable.ic_back_2);
		b_icons[2] = BitmapFactory.decodeResource(res,
				R.drawable.ic_back_7);
		b_icons[3] = BitmapFactory.decodeResource(res,
				R.drawable.ic_back_12);

		b_icons[4] = BitmapFactory.decodeResource(res,
				R.drawable.ic_p_more);	// 更多
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		SharedPreferences prefs = getSharedPreferences();

		String prefValue = prefs.getString(getKey(), "0");

		// Gives -1 when the stored text matches no entry value (a key never saved reads as "0"),
		// and then no radio button is checked.
		int index = this.findIndexOfValue(prefValue);

		ListAdapter adapter = new BaseListAdapter(getContext(), this, index);

		builder.setAdapter(adapter, this);
		super.onPrepareDialogBuilder(builder);
	}

	/**
	 * index is the clicked row position. If the change listener refuses it, nothing is saved,
	 * but the dialog still closes.
	 */
	public void setResult(int index) {
		// The listener sees the same position text that gets saved, e.g. "3" for the fourth row.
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
		BackgroundListPreferences clp;
		int index;

		public BaseListAdapter(Context context, BackgroundListPreferences clp,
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
			// The context must be an Activity, or this cast throws.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			View row = inflater.inflate(R.layout.my_list_item, parent, false);
			// The row id carries the position, so the click handler can read it back from v.
			row.setId(position);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BackgroundListPreferences.this.setResult(v.getId());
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
