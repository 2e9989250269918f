/*
 * Renders one row per FileSyncFile for a transfer history list. getView first picks, from
 * syncType, a label, a color and whether the local or remote path and length apply; syncStatus
 * then chooses between a finished label (success or failure) and an in-progress label with a
 * progress bar. The row ends with the modification date and the path, file name and size scaled to
 * Bytes, KB, MB or GB. refresh() swaps in a new list and redraws.
 */
package com.lanritec.PegaTag.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanritec.PegaTag.R;
import com.lanritec.PegaTag.utils.FileSyncFile;
import com.lanritec.PegaTag.utils.FileSyncHost;

import java.util.Date;
import java.util.List;

public class HistoryAdapter extends BaseAdapter {
	public interface Callback {
		public void onClick();
	}

	private LayoutInflater myInflater;
	private List<FileSyncFile> list;
	private Context context;
	private Callback callback;
	/**
	 * Size thresholds in bytes: KB is 1024, MB 1048576, GB 1073741824, held as floats so divisions
	 * keep fractions before rounding.
	 */
	private static float BYTES = 1024;
	private static float KB = BYTES;
	private static float MB = KB * BYTES;
	private static float GB = MB * BYTES;

	public HistoryAdapter(Context context, List<FileSyncFile> list, Callback callback)
	{
		myInflater = LayoutInflater.from(context);
		this.list = list;
		this.context = context;
		this.callback = callback;
	}

	public void refresh(List<FileSyncFile> list) {
		this.list = list;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public FileSyncFile getItem(int position)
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
			convertView = myInflater.inflate(R.layout.adapter_history_list, null);
			viewTag = new ViewTag((TextView) convertView.findViewById(
					R.id.file_type_textview),
					(TextView) convertView.findViewById(R.id.file_date_textview),
					(LinearLayout) convertView.findViewById(R.id.progress_linearlayout),
					(ProgressBar) convertView.findViewById(R.id.upload_progress_bar),
					(TextView) convertView.findViewById(R.id.upload_progress_percentage),
					(TextView) convertView.findViewById(R.id.file_name_textview) );
			convertView.setTag(viewTag);
		}
		else
			viewTag = (ViewTag) convertView.getTag();

		/// show file type (Upload / Download / Remove)
		int color;
		int resID = R.string.global_upload;
		long fileSize = 0;
		String path = null;
		// Uploads show local data and downloads remote data; for removals the side follows which
		// copy is deleted. Any syncType other than UPLOAD or the two delete types is shown as a
		// download.
		if (list.get(position).syncType == FileSyncHost.UPLOAD) {
			resID = R.string.global_upload;
			color = R.color.light_green;
			path = list.get(position).localDirPath;
			fileSize = list.get(position).localFileLength;
		} else if (list.get(position).syncType == FileSyncHost.DELETE_REMOTE ||
				list.get(position).syncType == FileSyncHost.DELETE_LOCAL) {
			resID = R.string.global_remove;
			color = R.color.m_gray;
			if (list.get(position).syncType == FileSyncHost.DELETE_REMOTE) {
				path = list.get(position).remoteDirPath;
				fileSize = list.get(position).remoteFileLength;
			} else {
				path = list.get(position).localDirPath;
				fileSize = list.get(position).localFileLength;
			}
		} else {
			resID = R.string.global_download;
			color = R.color.light_blue;
			path = list.get(position).remoteDirPath;
			fileSize = list.get(position).remoteFileLength;
		}

		// Reset to multi-line on each bind because the in-progress branch below switches recycled
		// rows to a single ellipsized line.
		viewTag.name.setSingleLine(false);

		if (list.get(position).syncStatus == FileSyncHost.FAIL) {
			viewTag.type.setText("" + convertView.getResources().getText(resID) +
					convertView.getResources().getText(R.string.notification_history_fail));
			viewTag.progressLl.setVisibility(View.GONE);
			// A failure overrides the type color with red whatever the transfer kind.
			color = R.color.light_red;
		} else if (list.get(position).syncStatus == FileSyncHost.SUCCESS) {
			viewTag.type.setText("" + convertView.getResources().getText(resID) +
					convertView.getResources().getText(R.string.notification_history_success));
			viewTag.progressLl.setVisibility(View.GONE);
		} else {
			if (list.get(position).syncType == FileSyncHost.UPLOAD) {
				resID =  R.string.notification_uploading;
			} else if (list.get(position).syncType == FileSyncHost.DOWNLOAD) {
				resID = R.string.notification_downloading;
			} else {
				// Any type that is neither UPLOAD nor DOWNLOAD, including both delete types, gets
				// the removing label.
				resID = R.string.notification_removeing;
			}
			viewTag.type.setText("" + convertView.getResources().getText(resID));

			float fileTransferedBytes = list.get(position).fileTransferedBytes;
			// Scales the transferred fraction to the bar's maximum: 512 of 1024 bytes with a
			// maximum of 100 gives 50. With fileSize 0 the float division gives NaN (0 of 0) or
			// infinity, which Math.round turns into 0 or Integer.MAX_VALUE.
			int progress = Math.round( fileTransferedBytes / fileSize * viewTag.progressBar.getMax());
			viewTag.progressLl.setVisibility(View.VISIBLE);
			viewTag.progressBar.setProgress(progress);
			// The label shows the same scaled value as the bar.
			viewTag.percentage.setText("" + progress + "%");
			viewTag.name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			viewTag.name.setSingleLine(true);
		}
		viewTag.type.setTextColor(convertView.getResources().getColor(color));

		viewTag.date.setText(FileSyncHost.dateFormat.
				format(new Date(list.get(position).modifiedFileDate)));

		// The largest unit not above the size is used, rounded to a whole number: 1536 bytes gives
		// 1536/1024 = 1.5, rounded to 2, shown as "2KB". Sizes under 1024 stay in Bytes.
		String unit = "Bytes";
		if (fileSize >= GB) {
			fileSize = Math.round(fileSize / GB);
			unit = "GB";
		} else if (fileSize >= MB) {
			fileSize = Math.round(fileSize / MB);
			unit = "MB";
		} else if (fileSize >= KB) {
			fileSize = Math.round(fileSize / KB);
			unit = "KB";
		}
		// Path and file name are joined with nothing between them; the size follows after a tab.
		viewTag.name.setText( path + list.get(position).fileName + "\t(" + fileSize + unit + ")");

		return convertView;
	}

	class ViewTag {
		TextView type;
		TextView date;
		LinearLayout progressLl;
		ProgressBar progressBar;
		TextView percentage;
		TextView name;

		public ViewTag(TextView type, TextView date,
				LinearLayout progressLl,
				ProgressBar progressBar,
				TextView percentage,
				TextView name) {
			this.type = type;
			this.date = date;
			this.progressLl = progressLl;
			this.progressBar = progressBar;
			this.percentage = percentage;
			this.name = name;
		}
	}
}
