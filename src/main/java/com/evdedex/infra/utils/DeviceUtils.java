package com.evdedex.infra.utils;

public class DeviceUtils {
    public static final DeviceUtils INSTANCE = new DeviceUtils();

    private DeviceUtils() {
    }

    public String getOsName() {
        return "Android";
    }
}
