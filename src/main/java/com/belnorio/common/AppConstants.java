/*
 * Holds path and scheme constants. PathConstants reads App.appContext and EnvConfig.getBaseUrl
 * when the class first loads, so it must not be touched before App.attachBaseContext runs, and
 * later environment changes do not reach BASE_DIR.
 */
package com.belnorio.common;

import java.io.File;

public class AppConstants {

    public static class PathConstants {
        public static final String CORDOVA_DIR = "cordova";
        public static String BASE_DIR = EnvConfig.getBaseUrl() + File.separator;

        public static final String FILE_URL_PREFIX = "file:///";
        public static final String FILES_DIR = App.appContext.getFilesDir().getAbsolutePath();
        /**
         * Resolves to files/h5/, the parent of each unpacked bundle folder.
         */
        public static final String H5_DIR = FILES_DIR + File.separator + "h5" + File.separator;
        public static final String IONIC_DIR = FILES_DIR + File.separator + "ionic" + File.separator;
        public static final String STATIC_DIR = "static/";
        public static final String API_DIR = "api/";
        public static final String LOCAL_RESOURCE_PREFIX = "wddlocalresource:/";
    }

    public static class SchemeConstants {
        public static final String SCHEME = "belnorio://";
    }
}
