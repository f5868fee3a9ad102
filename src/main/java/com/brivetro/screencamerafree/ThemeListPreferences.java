/*
 * Lets the user pick one entry from a dialog whose rows show a name, an icon and a radio button,
 * and saves the picked row's position as text under the preference key. The constructor loads the
 * names and icons once. onPrepareDialogBuilder turns the saved value into a row index for
 * BaseListAdapter. A row click hands its position to setResult, which commits it and closes the
 * dialog.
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

public class ThemeListPreferences extends ListPreference {
	public final String[] entries;
	public final Bitmap[] b_icons;
	
    
    public ThemeListPreferences(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        this.entries = res.getStringArray(R.array.pref_theme_names_array);
        // The names array needs at least three items, since slots 0 to 2 are filled below.
        this.b_icons = new Bitmap[entries.length];
        this.b_icons[0] = BitmapFactory.decodeResource(res, R.drawable.ic_theme_1);
        this.b_icons[1] = BitmapFactory.decodeResource(res, R.drawable.ic_theme_2);
        this.b_icons[2] = BitmapFactory.decodeResource(res, R.drawable.ic_p_more);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // With nothing saved the lookup uses "0". findIndexOfValue gives -1 for a value not among
        // the entry values, and then no row is checked. Because setResult saves row 2 as "2", the
        // check mark lines up only when the entry values are "0", "1", "2" in row order.
        int index = this.findIndexOfValue(this.getSharedPreferences().getString(this.getKey(), "0"));
        ListAdapter adapter = new BaseListAdapter(this.getContext(), this, index);
        builder.setAdapter(adapter, this);
        super.onPrepareDialogBuilder(builder);
    }

    public void setResult(int result) {
        // A vetoing listener blocks the write, but the dialog is dismissed either way.
        if (this.callChangeListener(String.valueOf(result))) {
            SharedPreferences.Editor editor = this.getSharedPreferences().edit();
            editor.putString(this.getKey(), String.valueOf(result));
            editor.commit();
        }
        this.getDialog().dismiss();
    }

    /**
     * index is the row shown as checked, fixed when the dialog is built.
     */
    public class BaseListAdapter extends BaseAdapter {
    	ThemeListPreferences clp;
        Context mContext;
        int index;

        public BaseListAdapter(Context c, ThemeListPreferences clp, int index) {
            mContext = c;
            this.clp = clp;
            this.index = index;
        }

        public int getCount() {
            return this.clp.entries.length;
        }

        public Object getItem(int position) {
            return this.clp.entries[position];
        }

        public long getItemId(int position) {
            return position;
        }

        // inflate a new row for each entry; clicking it stores the row's position
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, and the cast needs the preference's context to be an
            // Activity.
            View row = ((Activity) mContext).getLayoutInflater().inflate(R.layout.my_list_item, parent, false);
            // The id carries the position to the click handler below.
            row.setId(position);        	
        	row.setOnClickListener(new View.OnClickListener()
    		{
    			@Override
    			public void onClick(View s)
    			{
    				setResult(s.getId());
    			}
    		});
        	
        	TextView tv_value = (TextView) row.findViewById(R.id.tvNamesValue);
        	tv_value.setText(this.clp.entries[position]);
        	
        	ImageView iv_image = (ImageView) row.findViewById(R.id.ivIcon);
        	iv_image.setImageBitmap(this.clp.b_icons[position]);
        	 
        	RadioButton rb_checkbox = (RadioButton) row.findViewById(R.id.rbCheck);
        	if (this.index == position)   rb_checkbox.setChecked(true);
        	else  rb_checkbox.setChecked(false);
        	
            return row;
        }
    }
}
