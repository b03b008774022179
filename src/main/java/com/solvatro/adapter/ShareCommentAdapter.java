/*
 * Shows a shared note's comments, one row per Comment. Each row has a colored author line (with
 * the replied-to name for replies), the date, a delete link, and the comment body rendered in a
 * BaseNote. LoadNote parses the body text into parts: text parts are inserted as characters, and
 * "imgsvg" parts become bitmaps that SvgParse sizes to the line height. A delete is confirmed
 * through a TextViewDialog, and the Comment is then handed to the host's Handler, which does the
 * removal. loginUser decides which rows get a delete link.
 */
package com.solvatro.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvatro.dialog.TextViewDialog;
import com.solvatro.entity.Comment;
import com.solvatro.entity.LoadNoteEntity;
import com.solvatro.entity.User;
import com.solvatro.note.R;
import com.solvatro.service.SvgParse;
import com.solvatro.util.LoadNote;
import com.solvatro.util.StaticUtil;
import com.solvatro.view.BaseNote;

import java.io.ByteArrayInputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * 分享评论页-listview-adapter
 */

public class ShareCommentAdapter extends BaseAdapter {
    private Context context;
    //主界面传递过去的list
    public List<Comment> comments;
    //主界面传递过去的handle
    private Handler handler;
    //登录的用户
    private User loginUser;

    public ShareCommentAdapter(List<Comment> comments, Context context, Handler handler, User loginUser) {
        super();
        this.comments = comments;
        this.context = context;
        this.handler = handler;
        this.loginUser = loginUser;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A fresh row is inflated on every call and convertView is never reused, so each row starts
     * from the layout's defaults and the holder set as its tag is not read back.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Comment comment = comments.get(position);
        convertView = View.inflate(context, R.layout.sharecomment_item,
                null);
        ViewHolder holder = new ViewHolder();
        holder.tvCommentPeople = (TextView) convertView
                .findViewById(R.id.tv_commentPeople);
        holder.tv_commentdate = (TextView) convertView
                .findViewById(R.id.tv_commentdate);
        holder.tv_commentDelete = (TextView) convertView
                .findViewById(R.id.tv_commentDelete);

        /***********************************************************
         * 删除留言handler
         ***********************************************************/
        Handler deleteHandler = new Handler() {
            // what 1 means the user confirmed. The outgoing message leaves what at 0 and carries
            // the Comment in obj; dispatchMessage runs the host's handleMessage at once on this
            // thread, before the refresh.
            @Override
            public void handleMessage(android.os.Message msg) {
                int what = msg.what;
                final Message msg1 = new Message();
                //点击确定获取传递过来的数据
                if (what == 1) {
                    msg1.obj = comment;
                    //删除操作交给主界面处理啦
                    handler.dispatchMessage(msg1);
                    //刷新界面
                    ShareCommentAdapter.this.notifyDataSetChanged();
                }
            }
        };

        /***********************************************************
         * 删除留言事件
         ***********************************************************/
        holder.tv_commentDelete.setText(Html
                .fromHtml("<font color=\"#2CB6DD\">删除</font>"));
        holder.tv_commentDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TextViewDialog deleteDialog = new TextViewDialog(context, context.getResources().getString(R.string.tips), context.getResources().getString(R.string.noteinfo_delete), false,
                        deleteHandler);
                deleteDialog.showDialog();
            }
        });

        //如果当前用户是评论人或者当前用户是笔记所有人，显示删除按钮
        if (!comment.getUserID().equals(loginUser.getUserID()) && !comment.getNoteOwnerID().equals(loginUser.getUserID())) {
            holder.tv_commentDelete.setVisibility(View.GONE);
        }

        holder.mn_comment = (BaseNote) convertView
                .findViewById(R.id.mn_comment);
        convertView.setTag(holder);
        holder.mn_comment.setDefaultTextSize(45);
        StringBuilder sb = new StringBuilder();
        //评论
        sb.append("<font color=\"#5eb3d2\">" + comment.getUserName() + ":</font>");
        //回复
        if (comment.getCommentType() == 1) {
            sb.append("回复<font color=\"#5eb3d2\">" + comment.getPid() + ":</font>");
        }
        holder.tvCommentPeople.setText(Html
                .fromHtml(sb.toString()));
        // Turns a date-time with a "T" separator into one with a space.
        holder.tv_commentdate
                .setText(comment.getCreateDate().replace("T", " "));
        // Clears the body so the parsed parts below are appended in order onto an empty view.
        holder.mn_comment.setText("");

        //取出笔记内容实体
        List<LoadNoteEntity> list_load = LoadNote.loadnote(new ByteArrayInputStream(comment.getCommentInfo().getBytes()));
        //笔记内容实体list
        int size = list_load.size();
        for (int i = 0; i < size; i++) {
            LoadNoteEntity note = new LoadNoteEntity();
            //一条笔记内容实体
            note = list_load.get(i);
            //笔记类型
            String type = note.getType();
            //svg图片类型
            if (type.equals("imgsvg")) {
                int linewidth = holder.mn_comment.getLineHeight();
                int viewwidth;
                // The width starts at 0.618 of the line height, and the bitmap height is always
                // the line height. With a line height of 60, 60 × 0.618 = 37.08 gives 37. Flag "0"
                // halves that to 18, and a flag matching none of the branches keeps 37. The two
                // StaticUtil flags instead scale the part's stored width-to-height ratio by the
                // line height.
                viewwidth = (int) (linewidth * 0.618);

                //根据flag计算图片宽度，高度为行高
                if (note.getFlag().equals("0")) {
                    viewwidth = (int) (viewwidth * 0.5);
                } else if (note.getFlag().equals(StaticUtil.SVGSAVEFLAG_TRILINE)) {
                    viewwidth = Float.valueOf(note.getWidth() * linewidth / note.getHeight()).intValue();
                } else if (note.getFlag().equals(StaticUtil.SVGSAVEFLAG_DYNAMIC)) {
                    viewwidth = (int) (linewidth * (note.getWidth() / note.getHeight()));
                }

                List<Bitmap> bitmapList = new LinkedList<Bitmap>();
                List<StringBuilder> svgList = new LinkedList<StringBuilder>();
                Bitmap bitmap = SvgParse.getBitmapFromSvgString(context, note.getImgsvg().toString(), viewwidth, linewidth);
                bitmapList.add(bitmap);
                svgList.add(note.getImgsvg());
                // Each image goes in as a one-element list pairing the bitmap with its SVG source,
                // so the BaseNote keeps both.
                holder.mn_comment.insertBitmap(bitmapList, svgList);
            } else {
                CharSequence str = note.getStr();
                holder.mn_comment.insertCharIntoEditText(str);
            }

        }
        return convertView;
    }

    /**
     * Filled on each getView call and set as the row tag.
     */
    static class ViewHolder {
        TextView tvCommentPeople;//留言xxx说
        TextView tv_commentdate;//留言日期
        TextView tv_commentDelete;//删除留言
        BaseNote mn_comment;//留言内容
    }
}
