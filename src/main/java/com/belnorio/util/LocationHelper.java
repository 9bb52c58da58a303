/*
 * Gets one location fix through the AMap client and keeps it in ExpiringCache for three minutes,
 * so requestLocation can answer from memory. Each request builds the client lazily, and the fix or
 * error goes to the LocationCallback. stopLocation then destroys the client, so the next request
 * starts afresh.
 */
package com.belnorio.util;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.belnorio.common.App;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LocationHelper {


    /**
     * May be null; every callback checks it before use.
     */
    private LocationCallback listener;

    public interface LocationCallback {

        /**
         * 定位成功
         */
        void onLocationSuccess(AMapLocation amapLocation);

        /**
         * 定位失败
         */
        void onLocationFailed(AMapLocation amapLocation);
    }

    /**
     * 定位相关
     */
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;

    /**
     * Builds the client and its options only when absent. The result listener is attached only
     * when a new option is made, and stopLocation clears both together.
     */
    private void initLocation() {
        if (locationClient == null)
            locationClient = new AMapLocationClient(App.appContext);

        if (locationOption == null) {
            locationOption = new AMapLocationClientOption();

            locationClient.setLocationListener(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation amapLocation) {
                    // Error code 0 means success: the fix is cached under "location" for 3 * 60 *
                    // 1000 = 180000 ms before the listener hears of it.
                    if (amapLocation.getErrorCode() == 0) {
                        //定位成功回调信息，设置相关消息
                        amapLocation.getLocationType();
                        amapLocation.getLatitude();
                        amapLocation.getLongitude();
                        amapLocation.getAccuracy();

                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//定位时间
                        Date date = new Date(amapLocation.getTime());
                        df.format(date);

                        /**
                         * 更新地址到内存缓存。
                         */
                        ExpiringCache.put(
                                "location",
                                amapLocation,
                                3 * 60 * 1000L);//保存记录最近一个位置3分钟

                        if (listener != null) {
                            listener.onLocationSuccess(amapLocation);
                        }
                    } else {
                        // A failure is logged with its code and text, and the listener gets the
                        // same location object to inspect.
                        Logger.error("AmapError", "location Error, ErrCode:" + amapLocation.getErrorCode() + ", errInfo:" + amapLocation.getErrorInfo());

                        if (listener != null) {
                            listener.onLocationFailed(amapLocation);
                        }
                    }

                    // One-shot use: the client is torn down after success and after failure alike.
                    stopLocation();
                }
            });

            //设置定位模式为Hight_Accuracy高精度模式
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            locationOption.setInterval(2000L);

            locationOption.setNeedAddress(true);
            locationOption.setOnceLocation(true);

            locationClient.setLocationOption(locationOption);//设置定位参数
        }
    }

    public void setListener(LocationCallback listener) {
        this.listener = listener;
    }

    /**
     * A cached fix answers at once only when a listener is set; with no listener the code falls
     * through and starts a fresh fix.
     */
    public void requestLocation() {
        Object cache = ExpiringCache.get("location");
        if (cache != null) {
            AMapLocation amapLocation = (AMapLocation) cache;
            if (listener != null) {
                listener.onLocationSuccess(amapLocation);
                return;
            }
        }

        initLocation();
        locationClient.startLocation();
    }

    /**
     * Nulling both fields makes initLocation build a new client and re-attach the listener on the
     * next request.
     */
    private void stopLocation() {
        locationClient.stopLocation();
        locationClient.onDestroy();

        locationClient = null;
        locationOption = null;
    }
}
