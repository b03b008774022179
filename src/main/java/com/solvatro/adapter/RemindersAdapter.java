/*
 * Shows a note's reminders as list rows with a shortened text, a delete link and a rename link. A
 * confirmed delete is not done here: it goes to the host's Handler as a REMINDE_DELETE message
 * carrying the reminder ID, and the host removes the reminder. Renaming opens a ReminderDialog
 * whose result comes back through reminderHandler. That handler saves the reminder with
 * ReminderDao, reloads the list for its note and schedules an alarm for ReminderReceiver at the
 * new time. getTime turns the stored date-time text into epoch milliseconds for that alarm.
 */
package com.solvatro.adapter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvatro.dao.ReminderDao;
import com.solvatro.dialog.ReminderDialog;
import com.solvatro.dialog.TextViewDialog;
import com.solvatro.entity.ReminderInfo;
import com.solvatro.note.R;
import com.solvatro.note.ReminderReceiver;
import com.solvatro.util.DataUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 小白条 提醒事项listview adapter(显示文本框)
 */
public class RemindersAdapter extends BaseAdapter {
    public Context context;
    //主界面传递过去的list
    public List<ReminderInfo> reminderlist;
    //主界面传递过去的handler
    private Handler handler;
    /**
     * Created in the three-argument constructor from the same context; reminderHandler uses it to
     * save edits and reload the list.
     */
    private ReminderDao reminderDao;

    public RemindersAdapter(Context context, List<ReminderInfo> reminderlist, Handler handler) {
        super();
        this.context = context;
        this.reminderlist = reminderlist;
        this.handler = handler;
        reminderDao = new ReminderDao(context);
    }

    /**
     * Sets no fields, so context, reminderlist, handler and reminderDao all stay null.
     */
    public RemindersAdapter() {
    }

    @Override
    public int getCount() {
        return reminderlist.size();
    }

    @Override
    public Object getItem(int position) {
        return reminderlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the ID.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are inflated once and then recycled; the ViewHolder kept as the tag avoids
        // repeating the findViewById lookups on each bind.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.draw_reminder_item, null);
            holder = new ViewHolder();
            holder.tv = (TextView) convertView.findViewById(R.id.reminder_name);
            holder.image = (TextView) convertView.findViewById(R.id.reminder_image);
            holder.reminder_delete = (TextView) convertView.findViewById(R.id.reminder_delete);
            holder.reminder_rename = (TextView) convertView.findViewById(R.id.reminder_rename);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ReminderInfo info = (ReminderInfo) getItem(position);
        String name = info.getReminderContent();
        // Long text keeps its first 2 and last 5 characters around "...": a 15-character
        // "ABCDEFGHIJKLMNO" shows as "AB...KLMNO", while text of 12 characters or fewer shows
        // unchanged.
        if (name.length() > 12) {
            name = name.substring(0, 2) + "..." + name.substring(name.length() - 5);
        }
        holder.tv.setText(name);
        holder.image.setBackgroundResource(R.drawable.reminder_logo);

        /***********************************************************
         * 删除删除提醒事项handler
         ***********************************************************/
        Handler deleteHandler = new Handler() {
            // The dialog sends what 1 on confirm; other values are ignored. dispatchMessage runs
            // the host's handleMessage at once on this thread rather than queueing it, so the host
            // has acted before notifyDataSetChanged. The row only disappears if the host changed
            // the list this adapter holds.
            public void handleMessage(android.os.Message msg) {
                int what = msg.what;
                final Message msg1 = new Message();
                //点击确定后把提醒事项ID传过去
                if (what == 1) {
                    msg1.what = DataUtil.REMINDE_DELETE;
                    msg1.obj = info.getReminderID();
                    //删除操作交给主界面处理啦
                    handler.dispatchMessage(msg1);
                    //刷新界面
                    RemindersAdapter.this.notifyDataSetChanged();
                }
            }
        };
        // 删除事件
        holder.reminder_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no host Handler the delete link does nothing, since nothing would carry out
                // the removal.
                if (handler != null) {
                    TextViewDialog deleteDialog = new TextViewDialog(context, context.getResources().getString(R.string.tips), context.getResources().getString(R.string.noteinfo_delete), false,
                            deleteHandler);
                    deleteDialog.showDialog();
                }
            }
        });

        // 重命名
        holder.reminder_rename.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //实例化修改名字dialog，传递相应参数
                ReminderDialog reminderDialog = new ReminderDialog(context.getResources().getString(R.string.edit_reminder_title),
                        context, reminderHandler);
                // The dialog gets the reminder before it is shown; reminderHandler later reads it
                // back from the result bundle as "reminderInfo".
                reminderDialog.setInfo(info);
                reminderDialog.showDialog();
            }
        });
        return convertView;
    }

    /**
     * 存放listview小条目item控件
     */
    class ViewHolder {
        private TextView tv;    //提醒事项内容
        private TextView image;     //提醒标识
        private TextView reminder_rename, reminder_delete;  //重命名按钮 删除按钮
    }

    //定义修改提醒事项handler，下面要用
    Handler reminderHandler = new Handler() {
        // Expects a bundle with "content", "date", "time" and a serialized "reminderInfo". The new
        // time is stored as date followed by time, in the form getTime parses
        // ("yyyy年MM月dd日HH:mm"). If the update fails, neither the list nor the alarm changes.
        public void handleMessage(Message msg) {
            Bundle bd = msg.getData();
            String content = bd.getString("content");
            String date = bd.getString("date");
            String time = bd.getString("time");
            //传递对象
            ReminderInfo reminderInfo = (ReminderInfo) bd.getSerializable("reminderInfo");
            reminderInfo.setReminderContent(content);
            //拼接时间日期字符串（如2016年03月24日13:30）
            reminderInfo.setReminderTime(date + time);
            boolean flag = reminderDao.update(reminderInfo);
            if (flag) {
                //修改成功处理下listview
                ReminderInfo info = new ReminderInfo();
                info.setNoteID(reminderInfo.getNoteID());
                reminderlist = reminderDao.getReminderList(info);
                notifyDataSetChanged();
                //按修改后的时间重新设置提醒
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent intentnew = new Intent();
                intentnew.setClass(context, ReminderReceiver.class);
                intentnew.putExtra("guid", reminderInfo.getReminderID());
                // The reminder ID, parsed as an int, is the request code, so it must be numeric
                // text. FLAG_CANCEL_CURRENT cancels an earlier PendingIntent with the same code
                // and intent, so the alarm for the old time cannot fire alongside the new one.
                PendingIntent pi = PendingIntent.getBroadcast(context, Integer.parseInt(reminderInfo.getReminderID()), intentnew,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                //使用AlarmManager进行服务的通知
                try {
                    // RTC_WAKEUP reads the time as wall-clock epoch milliseconds and wakes the
                    // device. If the text cannot be parsed, the trace is printed and no alarm is
                    // set.
                    am.set(AlarmManager.RTC_WAKEUP, getTime(date + time), pi);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        }
    };

    /**
     * 把日期时间字符串解析为毫秒数
     *
     * @throws ParseException
     */

    public static long getTime(String useTime) throws ParseException {

        // Parses in the device's default time zone, and a new formatter is built on each call. The
        // catch below only handles android.net.ParseException, so a java.text.ParseException from
        // parse reaches the caller.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH:mm");

        Date dat = null;

        try {

            dat = sdf.parse(useTime);

        } catch (android.net.ParseException e) {

            e.printStackTrace();
        }

        return dat.getTime();
    }
}
