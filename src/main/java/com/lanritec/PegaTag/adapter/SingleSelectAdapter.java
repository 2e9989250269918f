/*
 * Binds a list of sync folders to rows that each show a folder name and a radio button, and keeps
 * one folder marked as chosen. The choice is held as a folder path ID, which is seeded from the
 * folder passed at construction on the first bind. Each row's ID is compared with it as the row is
 * drawn. A click on a radio button moves the check, stores the new ID and reports the folder
 * through the callback.
 */
package com.lanritec.PegaTag.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanritec.PegaTag.R;
import com.lanritec.PegaTag.utils.FileSyncFolder;

import java.util.List;
import java.util.Map;

public class SingleSelectAdapter extends BaseAdapter {
    private static final String TAG = "Robin ------ SingleSelectAdapter ";

    private LayoutInflater myInflater;
    private Button singleSet;
    private List<Map<String, String>> mData;
    private List<FileSyncFolder> list;

    public int selectPosition = -1; // 選中位置
    private Callback callback;
    /**
     * Radio button currently shown checked; a click unchecks it before another is checked, so only
     * one row appears selected.
     */
    public RadioButton checkedButton;
    private String selectFolderPathID;
	private FileSyncFolder selectSyncFolder;
	
    public SingleSelectAdapter(Context ctxt, List<FileSyncFolder> list) {
    	myInflater = LayoutInflater.from(ctxt);
    	this.list = list;
    }

    public SingleSelectAdapter(Context ctxt, List<FileSyncFolder> list, FileSyncFolder selectSyncFolder, Callback callback) {
    	myInflater = LayoutInflater.from(ctxt);
    	this.list = list;
    	this.selectSyncFolder = selectSyncFolder;
    	this.callback = callback;
    }
    
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public FileSyncFolder getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {		
		ViewTag viewTag;

		// Rows are recycled: a row is inflated and its views cached in a ViewTag only when none is
		// passed in.
		if (convertView == null) {
			convertView = myInflater.inflate(R.layout.single_adapter, null);
			viewTag = new ViewTag(
					(TextView) convertView
							.findViewById(R.id.SingleAdapter_TextView_title),
					(RadioButton) convertView.findViewById(R.id.SingleAdapter_RadioButton_radioButton));
			convertView.setTag(viewTag);
		} else {
			viewTag = (ViewTag) convertView.getTag();
		}

		FileSyncFolder fileSyncFolder = list.get(position);
		String title = fileSyncFolder.folderName;
		viewTag.title.setText(title);
		
		// Seeded once only; after that, clicks own the selected ID and the constructor folder no
		// longer overrides them.
		if(selectFolderPathID == null && selectSyncFolder != null){
			selectFolderPathID = selectSyncFolder.folderPathID;
		}
		
		// Every item's folderPathID must be non-null, since equals is called on it.
		boolean isSelected = fileSyncFolder.folderPathID.equals(selectFolderPathID);
		
		if (isSelected) {
			viewTag.cbx.setChecked(true);
			checkedButton = viewTag.cbx;
			selectFolderPathID = fileSyncFolder.folderPathID;
		} else {
			viewTag.cbx.setChecked(false);
		}
		// The position is re-tagged on every bind so a recycled button resolves to the row it now
		// shows.
		viewTag.cbx.setTag(position);
		viewTag.cbx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileSyncFolder fileSyncFolder = list.get((Integer) v.getTag());
				if (checkedButton != null) {
					checkedButton.setChecked(false);
				}
				// v is the clicked radio button itself, which findViewById returns because its own
				// id matches.
				checkedButton = (RadioButton) v.findViewById(R.id.SingleAdapter_RadioButton_radioButton);
				selectFolderPathID = fileSyncFolder.folderPathID;
				
				if (callback != null) {
					callback.onRadioButtonClick(fileSyncFolder);
				}
			}
		});
		return convertView;
	}

	public int getSelectPosition() {
		return selectPosition;
	}

	class ViewTag {
		TextView title;
		RadioButton cbx;

		public ViewTag(TextView title, RadioButton cbx) {
			this.title = title;
			this.cbx = cbx;
		}
	}

	public interface Callback {
		public void onRadioButtonClick(FileSyncFolder selectFolder);
	}

}
