/*
 * Shows each entry of a key-to-URL map as a media button row, in the map's index order. The key
 * decides whether the row shows a music icon, a video icon or is hidden, and it also gives the row
 * label once any audio/ or video/ prefix is removed. Tapping a row passes the entry's URL and the
 * MIME type derived from its key to Utils.playURI. Rows are recycled, and each row keeps its child
 * views in a holder stored as its tag.
 */
package com.solvatro.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvatro.note.R;
import com.solvatro.util.FileUtil;
import com.solvatro.util.Utils;

import org.apache.http.message.BasicNameValuePair;

public class AudioAdapter extends BaseAdapter {

  /**
   * Keys drive the type checks, the labels and the MIME type, and values are the URLs that get
   * played; the caller's map reference is kept as given.
   */
  private ArrayMap<String, String> map;
  private Context ctx;
  protected static final boolean DEBUG = false;

  public AudioAdapter(Context context, ArrayMap<String, String> map) {
    this.ctx = context;
    this.map = map;
  }

  @Override
  public int getCount() {
    return map.size();
  }

  @Override
  public Object getItem(int position) {
    // Builds a new name-value pair from this index's key and value on each call.
    return new BasicNameValuePair(map.keyAt(position), map.valueAt(position));
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    BtnViewCache cache = null;
    View view = convertView;
    // Only a newly inflated row looks up its child views; a recycled row takes its holder from the
    // tag.
    if (view == null) {
      view = LayoutInflater.from(ctx).inflate(R.layout.audio_button, parent, false);
      cache = new BtnViewCache();
      cache.music = (ImageView) view.findViewById(R.id.music);
      cache.video = (ImageView) view.findViewById(R.id.video);
      cache.mediaText = (TextView) view.findViewById(R.id.mediaText);
      view.setTag(cache);
    } else {
      cache = (BtnViewCache) view.getTag();
    }

    String key = map.keyAt(position);
    if (FileUtil.isAudioFileStyle(key)) {
      // Every branch sets visibility, because a recycled row may still be hidden or show the other
      // icon from an earlier entry.
      view.setVisibility(View.VISIBLE);
      cache.music.setVisibility(View.VISIBLE);
      cache.video.setVisibility(View.GONE);
    } else if (FileUtil.isVedioFileStyle(key)) {
      view.setVisibility(View.VISIBLE);
      cache.music.setVisibility(View.GONE);
      cache.video.setVisibility(View.VISIBLE);
    } else {
      // TODO 目前可以处的文件只有音频、视频
      view.setVisibility(View.GONE);
    }

    if (key != null) {
      // Removes each audio/ or video/ occurrence, so "audio/clip.mp3" becomes "clip.mp3" before
      // Utils.getSubName builds the label.
      key = key.replaceAll("(audio\\/|video\\/)", "");
    }

    cache.mediaText.setText(Utils.getSubName(key));

    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Reads the entry by the captured position only when the row is clicked, and takes the
        // MIME type from the unstripped key.
        String voiceURL = map.valueAt(position);
        String mimeType = FileUtil.getMIMEType(map.keyAt(position));
        Utils.playURI(ctx, Uri.parse(voiceURL), mimeType);
      }
    });

    return view;
  }

  private final class BtnViewCache {
    ImageView music;
    ImageView video;
    TextView  mediaText;
  }
}
