/*
 * Shows one row per sync profile (FileSyncHost) with its name, a color tag, a sync button and a
 * history button. The sync icon follows syncStatus: white for the settled START and STOP states,
 * black for the pending TO_STOP and TO_START states, with the host subclass picking the icon when
 * not running. Clicking it on a running profile records TO_STOP in the database; on a stopped one
 * it records TO_START, saves, reloads the profile's folders and starts FileSyncService. The
 * history button opens HistoryActivity for that profile's ID.
 */
package com.lanritec.PegaTag.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanritec.PegaTag.HistoryActivity;
import com.lanritec.PegaTag.R;
import com.lanritec.PegaTag.utils.FileSyncDatabaseHelper;
import com.lanritec.PegaTag.utils.FileSyncHost;
import com.lanritec.PegaTag.utils.FileSyncHostDropbox;
import com.lanritec.PegaTag.utils.FileSyncHostGoogleDrive;
import com.lanritec.PegaTag.utils.FileSyncHostOneDrive;
import com.lanritec.PegaTag.utils.FileSyncHostSamba;
import com.lanritec.PegaTag.utils.FileSyncService;

import java.util.Date;
import java.util.List;

public class ProfileAdapter extends BaseAdapter {
	public interface Callback {
		public void onClick();
	}

	/**
	 * Values of FileSyncHost.color mapped to tag drawables in getView.
	 */
	private static final int RED = 0;
	private static final int BLUE = 1;
	private static final int GREEN = 2;
	private static final int GRAY = 3;

	private LayoutInflater myInflater;
	private List<FileSyncHost> list;
	private Context context;
	private Callback callback;
	/**
	 * Used by the sync button to save status changes and read the profile's folders.
	 */
	private FileSyncDatabaseHelper.DatabaseHelper mDatabaseHelper;

	public ProfileAdapter(Context context, List<FileSyncHost> list,
			FileSyncDatabaseHelper.DatabaseHelper mDatabaseHelper,
			Callback callback)
	{
		this.myInflater = LayoutInflater.from(context);
		this.list = list;
		this.context = context;
		this.callback = callback;
		this.mDatabaseHelper = mDatabaseHelper;
	}

