/*
 * Backs a list of folder names under one parent path, each row a title plus a checkbox whose state
 * lives in the static isSelected map keyed by row index. Either constructor fills the titles and
 * starting states: the first sets every row alike, the second derives them from FileSyncFolder
 * entries already chosen. getView binds rows from these maps, checkbox clicks update them and may
 * prune folderList, and getCheckedItems or getRemoveItems report the checked or unchecked names.
 * Because isSelected is static, building a new adapter replaces the states seen by any earlier
 * one.
 */
package com.lanritec.PegaTag.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanritec.PegaTag.R;
import com.lanritec.PegaTag.utils.FileSyncFolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FolderAdapter extends BaseAdapter {

	private LayoutInflater myInflater;
	private List<String> list;
	private List<FileSyncFolder> folderList;

	/**
	 * Row index to checked state, filled for indexes 0 through list.size()-1 and shared by all
	 * instances.
	 */
	public static Map<Integer, Boolean> isSelected;
	private List<Map<String, String>> mData;
	private String path;
	private List<Map<String, String>> mapList;
	private Map<String, String> map;
	private boolean maintainFlag = false;
	private Button multiSet;

	/**
	 * Starts with every row unchecked and no folder list, so unchecking a row never prunes
	 * folders.
	 */
	public FolderAdapter(Context context, List<String> list, String path,
			Button multiSet) {
		myInflater = LayoutInflater.from(context);
		this.list = list;
		this.path = path;
		this.multiSet = multiSet;
		this.mapList = new ArrayList<Map<String, String>> ();
		this.initCheckBox(false);
	}

	/**
	 * Rows start checked when folderList already covers them; see initCheckBox().
	 */
	public FolderAdapter(Context context, List<String> list, String path,
			List<FileSyncFolder> folderList, Button multiSet) {

		myInflater = LayoutInflater.from(context);
		this.list = list;
		this.path = path;
		this.folderList = folderList;
		this.multiSet = multiSet;
		map = new HashMap<String, String> ();
		maintainFlag = true;
		this.mapList = new ArrayList<Map<String, String>> ();
		this.initCheckBox();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public String getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewTag viewTag;
		if (convertView == null)
		{
			convertView = myInflater.inflate(
					R.layout.adapter, null);
			viewTag = new ViewTag(
					(TextView) convertView.findViewById(
							R.id.MyAdapter_TextView_title),
							(CheckBox) convertView.findViewById(R.id.MyAdapter_CheckBox_checkBox));
			convertView.setTag(viewTag);
		}
		else
			viewTag = (ViewTag) convertView.getTag();
		viewTag.title.setText(mData.get(position).get("title" ));

		// Recycled views keep an old checkbox state, so it is reset from isSelected on every bind.
		viewTag.cbx.setChecked(isSelected.get(position));

		// The row index is stored on the checkbox because a recycled view may later show another
		// row; the listener reads it at click time.
		viewTag.cbx.setTag(position);
		viewTag.cbx.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox cbx = (CheckBox) v.findViewById(R.id.MyAdapter_CheckBox_checkBox);
				// The checkbox has already toggled itself before onClick runs, so isChecked()
				// gives the new state.
				int i = (int) v.getTag();
				if (cbx.isChecked())
				{
					// 添加到已选的列表中去
					cbx.setChecked(true);
					isSelected.put(i, true);
				}
				else
				{
					cbx.setChecked(false);
					isSelected.put(i, false);
					if (folderList != null) {
						String fullPath = path + "/" + list.get(i);
						// Joining a root path "/" with name "a" gives "//a", collapsed here to
						// "/a" so it can match stored folder paths.
						fullPath = fullPath.replace("//", "/");
						for (int k = 0; k < folderList.size(); ++k) {
							if (fullPath.equals(folderList.get(k).folderPath)) {
								// Removing at k shifts later items down, so k is held back to
								// check the next one too.
								folderList.remove(k--);
							}
						}
					}
				}
			}
		});

		return convertView;
	}

	public List<Map<String, String>> getCheckedItems() {
		mapList = new ArrayList<Map<String, String>> ();

		// Relies on isSelected holding contiguous keys from 0, as both initCheckBox variants build
		// it.
		for (int i = 0; i < isSelected.size(); ++ i) {
			if (isSelected.get(i)) {
				map = new HashMap<String, String>();
				String tmpMapKey = path + "/";
				tmpMapKey = tmpMapKey.replace("//", "/");
				// Each entry is a one-key map from the normalized parent path with a trailing
				// slash to the row name, e.g. path "/sd" and row "x" give {"/sd/": "x"}.
				map.put(tmpMapKey, list.get(i));
				mapList.add(map);
			}
		}

		return mapList;
	}

	public List<Map<String, String>> getRemoveItems() {
		mapList = new ArrayList<Map<String, String>> ();

		for (int i = 0; i < isSelected.size(); ++ i) {
			if (! isSelected.get(i)) {
				map = new HashMap<String, String>();
				String tmpMapKey = path + "/";
				tmpMapKey = tmpMapKey.replace("//", "/");
				map.put(tmpMapKey, list.get(i));
				mapList.add(map);
			}
		}

		return mapList;
	}

	private void initCheckBox() {
		mData = new ArrayList<Map<String, String>>();

		isSelected = new HashMap<Integer, Boolean>();

		for (int i = 0; i < list.size(); ++i)
		{
			Map<String, String> tmap = new HashMap<String, String>();

			String fullPath = path + "/" + list.get(i);
			fullPath = fullPath.replace("//", "/");

			tmap.put("title" , list.get(i));
			mData.add(tmap);

			boolean flag = false;
			// An entry equal to the parent path itself checks the row and ends the search;
			// otherwise a row is checked when an entry matches its own full path. With path "/sd",
			// an entry "/sd/" checks every row, while "/sd/a" checks only row "a".
			for (int j = 0; j < folderList.size(); ++j) {

				if ((path + "/").replace("//", "/").equals(folderList.get(j).folderPath.replace("//", "/"))) {
					flag = true;
					break;
				}

				if (fullPath.equals(folderList.get(j).folderPath.replace("//", "/"))) {
					flag = true;
				}
			}

			isSelected.put(i, flag);
		}
		
	}

	private void initCheckBox(boolean iFlag) {
		mData = new ArrayList<Map<String, String>>();

		isSelected = new HashMap<Integer, Boolean>();

		for (int i = 0; i < list.size(); ++i)
		{
			Map<String, String> tmap = new HashMap<String, String>();

			String fullPath = path + "/" + list.get(i);
			fullPath = fullPath.replace("//", "/");

			tmap.put("title" , list.get(i));
			mData.add(tmap);
			isSelected.put(i, iFlag);
		}

	}
	
	public int check() {
		return 0;
	}

	class ViewTag {
		public ViewTag(TextView title, CheckBox cbx) {
			this.title = title;
			this.cbx = cbx;
		}
		TextView title;
		CheckBox cbx;
	}

	public List<FileSyncFolder> getArgumentFolderList() {
		return folderList;
	}

	/**
	 * Sets the state of each row whose normalized full path equals mPath; other rows keep their
	 * state.
	 */
	public void setCheckStatus(String mPath, boolean flag) {
		for (int i = 0; i < list.size(); i++) {
			String fullPath = path + "/" + list.get(i);
			fullPath = fullPath.replace("//", "/");
			if (mPath.equals(fullPath)) {
				isSelected.put(i, flag);
			}
		}
	}
}
