// Stand-in for the TrivialDrive sample's Base64 utility, handing on to java.util.Base64.
package com.example.android.trivialdrivesample.util;

public class Base64 {
    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
