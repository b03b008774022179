/*
 * Backs a list of note attachments, binding each AttachmentModel to a row. Each row shows an icon
 * chosen by the type code "0" to "3" and a name shortened to fit. Tapping a row plays a recording
 * (type "0") in place, using one shared MediaPlayer, a one-second Timer and a Handler that redraws
 * the seek bar and time text. Other types go to an outside viewer through a VIEW intent. Delete
 * and rename go through dialogs that call back into per-row Handlers, which change the list or
 * model, refresh the adapter and report the change to the owner's changeHandler, while the isplay
 * flag blocks these actions during playback.
 */
package com.solvatro.adapter;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvatro.dialog.AttachmentRenameDialog;
import com.solvatro.dialog.TextViewDialog;
import com.solvatro.model.AttachmentModel;
import com.solvatro.note.R;
import com.solvatro.util.DataUtil;
import com.solvatro.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AttachmentsAdapter extends BaseAdapter {
    public Context context;
    /**
     * When false, every row hides its delete and rename buttons; it starts as true, so an adapter
     * built with the no-argument constructor shows them.
     */
    private boolean isEdit = true;
    /**
     * Set while a recording plays; row taps, delete and rename check it and do nothing while it is
     * true. Video, photo and document taps set it and then clear it straight away.
     */
    public boolean isplay = false;
    public List<AttachmentModel> attachmentlist ;
    /**
     * One player shared by all rows and replaced on each new playback; Recordfinish, RecordPause
     * and playfinish act on whichever player was made last.
     */
    public MediaPlayer mPlayer;
    /**
     * Samples the player position once a second during playback; playfinish cancels it.
     */
    private Timer time;
    /**
     * Duration in milliseconds of the recording being played, used as the seek bar maximum and as
     * the total in the time text.
     */
    private int length;
    /**
     * Last sampled position in milliseconds, written on the timer thread and read by recordhandler
     * on the UI thread.
     */
    private int progressState;
    /**
     * Receives ATTACHMENT_RENAME and ATTACHMENT_DELETE messages so the owner can update its own
     * records; the delete path sends only when it is non-null.
     */
    private Handler changeHandler;

    public AttachmentsAdapter() {
        super();
    }

    public AttachmentsAdapter(final Context context, List<AttachmentModel> list,
                              boolean isEdit, Handler changehandler, Handler renameHandler ){
        // The caller's list object itself is kept, so rows removed here are removed from that same
        // list.
        this.context=context;
        this.attachmentlist=list;
        this.isEdit = isEdit;
        this.changeHandler = changehandler;
    }

    @Override
    public int getCount() {
        return attachmentlist.size();
    }

    @Override
    public Object getItem(int position) {
        return attachmentlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift once an attachment is removed.
        return position;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            view = View.inflate(context, R.layout.draw_attachment_item,
                    null);
            holder = new ViewHolder();
            holder.tv = (TextView) view
                    .findViewById(R.id.attachment_name);
            holder.image = (TextView) view
                    .findViewById(R.id.attachmentImage);
            holder.delete = (TextView) view.findViewById(R.id.attachment_delete);
            holder.attachment_rename = (TextView)view.findViewById(R.id.attachment_rename);
            holder.attachmentplay=(RelativeLayout)view.findViewById(R.id.attachmentplay);
            holder.layoutattachment=(LinearLayout)view.findViewById(R.id.layoutattachment);
            holder.layoutopperate=(LinearLayout)view.findViewById(R.id.layoutopperate);
            holder.Recordfinish=(TextView)view.findViewById(R.id.Recordfinish);
            holder.RecordPause=(TextView)view.findViewById(R.id.RecordPause);
            holder.RecordPlay_currentProgress=(TextView)view.findViewById(R.id.RecordPlay_currentProgress);
            holder.RecordPlay_bar=(SeekBar)view.findViewById(R.id.RecordPlay_bar);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The buttons are only ever hidden here and never shown again; since isEdit is fixed per
        // adapter, recycled rows stay consistent.
        if (!isEdit){
            //不是编辑窗口时，隐藏删除和重命名按钮
            holder.delete.setVisibility(View.GONE);
            holder.attachment_rename.setVisibility(View.GONE);
        }

        final AttachmentModel model = (AttachmentModel) getItem(position);
        String name = model.attachmentName;
        // Names over 12 characters keep the first 2 characters. With an extension they also keep
        // the 4 characters before the dot plus the extension, so "meeting_notes_final.txt" becomes
        // "me...inal.txt". With no dot, or a last dot within the first 4 characters, they keep the
        // last 5 characters, so "recording_0001" becomes "re..._0001".
        if (name.length() > 12){
            if (name.lastIndexOf(".") == -1 || name.lastIndexOf(".") < 4){
                name = name.substring(0, 2) + "..." + name.substring(name.length() - 5);
            } else {
                name = name.substring(0, 2) + "..." + name.substring(name.lastIndexOf(".") - 4);
            }
        }
        holder.tv.setText(name);
        // A type code outside "0" to "3" leaves whatever background a recycled row already had.
        if ("0".equals(model.type)) {//录音文件
            holder.image.setBackgroundResource(R.drawable.voice);
        } else if ("1".equals(model.type)) {//视频文件
            holder.image.setBackgroundResource(R.drawable.attachment_video);
        } else if ("2".equals(model.type)) {//照片文件
            holder.image.setBackgroundResource(R.drawable.picture);
        } else if ("3".equals(model.type)) {//文档(文本)文件
            holder.image.setBackgroundResource(R.drawable.document);
        }
        final ViewHolder   holder1=holder;
        // Created on the UI thread, so timer messages update the bar and text there. For example,
        // 65000 ms into a 125000 ms recording shows 01:05 and 02:05 separated by a slash.
        final Handler recordhandler = new Handler() {
            public void handleMessage(Message msg) {
                // 刷新进度条
                holder1.RecordPlay_bar.setProgress(progressState);
                // 设置时间状态
                holder1.RecordPlay_currentProgress.setText(toTime(progressState) + "/\r" + toTime(length));
                holder1.RecordPlay_currentProgress.setText(toTime(progressState) + "/\r" + toTime(length));
            }
        };
        // Handles the bundle sent back by the rename dialog (newname, newpath, oldpath). It
        // updates the model in place, redraws the list and forwards the type with the old and new
        // paths to changeHandler as ATTACHMENT_RENAME.
        final Handler refreshHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {

                Bundle bundle = msg.getData();
                String newname = bundle.getString("newname");
                String newpath = bundle.getString("newpath");
                String oldpath = bundle.getString("oldpath");
                model.attachmentName = newname;
                model.attachmentPath = newpath;
                AttachmentsAdapter.this.notifyDataSetChanged();
                Message message = new Message();
                message.what = DataUtil.ATTACHMENT_RENAME;
                Bundle bd = new Bundle();
                bd.putString("type", model.type);
                bd.putString("oldpath", oldpath);
                bd.putString("newpath", newpath);
                message.setData(bd);
                AttachmentsAdapter.this.changeHandler.sendMessage(message);
            }
        };

        // Acts only on a message whose what is 1, sent by the confirmation dialog. It removes the
        // item at the position captured when the row was bound, deletes its file, reports type and
        // path as ATTACHMENT_DELETE, then redraws; any other message leaves everything unchanged.
        final Handler deleteHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    attachmentlist.remove(position);

                    FileUtil.deleteFiles(model.attachmentPath);
                    if(changeHandler != null){
                        Message message = new Message();
                        message.what = DataUtil.ATTACHMENT_DELETE;
                        Bundle bd = new Bundle();
                        bd.putString("type", model.type);
                        bd.putString("path", model.attachmentPath);
                        message.setData(bd);
                        changeHandler.sendMessage(message);
                    }
                    AttachmentsAdapter.this.notifyDataSetChanged();
                }
            }
        };

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isplay){
                    TextViewDialog deleteDialog = new TextViewDialog(context, context.getResources().getString(R.string.tips),
                            context.getResources().getString(R.string.noteinfo_delete), false, deleteHandler);
                    deleteDialog.showDialog();
                }
            }
        });

        holder.attachment_rename.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isplay){
                    AttachmentRenameDialog dialog = new AttachmentRenameDialog(context,
                            context.getResources().getString(R.string.draw_attachment_rename_title), model.attachmentName,
                            model.attachmentPath, refreshHandler);
                    dialog.showDialog();
                }
            }
        });
        // Plays a recording in this row, opens a video through playVideo, or opens a photo or
        // document through openFile.
        holder.layoutattachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isplay) {
                    isplay = true;
                    if (model.type .equals("0") ) {
                        notifyDataSetChanged();
                        // Switches the row into playback mode: rename stops taking clicks, and the
                        // name and operation areas give way to the player panel.
                        holder1.attachment_rename.setClickable(false);
                        holder1.layoutattachment.setVisibility(View.GONE);
                        holder1.layoutopperate.setVisibility(View.GONE);
                        holder1.attachmentplay.setVisibility(View.VISIBLE);
                        holder1.RecordPlay_currentProgress.setText("00:00"+"/\t"+"00:00");
                        File tempFile = new File(model.attachmentPath);
                        // Each playback creates a new MediaPlayer and overwrites mPlayer. The file
                        // is passed as a descriptor, and the stream is closed in finally after
                        // setDataSource and prepare.
                        mPlayer=new MediaPlayer();
                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(tempFile);
                            progressState =0;
                            holder1.RecordPlay_bar.setProgress(0);
                            mPlayer.reset();
                            mPlayer.setDataSource(fis.getFD());
                            // prepare is synchronous, so getDuration right after it returns the
                            // length in milliseconds, which becomes the seek bar maximum.
                            mPlayer.prepare();
                            length = mPlayer.getDuration();
                            holder1.RecordPlay_bar.setMax(length);
                            mPlayer.start();
                            // A daemon Timer samples the position immediately and then every 1000
                            // ms, posting to recordhandler because views may be touched only on
                            // the UI thread.
                            time = new Timer(true);
                            TimerTask tt = new TimerTask() {
                                public void run() {
                                    progressState = mPlayer.getCurrentPosition();
                                    if(progressState == 100 ){
                                        holder1.attachment_rename.setClickable(true);
                                        holder1.RecordPause.setBackgroundResource(R.drawable.pause);
                                    }
                                    recordhandler.sendMessage(recordhandler.obtainMessage());
                                }
                            };
                            time.schedule(tt, 0, 1000);
                            // At natural end, playfinish cancels the timer and releases the
                            // player, then the row returns to its name view and isplay clears.
                            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    playfinish();
                                    holder1.attachment_rename.setClickable(true);
                                    holder1.layoutattachment.setVisibility(View.VISIBLE);
                                    holder1.layoutopperate.setVisibility(View.VISIBLE);
                                    holder1.attachmentplay.setVisibility(View.GONE);
                                    holder1.RecordPause.setBackgroundResource(R.drawable.pause);
                                    isplay=false;
                                }
                            });
                        } catch (Exception e) {
                            // Any failure in opening, preparing or starting releases the player,
                            // restores the row and clears isplay, so a later tap can try again.
                            isplay=false;
                            mPlayer.release();
                            holder1.attachment_rename.setClickable(true);
                            holder1.layoutattachment.setVisibility(View.VISIBLE);
                            holder1.layoutopperate.setVisibility(View.VISIBLE);
                            holder1.attachmentplay.setVisibility(View.GONE);
                            holder1.RecordPause.setBackgroundResource(R.drawable.pause);
                            return;
                        } finally {
                            if (fis != null) {
                                try {
                                    fis.close();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }else if (model.type.equals("1")) {//视频文件
                        // Viewing in another app needs no playing state, so isplay is cleared at
                        // once.
                        isplay = false;
                        playVideo(model.attachmentPath);
                    } else if (model.type.equals("2") || model.type.equals("3")) {//照片文件和文档文件
                        isplay = false;
                        openFile(model.attachmentPath);
                    }
                }
            }
        });
        // Stop button, for recordings only: it restores the row, clears isplay and then stops and
        // releases the player through playfinish.
        holder.Recordfinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (model.type .equals("0") ) {
                    notifyDataSetChanged();
                    isplay=false;
                    holder1.attachment_rename.setClickable(true);
                    holder1.layoutattachment.setVisibility(View.VISIBLE);
                    holder1.layoutopperate.setVisibility(View.VISIBLE);
                    holder1.attachmentplay.setVisibility(View.GONE);
                    holder1.RecordPause.setBackgroundResource(R.drawable.pause);
                    playfinish();
                }
            }
        });
        // Toggles pause and resume; the icon shows start while paused and pause while playing. If
        // the player has already been released, isPlaying throws, and the catch runs playfinish
        // and resets the icon.
        holder.RecordPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isplay=true;
                holder1.attachment_rename.setClickable(false);
                try {
                    if (mPlayer.isPlaying()) {
                        holder1.RecordPause.setBackgroundResource(R.drawable.start);
                        mPlayer.pause();
                    } else {
                        holder1.RecordPause.setBackgroundResource(R.drawable.pause);
                        mPlayer.start();
                    }
                } catch (Exception e) {
                    playfinish();
                    holder1.RecordPause.setBackgroundResource(R.drawable.pause);
                }
            }
        });
        return view;
    }
    /**
     * Holds one row's views, looked up once at inflation and kept in the row's tag.
     */
    class ViewHolder {
        private TextView tv;
        private TextView image;
        private TextView delete;
        private TextView attachment_rename;
        private LinearLayout layoutattachment;
        private LinearLayout layoutopperate;
        private RelativeLayout attachmentplay;
        private TextView Recordfinish,RecordPause;
        private TextView RecordPlay_currentProgress ;
        private SeekBar   RecordPlay_bar;
    }

    /**
     * Opens the file in whichever app handles the MIME type from FileUtil. NEW_TASK lets the start
     * work from a non-Activity context, and a failure, such as no matching app, is only logged.
     */
    private void openFile(String path) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        File f = new File(path);
        String type = FileUtil.getMIMEType(f.getName());
        intent.setDataAndType(Uri.fromFile(f), type);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats milliseconds as mm:ss; for example, 125000 ms gives 125 s, so 2 minutes and 5
     * seconds, shown as 02:05. Minutes wrap at 60.
     */
    private String toTime(int l) {
        int s = l/1000;
        int m = (s/60) % 60;
        int h = (s/60)/60;
        s %= 60;
        return String.format("%02d:%02d", m, s);
    }
    public interface onPlayOrFinishListener {
        void AuidoOnplayOrFinish(boolean isplary);
    }
    /**
     * Cancels the timer if one exists, then stops and releases the current player. An
     * IllegalStateException from stop, such as on a player already released, is only logged, and
     * release is then skipped.
     */
    public void playfinish() {
        if(time!=null){
            time.cancel();

        }
        try {
            mPlayer.stop();
            mPlayer.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
    // 播放视频资源
    private void playVideo(String urlPath) {
        // Sends ACTION_VIEW with the file Uri and a MIME type looked up from its extension. With a
        // null or empty path the intent goes out with no data, and a failure to start is only
        // logged.
        Intent it = new Intent(Intent.ACTION_VIEW);
        try {
            if (!"".equals(urlPath) && urlPath != null) {
                // 获取视频文件地址
                File file = new File(urlPath);
                Uri uri = Uri.fromFile(file);
                // The extension is taken from the Uri string, so a path ending in clip.mp4 gives
                // mp4, which MimeTypeMap then maps to a type.
                String type = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type);
                // 设置URI和类型
                it.setDataAndType(Uri.fromFile(file), mimetype);
            }
            context.startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
