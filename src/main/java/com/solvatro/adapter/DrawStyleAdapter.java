/*
 * Shows a list of drawing styles, each a map holding a "name" shown as text and an "img" drawable
 * id set as a background. The width passed in sizes every image through one LayoutParams built in
 * the constructor, and rows are recycled through the Item tag.
 */
package com.solvatro.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvatro.note.R;

import java.util.HashMap;
import java.util.List;

public class DrawStyleAdapter extends BaseAdapter {
    private Context context;
    private List<HashMap<String, Object>> list;
    private int width;
    private RelativeLayout.LayoutParams lp;
    private LayoutInflater inflater;
    public DrawStyleAdapter(Context context,
            List<HashMap<String, Object>> list, int width) {
        this.context = context;
        this.list = list;
        this.width = width;
        // With width 400, each image is 190 pixels wide and 200 tall; this single LayoutParams
        // object is set on every row.
        lp = new RelativeLayout.LayoutParams(width/2-10, width/2);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Item item;
        if (view == null) {
            item = new Item();
            view = inflater.inflate(R.layout.draw_style_pop_item, null);
            item.draw_style_pop_item_img = (TextView) view.findViewById(R.id.draw_style_pop_item_img);
            item.draw_style_pop_item_name = (TextView) view.findViewById(R.id.draw_style_pop_item_name);
            view.setTag(item);
        }else{
            item = (Item) view.getTag();
        }
        // Appending "" turns a missing name into the text "null" rather than failing.
        String name = list.get(position).get("name") + "";
        // img must be an Integer; a missing key throws on unboxing, and another type throws on the
        // cast.
        int img = (Integer) list.get(position).get("img");
        item.draw_style_pop_item_name.setText(name);
        item.draw_style_pop_item_img.setLayoutParams(lp);
        item.draw_style_pop_item_img.setBackgroundResource(img);
        return view;
    }

    public class Item{
        TextView draw_style_pop_item_img;
        TextView draw_style_pop_item_name;
    }

}
