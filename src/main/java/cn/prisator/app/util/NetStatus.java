/*
 * Reports connectivity by asking ConnectivityManager about the Wi-Fi and mobile networks. The
 * instance method answers yes or no, and the static overload names the connected type.
 */
package cn.prisator.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetStatus {
 
    private Context context;
 
    public NetStatus(Context context) {
        this.context = context;
    }
 
    public Boolean GetNetStatus() {
        /**
         * 最终判断状态是否联网，如果有一个网络状态是“联网”的，则应判为“联网”
         * */
        Boolean netState = false;
        ConnectivityManager cwjManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
 
 
        // 判断WIFI
        NetworkInfo wifiInfo = cwjManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Each network is checked on its own, so either one being CONNECTED makes the result true;
        // a null NetworkInfo counts as not connected.
        if (wifiInfo != null && NetworkInfo.State.CONNECTED == wifiInfo.getState()) {
            netState = true;
        }
 
        // 判断3G
        NetworkInfo gprsInfo = cwjManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (gprsInfo != null && NetworkInfo.State.CONNECTED == gprsInfo.getState()) {
            netState = true;
        }
 
        return netState;
    }
    
         //如果是静态的方法，则可以直接调用
            public static String GetNetStatus(Context context) {
                /*
                 * 最终判断状态是否联网，如果有一个网络状态是“联网”的，则应判为“联网”
                 * */
                String netState ="";
                ConnectivityManager cwjManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
         
         
                // 判断WIFI
                NetworkInfo wifiInfo = cwjManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if(wifiInfo != null && NetworkInfo.State.CONNECTED == wifiInfo.getState()) {
                    netState = "WIFI";
                }
         
                // 判断3G   
                NetworkInfo gprsInfo = cwjManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // Mobile is checked last and overwrites "WIFI", so with both connected the result
                // is "MOBILE"; with neither it stays the empty string.
                if(gprsInfo != null && NetworkInfo.State.CONNECTED == gprsInfo.getState()) {
                    netState = "MOBILE";
                }
         
                return netState;
            }
}
