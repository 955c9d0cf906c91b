package com.IxleTia.bujari.temav05;

public final class Manifest {
    public static final class permission {
        //This declares your application's (only) custom permission.
        public static final String C2D_MESSAGE = "com.example.converter.temav05.permission.C2D_MESSAGE";
    }
}
