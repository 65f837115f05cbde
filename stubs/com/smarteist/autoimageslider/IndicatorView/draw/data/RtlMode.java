// Stand-in for the autoimageslider library's RtlMode (not served by the registry; own code).
package com.smarteist.autoimageslider.IndicatorView.draw.data;

public enum RtlMode { On, Off, Auto }
