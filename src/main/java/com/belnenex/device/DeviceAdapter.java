/*
 * Backs a device list view. setDevices replaces an internal sorted copy and setSelectedName marks
 * one entry; both call notifyDataSetChanged so the list redraws. getView shows each device's label
 * and shows the check icon only when the device name equals the selected name, ignoring case.
 */
package com.belnenex.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletia.escreen.util.DeviceNumberComparator;
import com.belnenex.cvte.client.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<Device> devices = new ArrayList<Device>();
	private String selectedName = "";

	public DeviceAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setSelectedName(String selectedName) {
		this.selectedName = selectedName;
		notifyDataSetChanged();
	}

	/**
	 * Copies into the adapter's own list, so later changes to the caller's list do not show until
	 * the next call; null or empty input clears it.
	 */
	public void setDevices(List<Device> devices) {
		this.devices.clear();
		if (devices != null && devices.size() > 0) {
			this.devices.addAll(devices);
			Collections.sort(this.devices, new DeviceNumberComparator());
		}
		notifyDataSetChanged();
	}

	public int getCount() {

		return devices.size();
	}


	public Object getItem(int position) {

		return devices.get(position);
	}


	public long getItemId(int position) {

		return position;
	}


	/**
	 * Reuses a recycled row's ViewHolder from its tag instead of looking the views up again;
	 * access-point entries show the scan result's SSID, others their name.
	 */
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			v = inflater.inflate(R.layout.box_item, null);
			holder = new ViewHolder();
			holder.text = (TextView) v.findViewById(R.id.text1);
			holder.icon = (ImageView) v.findViewById(R.id.selected_icon);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		Device device = devices.get(position);
		if (device.isAp) {
			holder.text.setText(device.scanResult.SSID);
		} else {
			holder.text.setText(device.name);
		}
		holder.icon
					.setVisibility(device.name.equalsIgnoreCase(selectedName)
							? View.VISIBLE
							: View.GONE);
		return v;
	}

	class ViewHolder {
		TextView text;
		ImageView icon;
	}
}
