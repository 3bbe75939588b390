package com.zalletia.escreen.util;

import com.belnenex.device.Device;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Orders devices by the number in their names ("Box 2" before "Box 10"), then by name.
 */
public class DeviceNumberComparator implements Comparator<Device> {
	private static final Pattern NUMBER = Pattern.compile("\\d+");

	@Override
	public int compare(Device a, Device b) {
		Matcher ma = NUMBER.matcher(a.name);
		Matcher mb = NUMBER.matcher(b.name);
		if (ma.find() && mb.find()) {
			// Only the first run of digits counts, compared as numbers. If either name has no
			// digits, only the names are compared.
			int c = Long.compare(Long.parseLong(ma.group()), Long.parseLong(mb.group()));
			if (c != 0) {
				return c;
			}
		}
		return a.name.compareToIgnoreCase(b.name);
	}
}
