/*
 * Receives the device list DevicesService posts after a search pass.
 */
package com.belnenex.device;

import java.util.List;

public interface DeviceListener {
	void onDevicesFound(List<Device> devices);
}
