/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DeviceControl (no registry serves it).
 * The backlight is a device that an emulator does not have, so setting it does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void setLights(int num, int level)
    {
    }
}
