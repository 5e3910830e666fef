/*
 * Reads JSON assets into Gson beans and decides, once per cache directory, whether channel
 * reporting is on. initUploadState rolls a number in 0..100 against the config's report_percent
 * and records the result in marker files. Later calls return the stored decision until the cache
 * is cleared.
 */
package com.mibelix.commanlib

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader

class ConfigUtils {
    companion object {
        /** The channel config asset, read by isTencent and the Toutiao channel's report draw. */
        const val CHANNEL_CONFIG = "channel_config.json"

        fun isTencent(context: Context) =
            readAssetsJsonConfig(context, CHANNEL_CONFIG, ChannelConfigBean::class.java)?.channel == "tencent"

        /**
         * Lines are joined without separators, which JSON tolerates. A missing asset returns null,
         * but malformed JSON throws from Gson.
         */
        fun <T> readAssetsJsonConfig(context: Context, fileName: String, clazz: Class<T>): T? {
            val content = StringBuilder()
            try {
                BufferedReader(InputStreamReader(context.assets.open(fileName))).use { bf ->
                    var line = bf.readLine()
                    while (line != null) {
                        content.append(line)
                        line = bf.readLine()
                    }
                }
            } catch (e: IOException) {
                return null
            }
            return Gson().fromJson(content.toString(), clazz)
        }

        @Throws(IOException::class)
        fun initUploadState(context: Context, configFileName: String, channelBeanCls: Class<out ProbabilityBean>): Boolean {
            //按配置的几率随机决定是否上报，结果记录在缓存目录的标记文件中
            //true报，false不报；ignore_probability 存在时总是上报
            val dir = context.cacheDir
            val uploadFlagFile = File(dir, "upload_flag")
            val neverIgnoreProbabilityFlag = File(dir, "ignore_probability")
            return if (neverIgnoreProbabilityFlag.exists()) {
                true
            } else {
                if (!uploadFlagFile.exists()) {
                    // Math.random() is below 1, so this is 0..100 inclusive. With report_percent
                    // 30, 31 of 101 values pass (about 31%); 100 always passes and 0 passes only
                    // on a roll of 0.
                    val random = (Math.random() * 101).toInt()
                    //获取渠道配置，确定上报几率
                    val channelBean = readAssetsJsonConfig(context, configFileName, channelBeanCls)
                    if (channelBean != null) {
                        Log.e("PROBABILITY", "random: $random")
                        if (random <= channelBean.report_percent) {
                            if (!uploadFlagFile.exists()) uploadFlagFile.createNewFile()
                            FileWriter(uploadFlagFile).use { it.write(true.toString()) }
                            //标记为总是上报
                            FileWriter(neverIgnoreProbabilityFlag).use { it.write(true.toString()) }
                            true
                        } else {
                            // A false result writes only upload_flag, so it sticks until the cache
                            // is cleared.
                            FileWriter(uploadFlagFile).use { it.write(false.toString()) }
                            false
                        }
                    } else {
                        // Without a config no marker is written, so the next call rolls again.
                        false
                    }
                } else {
                    //读取上报标记文件，决定是否上报
                    FileReader(uploadFlagFile).use { it.readText() } == true.toString()
                }
            }
        }
    }
}
