/*
 * Gives a ListPreference a custom dialog for choosing glass opacity, with five rows of name, icon
 * and radio button. Names come from a string array and icons are decoded once in the constructor.
 * Each time the dialog opens, the saved value picks the checked row. A row tap stores the row
 * position through setResult and dismisses the dialog.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

public class OpacityListPreferences extends ListPreference{
    public final Bitmap[] b_icons;
    public final String[] entries;

	public OpacityListPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = context.getResources();
		entries = res.getStringArray(R.array.pref_obj_glass_opacity_names_array);
		b_icons =  new Bitmap[entries.length];
		
				// The five decodes fill fixed slots, so the opacity names array needs at least
				// five entries. Any longer array leaves null icons in the rows past the fifth.
				b_icons[0] = BitmapFactory.decodeResource(res, R.drawable.ic_opacity_1);
				b_icons[1] = BitmapFactory.decodeResource(res, R.drawable.ic_opacity_2);
				b_icons[2] = BitmapFactory.decodeResource(res, R.drawable.ic_opacity_3);
				b_icons[3] = BitmapFactory.decodeResource(res, R.drawable.ic_opacity_4);
				b_icons[4] = BitmapFactory.decodeResource(res, R.drawable.ic_opacity_5);
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		
		Context context = getContext();
		
		// The default "0" and the saved text are looked up among the entry values. A value not
		// found gives -1, which checks no row.
		int index = findIndexOfValue(getSharedPreferences().getString(getKey(), "0"));
		
		// The adapter keeps this index for the dialog's whole life, so the radio marks reflect the
		// value read here, not later changes.
		ListAdapter adapter = new BaseListAdapter(context, this, index);
		
		builder.setAdapter(adapter, this);
		super.onPrepareDialogBuilder(builder);		
	}
	
	public void setResult(int index){
		// The listener sees the new position as a string, such as "4" for the last row. A refusal
		// skips the commit, but the dialog is dismissed either way.
		if (callChangeListener(String.valueOf(index))) {
            SharedPreferences sp = getSharedPreferences();
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(getKey(), String.valueOf(index));
            editor.commit();
        }
		getDialog().dismiss();			
	}

	public class BaseListAdapter extends BaseAdapter {
		Context mContext;
		OpacityListPreferences clp;
		int index;
		public BaseListAdapter(Context context, OpacityListPreferences clp, int index) {
			mContext = context;
			this.clp = clp;
			this.index = index;
		}

		public int getCount() {
			return clp.entries.length;
		}

		public Object getItem(int position) {
			return clp.entries[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are rebuilt on each call without reusing convertView. The context must be an
			// Activity for this cast to succeed.
			View row = ((Activity) mContext).getLayoutInflater().inflate(R.layout.my_list_item, parent, false);

			// The row id carries the item position for the click handler
			row.setId(position);
			row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clp.setResult(v.getId());		
					}
				});
			
			TextView tv = (TextView) row.findViewById(R.id.tvNamesValue);
			tv.setText(clp.entries[position]);
			
			ImageView iv = (ImageView) row.findViewById(R.id.ivIcon);
			iv.setImageBitmap(clp.b_icons[position]);
			
			RadioButton rb = (RadioButton) row.findViewById(R.id.rbCheck);
			// Exactly one row, the one matching the saved index, shows as checked. The others are
			// reset explicitly.
			if (index == position) rb.setChecked(true);
			else rb.setChecked(false);
			
			return row;
		}

	}
}
