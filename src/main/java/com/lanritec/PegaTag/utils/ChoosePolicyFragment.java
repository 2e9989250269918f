package com.lanritec.PegaTag.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanritec.PegaTag.R;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

/**
 * Sync policy page of FileSyncSetting (pager page 1): one-way or two-way, Wi-Fi only, auto sync,
 * and timing sync at a daily time or every N minutes/hours/days. These are the policy controls of
 * the legacy FileSync screen, in ChooseFolderFragment's skeleton.
 */
public class ChoosePolicyFragment extends Fragment {
	OnPolicySelectedListener mCallback;
	/**
	 * Static and set by newInstance, as in ChooseFolderFragment. onPolicySelected writes the
	 * policy into it before handing it on.
	 */
	private static FileSyncHost hostFolder;
	private RadioButton oneWaySync, twoWaySync, timingSync, frequencySync;
	private TextView twoWaySyncTv;
	private CheckBox autoSyncChxBox, timingSyncChxBox, wifiChxBox;
	private TimePicker timePicker;
	private EditText frequencyEt;
	private Spinner frequencySpinner;
	private static final String ARG_POSITION = "position";
	private static final String MAINTAIN_FLAG = "maintainFlag";

	public static ChoosePolicyFragment newInstance(int position, FileSyncHost setfileSyncHost, boolean maintainFlag) {
		ChoosePolicyFragment f = new ChoosePolicyFragment();

		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		// maintainFlag decides whether onActivityCreated fills the widgets from the host.
		b.putBoolean(MAINTAIN_FLAG, maintainFlag);
		f.setArguments(b);
		// The host lives in the static field, not in the arguments. A recreated fragment sees
		// whichever host the last newInstance set.
		hostFolder = setfileSyncHost;
		return f;
	}
	public interface OnPolicySelectedListener {
		public void onPolicySelected(FileSyncHost p);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The activity must implement the listener, otherwise attaching fails with the
			// rethrown exception.
			mCallback = (OnPolicySelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnPolicySelectedListener");
		}
	}

