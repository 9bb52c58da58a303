/*
 * Relays tab events from plugin threads to a single registered listener through static methods.
 * The host registers with setListener and removes itself with clearListener. Events sent while no
 * listener is set are dropped. The listener's methods run on the sending thread, not on the main
 * thread.
 */
package com.belnorio.asset;

/**
 * 把js插件（非UI线程）发来的tab事件转给首页MainActivity
 */
public class LogDispatcher {

    /**
     * tab事件的接收者
     */
    public interface LogListener {
        /**
         * @param switchTab true表示切换到index对应的tab，false表示在index对应的tab上显示数目count
         */
        void onState(boolean switchTab, int index, int count);

        /**
         * 在tabId对应的tab中打开tabUrl
         */
        void onLog(String tabId, String tabUrl);
    }

    // Set on the main thread and read from plugin threads.
    private static volatile LogListener listener;

    private LogDispatcher() {
    }

    public static void setListener(LogListener logListener) {
        listener = logListener;
    }

    public static void clearListener() {
        listener = null;
    }

    /**
     * 切换tab或更新tab气泡数目；没有接收者时不做处理
     */
    public static void dispatchState(boolean switchTab, int index, int count) {
        // The field is read once into a local, so a clearListener on another thread between the
        // null check and the call cannot cause a NullPointerException.
        LogListener current = listener;
        if (current != null) {
            current.onState(switchTab, index, count);
        }
    }

    /**
     * 在指定tab中打开链接；没有接收者时不做处理
     */
    public static void dispatchLog(String tabId, String tabUrl) {
        LogListener current = listener;
        if (current != null) {
            current.onLog(tabId, tabUrl);
        }
    }
}
