package com.zenvevik.snipper;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE       = "com.zenvevik.snipper.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE      = "com.zenvevik.snipper.permission.MAPS_RECEIVE";
    }
}
