package com.rj.wireless_screen.util;

public class GsonFactory {

    public static com.google.gson.Gson create() {
        return new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }
}