	public void refresh(List<FileSyncHost> list) {
		this.list = list;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public FileSyncHost getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewTag viewTag;
		if (convertView == null)
		{
			convertView = myInflater.inflate(R.layout.profile_adapter, null);
			viewTag = new ViewTag(
					(TextView) convertView.findViewById(
							R.id.ProfileAdapter_token_title),
							(ImageView) convertView.findViewById(R.id.ProfileAdapter_token_icon),
							(ImageView) convertView.findViewById(R.id.ProfileAdapter_sync_icon),
							(ImageView) convertView.findViewById(R.id.ProfileAdapter_history_icon));
			convertView.setTag(viewTag);
		}
		else
			viewTag = (ViewTag) convertView.getTag();

		viewTag.title.setText(list.get(position).profileName);

		// A color outside 0 to 3 sets no drawable, so a recycled row keeps the previous row's tag
		// image.
		switch (list.get(position).color) {
			case RED: { viewTag.image.setBackgroundResource(R.drawable.ic_tag_color_red); break; }
			case BLUE: { viewTag.image.setBackgroundResource(R.drawable.ic_tag_color_blue); break; }
			case GREEN: { viewTag.image.setBackgroundResource(R.drawable.ic_tag_color_green); break; }
			case GRAY: { viewTag.image.setBackgroundResource(R.drawable.ic_tag_color_gray); break; }
		}

		// The tag carries the row index so the click handler finds the right profile even after
		// the view is recycled.
		viewTag.syncImage.setTag(position);
		viewTag.syncImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// View.findViewById returns the view itself when its id matches, so sImage is the
				// clicked icon.
				ImageView sImage = (ImageView) v.findViewById(R.id.ProfileAdapter_sync_icon);

				int clickPosition = (int) sImage.getTag();
				FileSyncHost fileSyncHost = list.get(clickPosition);

				// The callback fires on every click, before the status check and whether or not
				// the state changes.
				callback.onClick();

				// Only START and STOP react; a click while TO_STOP or TO_START does nothing beyond
				// the callback. The black icon set here marks the pending state, matching what the
				// binding below shows for it.
				if (fileSyncHost.syncStatus == FileSyncHost.START) {
					sImage.setBackgroundResource(R.drawable.ic_pause_black);

					// Only the request is recorded here; the list keeps the same object, now with
					// status TO_STOP.
					fileSyncHost.syncStatus = FileSyncHost.TO_STOP;
					mDatabaseHelper.setProfileHeader(fileSyncHost);

				} else if (fileSyncHost.syncStatus == FileSyncHost.STOP) {
					if (fileSyncHost instanceof FileSyncHostDropbox)
						sImage.setBackgroundResource(R.drawable.ic_dropbox_black);
					else if (fileSyncHost instanceof FileSyncHostGoogleDrive)
						sImage.setBackgroundResource(R.drawable.ic_googledrive_black);
					else if (fileSyncHost instanceof FileSyncHostOneDrive)
						sImage.setBackgroundResource(R.drawable.ic_onedrive_black);
					else if (fileSyncHost instanceof FileSyncHostSamba)
						sImage.setBackgroundResource(R.drawable.ic_samba_black);

					// These fields are set on the list's own object before saving, so the row
					// shows TO_START on the next redraw.
					fileSyncHost.syncStatus = FileSyncHost.TO_START;
					fileSyncHost.fileSyncType = FileSyncHost.MANUAL;
					fileSyncHost.lastModifiedDate = FileSyncHost.dateFormat.format(new Date());
					// The header returned by the helper replaces the local reference; its folder
					// lists are then read by profileID and attached so the service receives the
					// whole profile.
					fileSyncHost = mDatabaseHelper.setProfileHeader(fileSyncHost);

					fileSyncHost.localSyncFolder = mDatabaseHelper.getLocalFolder(fileSyncHost.profileID);
					fileSyncHost.remoteSyncFolder = mDatabaseHelper.getRemoteFolder(fileSyncHost.profileID);

					Intent intent = new Intent(context, FileSyncService.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("FileSyncHost", fileSyncHost);
					intent.putExtras(bundle);
					// The service gets the serialized host under "FileSyncHost" and the operation
					// to run under "FuncType".
					intent.putExtra("FuncType", "StartFileSync");
					context.startService(intent);
				}

			}
		});
		// Recycled rows need their sync icon reset here; a status other than these four leaves the
		// previous icon.
		if (list.get(position).syncStatus == FileSyncHost.START) {
			viewTag.syncImage.setBackgroundResource(R.drawable.ic_pause_white);
		} else if (list.get(position).syncStatus == FileSyncHost.STOP) {
			if (list.get(position) instanceof FileSyncHostDropbox)
				viewTag.syncImage.setBackgroundResource(R.drawable.ic_dropbox_white);
			else if (list.get(position) instanceof FileSyncHostGoogleDrive)
				viewTag.syncImage.setBackgroundResource(R.drawable.ic_googledrive_white);
			else if (list.get(position) instanceof FileSyncHostOneDrive)
				viewTag.syncImage.setBackgroundResource(R.drawable.ic_onedrive_white);
			else if (list.get(position) instanceof FileSyncHostSamba)
				viewTag.syncImage.setBackgroundResource(R.drawable.ic_samba_white);
		} else if (list.get(position).syncStatus == FileSyncHost.TO_STOP) {
			viewTag.syncImage.setBackgroundResource(R.drawable.ic_pause_black);
		} else if (list.get(position).syncStatus == FileSyncHost.TO_START) {
			if (list.get(position) instanceof FileSyncHostDropbox)
				viewTag.syncImage.setBackgroundResource(R.drawable.ic_dropbox_black);
			else if (list.get(position) instanceof FileSyncHostGoogleDrive)
				viewTag.syncImage.setBackgroundResource(R.drawable.ic_googledrive_black);
			else if (list.get(position) instanceof FileSyncHostOneDrive)
				viewTag.syncImage.setBackgroundResource(R.drawable.ic_onedrive_black);
			else if (list.get(position) instanceof FileSyncHostSamba)
				viewTag.syncImage.setBackgroundResource(R.drawable.ic_samba_black);
		}


		viewTag.historyImage.setTag(position);
		viewTag.historyImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ImageView sImage = (ImageView) v.findViewById(R.id.ProfileAdapter_history_icon);

				int clickPosition = (int) sImage.getTag();
				FileSyncHost fileSyncHost = list.get(clickPosition);

				Intent myIntent = new Intent(context, HistoryActivity.class);

				Bundle b = new Bundle();
				// Only the profile ID is passed, as an int under the key "FileSyncHost", unlike
				// the serialized host given to the service.
				b.putInt("FileSyncHost", fileSyncHost.profileID);
				myIntent.putExtras(b);
				context.startActivity(myIntent);
			}
		});

		return convertView;
	}

	class ViewTag {
		TextView title;
		ImageView image;
		ImageView syncImage;
		ImageView historyImage;

		public ViewTag(TextView title, ImageView image, ImageView syncImage, ImageView historyImage) {
			this.title = title;
			this.image = image;
			this.syncImage = syncImage;
			this.historyImage = historyImage;
		}
	}
}
