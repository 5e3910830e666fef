/*
 * Sets up process-wide state at startup: the shared preferences helper, the OkGo HTTP client and
 * an init event sent through ChannelEvent. On Android Q and later it asks MdidSdkHelper for device
 * identifiers, keeps them in androidQ and then calls uploadDeviceInfo. Below Q, or when InitSdk
 * returns a listed failure code, uploadDeviceInfo runs at once without them. attachBaseContext
 * runs before onCreate, so JLibrary.InitEntry has already been called when InitSdk runs.
 */
package com.dalnotor.h5game

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import com.mibelix.channel.ChannelEvent
import com.mibelix.commanlib.ChannelData
import com.bun.miitmdid.core.JLibrary
import com.bun.miitmdid.core.MdidSdkHelper
import com.dalnotor.h5game.bean.AndroidQ
import com.dalnotor.h5game.http.HandleErrorInterceptor
import com.dalnotor.h5game.util.SharedPreferencesUtils
import com.dalnotor.h5game.util.uploadDeviceInfo
import com.dalnotor.h5game.util.queryChannelActiveState
import com.lzy.okgo.OkGo
import com.lzy.okgo.interceptor.HttpLoggingInterceptor
import java.util.logging.Level
import okhttp3.OkHttpClient

class App : Application() {

    companion object {
        /**
         * lateinit: reading it before onCreate assigns it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var sp: SharedPreferencesUtils
        /**
         * Null below Android Q, and on Q and later until the identifier callback receives a
         * supplier, so readers must handle null.
         */
        var androidQ: AndroidQ? = null
    }

    override fun onCreate() {
        super.onCreate()
        sp = SharedPreferencesUtils(this)
        //Logger日志打印
        val builder = OkHttpClient.Builder()
        // Application interceptors run in the order added, so HandleErrorInterceptor wraps the
        // logging interceptor and sees each response after it has been logged.
        builder.addInterceptor(HandleErrorInterceptor())
        val loggingInterceptor = HttpLoggingInterceptor("HttpManagerOkGo")
        loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.BODY)
        loggingInterceptor.setColorLevel(Level.INFO)
        builder.addInterceptor(loggingInterceptor)
        OkGo.getInstance().init(this)
            .setOkHttpClient(builder.build())

        //产品埋点
        ChannelEvent.onEvent(ChannelData.buildInitInAppData(this))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            // The return code comes back at once, but the identifiers arrive later in the lambda,
            // possibly on a worker thread. A null supplier leaves androidQ null and uploads
            // nothing.
            val code = MdidSdkHelper.InitSdk(this, true) { _, idSupplier ->
                idSupplier?.let {
                    androidQ = AndroidQ()
                    androidQ?.oaid = idSupplier.oaid
                    androidQ?.aaid = idSupplier.aaid
                    androidQ?.vaid = idSupplier.vaid
                    uploadDeviceInfo(this)
                }
            }
            // Only 1008614 leaves the upload to the callback; codes not listed trigger no upload
            // here.
            when (code) {
                1008612 -> {
                    Log.e("TAG_DEVICE_ID", "不支持的设备")
                    uploadDeviceInfo(this)
                }
                1008613 -> {
                    Log.e("TAG_DEVICE_ID", "加载配置文件出错")
                    uploadDeviceInfo(this)
                }
                1008611 -> {
                    Log.e("TAG_DEVICE_ID", "不支持的设备厂商")
                    uploadDeviceInfo(this)
                }
                1008614 -> {
                    Log.e("TAG_DEVICE_ID", "获取接口是异步的，结果会在回调中返回，回调执行的回调可能在工作线程")
                }
                1008615 -> {
                    Log.e("TAG_DEVICE_ID", "反射调用出错")
                    uploadDeviceInfo(this)
                }
                else -> {}
            }
        } else {
            uploadDeviceInfo(this)
        }
        queryChannelActiveState(this)
    }


    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            JLibrary.InitEntry(base)
        }
    }
}
