/*
 * Groups named int constants into nested classes by kind: drawable, layout, misc, view and string.
 * There are no methods; other code reads the fields directly.
 */
package com.belnorio.scan;

public final class ScanIds {
    public static final class DrawableIds {
        /**
         * Assigned in a static block, so this is not a compile-time constant: javac does not
         * inline it into other classes, and it cannot serve as a case label.
         */
        public static final int qrcode_scan_line;

        static {
            qrcode_scan_line = 2130838019;
        }
    }

    public static final class LayoutIds {
        public static final int activity_barcode_scan;

        static {
            activity_barcode_scan= 2130903071;
        }
    }

    public static final class MiscIds {
        /**
         * Initialised in the declaration, so these are compile-time constants copied into
         * referencing classes and usable as case labels; changing one requires recompiling its
         * users.
         */
        public static final int about_version_code = 2131689472;
        public static final int auto_focus = 2131689477;
        public static final int decode = 2131689486;
        public static final int decode_failed = 2131689487;
        public static final int decode_succeeded = 2131689488;
        public static final int encode_failed = 2131689489;
        public static final int encode_succeeded = 2131689490;
        public static final int gridview = 2131689491;
        public static final int launch_product_query = 2131689494;
        public static final int preview_view = 2131689651;
        public static final int quit = 2131689499;
        public static final int restart_preview = 2131689545;
        public static final int return_scan_result = 2131689546;
        public static final int search_book_contents_failed = 2131689547;
        public static final int search_book_contents_succeeded = 2131689548;
        public static final int split = 2131689549;
        public static final int viewfinder_view = 2131689652;
        public static final int webview = 2131689555;
    }

    public static final class ViewIds {
        /**
         * Blank finals, each of which the static block below must assign exactly once.
         */
        public static final int possible_result_points;
        public static final int result_view;
        public static final int viewfinder_mask;

        static {
            possible_result_points = 2131558559;
            result_view = 2131558632;
            viewfinder_mask = 2131558659;
        }
    }
    public static final class StringIds {
        public static final int scan_text;

        static {
            scan_text = 2131230999;
        }
    }
}
