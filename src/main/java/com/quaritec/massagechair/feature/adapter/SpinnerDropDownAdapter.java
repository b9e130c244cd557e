/*
 * Supplies a list of strings to a spinner-style widget, one text row per string, and reuses row
 * views through a holder stored in each view's tag. The list reference held here is what getCount,
 * getItem and getView read. onNotifyDatasetChanged swaps that reference and then asks attached
 * views to redraw.
 */
package com.quaritec.massagechair.feature.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quaritec.massagechair.R;

import java.util.ArrayList;

public class SpinnerDropDownAdapter extends BaseAdapter {

    private ArrayList<String> al_pojo;
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    /**
     * The list is kept by reference, not copied, so later edits to it show on the next redraw.
     */
    public SpinnerDropDownAdapter(Context context, ArrayList<String>arrayList) {
        al_pojo = arrayList;
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return al_pojo.size();
    }

    @Override
    public Object getItem(int position) {
        return al_pojo.get(position);
    }

    /**
     * Replaces the backing list and triggers a redraw; passing the same list back after editing it
     * also refreshes the rows.
     */
    public void onNotifyDatasetChanged(ArrayList<String> al_pojo) {
        this.al_pojo = al_pojo;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated with no parent, so no parent applies layout parameters from the row
            // layout's root here.
            view = mLayoutInflater.inflate(R.layout.spinner_gender, null);
            holder.tv_message = view.findViewById(R.id.tv_signup_spinner_item);
            view.setTag(holder);
        } else {
            // A recycled row already carries the holder from its first inflation, so the id lookup
            // is not repeated.
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        holder.tv_message.setText(al_pojo.get(position));
        return view;
    }



    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to an item only while the list order
        // is unchanged.
        return position;
    }

    private class ViewHolder {
        TextView tv_message;
    }
}
