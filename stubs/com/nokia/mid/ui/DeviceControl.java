// Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The vibra is a device:
// this one prints a line with its arguments, so a run shows when the game vibrated.
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void startVibra(final int frequency, final long duration)
	{
		System.out.println("startVibra " + frequency + " " + duration);
	}
}
