package cn.wandersnail.ble.callback;

import cn.wandersnail.ble.Request;

/**
 * 请求失败时的回调
 */
public interface RequestFailedCallback extends RequestCallback{
    /**
     * 请求失败
     * @param request 请求
     * @param failType 原因
     * @param value 附带的值
     */
    @Deprecated
    default void onRequestFailed(Request request, int failType, Object value){

    };
    
    /**
     * 请求失败
     * @param request 请求
     * @param failType 原因
     * @param status 状态码
     * @param value  附带的值
     */
    void onRequestFailed(Request request, int failType, int status, Object value);
}
