/*
 * Backs a title pop-up menu list. Each row shows an OpenType's title, a separator image on one row
 * near the middle, and an icon when the item has note content. The items come either from a given
 * OpenType list or are built from plain titles.
 */
package com.solvatro.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvatro.model.OpenType;
import com.solvatro.note.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开笔记本 Adapter
 */
public class TitlePopOpenListAdapter extends BaseAdapter {
    private Context context;
    private List<OpenType> list;

    public TitlePopOpenListAdapter(Context context, List<OpenType> list) {
        this.context = context;
        this.list = list;
    }

    /** 只有标题的菜单（如"添加"菜单） */
    public TitlePopOpenListAdapter(Context context, String[] titles) {
        // Wraps each title, in array order, in a new OpenType with only the title set.
        this.context = context;
        this.list = new ArrayList<OpenType>();
        for (String title : titles) {
            OpenType openType = new OpenType();
            openType.setTitle(title);
            list.add(openType);
        }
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Row views are inflated once and reused, with their lookups cached in the tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.draw_titlepop_style_item, null);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_titlepop_item);
            holder.iv_titlepop_item = (ImageView) convertView.findViewById(R.id.iv_titlepop_item);
            //添加类型有笔记数据，显示笔记图标
            holder.iv_haveContent=(ImageView)convertView.findViewById(R.id.iv_haveContent);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        OpenType openType = list.get(position);
        holder.tvTitle.setText(openType.getTitle());

        //列表中间一项显示分割线
        if (position + 1 == this.getCount() / 2) {
            holder.iv_titlepop_item.setVisibility(View.VISIBLE);//是否添加分割线
        } else {
            holder.iv_titlepop_item.setVisibility(View.INVISIBLE);
        }

        //是否有笔记内容
        if (openType.isHaveContent()) {
            holder.iv_haveContent.setVisibility(View.VISIBLE);
        } else {
            // GONE, unlike INVISIBLE above, also removes the icon's space from the layout.
            holder.iv_haveContent.setVisibility(View.GONE);
        }

        return convertView;
    }

    public static class ViewHolder {
        TextView tvTitle;//修改样式分类标题
        ImageView iv_titlepop_item;//分类分割线
        ImageView iv_haveContent;//分类是否有笔记
    }

}
