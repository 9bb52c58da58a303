// Stand-in for the Qupai SDK: hands out the record service (see QupaiService).
package com.duanqu.qupai.sdk.android;

import android.content.Context;

public final class QupaiManager {

    private static QupaiService service;

    /**
     * One service per process, bound to the application context.
     */
    public static synchronized QupaiService getQupaiService(Context context) {
        if (service == null) {
            service = new QupaiService(context.getApplicationContext());
        }
        return service;
    }
}
