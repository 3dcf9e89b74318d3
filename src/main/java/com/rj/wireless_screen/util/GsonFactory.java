package com.rj.wireless_screen.util;

public class GsonFactory {

    public static com.google.a.f create() {
        return new com.google.a.g().a().b();
    }
}
