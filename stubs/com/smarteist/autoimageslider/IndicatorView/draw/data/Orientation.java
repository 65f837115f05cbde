// Stand-in for the autoimageslider library's Orientation (not served by the registry; own code).
package com.smarteist.autoimageslider.IndicatorView.draw.data;

public enum Orientation { HORIZONTAL, VERTICAL }