	/**
	 * Copies the policy widgets into the host and hands it on before returning. Nothing happens
	 * before the view is built. An empty or invalid frequency keeps the host's frequency.
	 */
	public void onPolicySelected() {
		if (mCallback != null && hostFolder != null && twoWaySync != null) {
			hostFolder.syncType = twoWaySync.isChecked() ? FileSyncHost.BI_DIRECTIONAL : FileSyncHost.UNI_DIRECTIONAL;
			hostFolder.isAutoSync = autoSyncChxBox.isChecked();
			hostFolder.isTimingSync = timingSyncChxBox.isChecked();
			// Only the chosen timing mode's fields are written. The other mode's stored values
			// stay as they were.
			if (timingSync.isChecked()) {
				hostFolder.timingSyncType = FileSyncHost.TIMING;
				hostFolder.syncTimeHour = timePicker.getCurrentHour();
				hostFolder.syncTimeMinute = timePicker.getCurrentMinute();
			} else {
				hostFolder.timingSyncType = FileSyncHost.FREQUENCY;
				try {
					// Zero and negative numbers parse and are stored as given, e.g. "-3" stores
					// -3.
					hostFolder.frequency = Integer.parseInt(frequencyEt.getText().toString());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// The unit is stored as the spinner index into R.array.frequency_array, so the
				// order of that array is part of the stored value.
				hostFolder.frequencyUnit = frequencySpinner.getSelectedItemPosition();
			}
			hostFolder.isWifiSync = wifiChxBox.isChecked();
			mCallback.onPolicySelected(hostFolder);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		// Inflated without a parent, so no container layout parameters are applied to the root.
		return inflater.inflate(R.xml.tagandgo_config_parental_policy, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The widgets are looked up only here. Until then every widget field is null, which update
		// and onPolicySelected check for.
		View rootView = getView();
		Calendar c = Calendar.getInstance();
		oneWaySync = (RadioButton) rootView.findViewById(R.id.set_up_one_way_sync_rb);
		twoWaySync = (RadioButton) rootView.findViewById(R.id.set_up_two_way_sync_rb);
		twoWaySyncTv = (TextView) rootView.findViewById(R.id.tv_set_up_two_way_sync);
		autoSyncChxBox = (CheckBox) rootView.findViewById(R.id.set_auto_sync_checkbox);
		timingSyncChxBox = (CheckBox) rootView.findViewById(R.id.set_time_sync_checkbox);
		timingSync = (RadioButton) rootView.findViewById(R.id.set_up_sync_time_rb);
		timePicker = (TimePicker) rootView.findViewById(R.id.set_up_sync_timePicker);
		frequencySync = (RadioButton) rootView.findViewById(R.id.set_up_sync_frequency_rb);
		frequencyEt = (EditText) rootView.findViewById(R.id.set_up_sync_frequency_editText);
		frequencySpinner = (Spinner) rootView.findViewById(R.id.set_up_sync_frequency_unit_spinner);
		ArrayAdapter<CharSequence> frequencyUnitAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.frequency_array, android.R.layout.simple_spinner_item);
		frequencyUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The adapter must be set before the stored unit is selected below.
		frequencySpinner.setAdapter(frequencyUnitAdapter);
		wifiChxBox = (CheckBox) rootView.findViewById(R.id.set__wifi_sync_checkbox);
		// 24-hour view, so hours run 0..23, the same range as syncTimeHour.
		timePicker.setIs24HourView(true);

		// Editing shows the stored policy; a new profile starts from the layout defaults with the
		// picker at the current time.
		if (getArguments().getBoolean(MAINTAIN_FLAG) && hostFolder != null) {
			timingSyncChxBox.setChecked(hostFolder.isTimingSync);
			// timingSyncType 0 means a fixed daily time; any other value a repeat frequency.
			if (hostFolder.timingSyncType == FileSyncHost.TIMING) {
				frequencySync.setChecked(false);
				timingSync.setChecked(true);
				timePicker.setCurrentHour(hostFolder.syncTimeHour);
				timePicker.setCurrentMinute(hostFolder.syncTimeMinute);
			} else {
				frequencySync.setChecked(true);
				timingSync.setChecked(false);
				// The picker still starts at the current time, so switching to a daily time begins
				// there.
				timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
				frequencyEt.setText(Integer.toString(hostFolder.frequency));
				frequencySpinner.setSelection(hostFolder.frequencyUnit);
			}
			autoSyncChxBox.setChecked(hostFolder.isAutoSync);
			wifiChxBox.setChecked(hostFolder.isWifiSync);
			// syncType 1 is shown as two-way; any other value as one-way.
			oneWaySync.setChecked(hostFolder.syncType != FileSyncHost.BI_DIRECTIONAL);
			twoWaySync.setChecked(hostFolder.syncType == FileSyncHost.BI_DIRECTIONAL);
		} else {
			timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
		}
		// The mode buttons work only while timing sync is checked. Disabling keeps their checked
		// state, and onPolicySelected still reads it.
		timingSync.setEnabled(timingSyncChxBox.isChecked());
		frequencySync.setEnabled(timingSyncChxBox.isChecked());

		// The two pairs of radio buttons are not in RadioGroups, so each click clears its partner.
		oneWaySync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (oneWaySync.isChecked()) {
					twoWaySync.setChecked(false);
				}
			}
		});
		twoWaySync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (twoWaySync.isChecked()) {
					oneWaySync.setChecked(false);
				}
			}
		});
		timingSyncChxBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				timingSync.setEnabled(timingSyncChxBox.isChecked());
				frequencySync.setEnabled(timingSyncChxBox.isChecked());
			}
		});
		timingSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (timingSync.isChecked()) {
					frequencySync.setChecked(false);
				}
			}
		});
		frequencySync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (frequencySync.isChecked()) {
					timingSync.setChecked(false);
				}
			}
		});
	}

	/**
	 * Called when the local folder list changes. A folder on the external SD card forces one-way
	 * sync and disables two-way; the last folder with a path decides. With two or more storage
	 * volumes the SD path is the primary storage when the system property is 0, else the second
	 * volume. Nothing happens before the view is built.
	 */
	public void update(FileSyncHost host) {
		if (twoWaySync == null || host == null) {
			return;
		}
		Context context = twoWaySync.getContext();
		String sdPath = null;
		try {
			StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			// getVolumePaths is not public SDK API, so it is reached by reflection. Any failure
			// leaves sdPath null, and then no folder counts as external SD.
			String[] volumePaths = (String[]) sm.getClass().getMethod("getVolumePaths").invoke(sm);
			// With a single volume, sdPath stays null and two-way sync stays available.
			if (volumePaths.length >= 2) {
				Method methodState = Class.forName("android.os.SystemProperties").getMethod("getInt", String.class, int.class);
				// An unset property reads as 0, which selects primary storage.
				if ((Integer) methodState.invoke(null, "persist.sys.emmcsdcard.enabled", 0) == 0) {
					sdPath = Environment.getExternalStorageDirectory().toString();
				} else {
					sdPath = volumePaths[1];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		boolean isExternalSD = false;
		List<FileSyncFolder> folderList = host.localSyncFolder;
		if (folderList != null) {
			for (FileSyncFolder folder : folderList) {
				if (folder != null && folder.folderPath != null) {
					// Substring match: a path containing sdPath anywhere counts, not only at its
					// start.
					isExternalSD = sdPath != null && folder.folderPath.contains(sdPath);
				}
			}
		}
		if (isExternalSD) {
			// Forces one-way in the widgets only. The host's syncType changes when
			// onPolicySelected next runs.
			oneWaySync.setChecked(true);
			twoWaySync.setChecked(false);
			twoWaySync.setEnabled(false);
			twoWaySyncTv.setTextColor(context.getResources().getColor(R.color.gray));
		} else {
			// Re-enabled without rechecking it, so a one-way choice forced earlier stays until the
			// user changes it.
			twoWaySync.setEnabled(true);
			twoWaySyncTv.setTextColor(context.getResources().getColor(R.color.white));
		}
	}
}
