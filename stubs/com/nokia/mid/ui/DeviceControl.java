// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: the phone's lights
// and vibra motor, reported as a line on the console.
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void setLights(int num, int level)
    {
        System.out.println("DeviceControl: lights " + num + " set to " + level + "%");
    }

    public static void startVibra(int freq, long duration)
    {
        System.out.println("DeviceControl: vibra at " + freq + "% for " + duration + " ms");
    }
}
