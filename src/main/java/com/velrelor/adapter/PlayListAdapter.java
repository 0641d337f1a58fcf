/*
 * Renders chapter names as list rows and colours the row whose chapter id matches the selected
 * track of the player engine's current playlist.
 */
package com.velrelor.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrelor.VelrelorApplication;
import com.velrelor.app.ibobarpro.R;
import com.velrelor.entity.Album;
import com.velrelor.entity.Playlists;

import java.util.ArrayList;

/**
 * 播放列表：章节名，正在播放的一章标出颜色
 */
public class PlayListAdapter extends BaseAdapter {
	private Context mContext;
	private Activity mActivity;
	/**
	 * Starts empty so getCount returns 0 before setList is called.
	 */
	private ArrayList<Album> mList = new ArrayList<Album>();

	public PlayListAdapter(Context context, Activity activity) {
		mContext = context;
		mActivity = activity;
	}

	/**
	 * Stores the given list reference itself; the view refreshes only after notifyDataSetChanged
	 * is called.
	 */
	public void setList(ArrayList<Album> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, and the row layout's root must be a TextView because the view
		// is cast to one.
		if (convertView == null) {
			convertView = mActivity.getLayoutInflater().inflate(R.layout.item_playlist, parent,
					false);
		}
		TextView name = (TextView) convertView;
		name.setText(mList.get(position).getName());
		Playlists playlist = VelrelorApplication.getInstance().getPlayerEngineInterface()
				.getPlaylist();
		// Matching is by chapter id, not by object or position; a null or empty playlist leaves
		// every row in the normal colour.
		boolean playing = playlist != null && playlist.getSelectedTrack() != null
				&& playlist.getSelectedTrack().getId() == mList.get(position).getId();
		name.setTextColor(mContext.getResources().getColor(
				playing ? R.color.playing : R.color.chapter));
		return convertView;
	}
}
