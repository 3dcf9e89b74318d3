/*
 * Builds a Gson instance that serializes and deserializes only fields marked with @Expose.
 */
package com.rj.wireless_screen.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonFactory {

    public static Gson create() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }
}
