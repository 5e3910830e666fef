/*
 * Polls the order report endpoint every 15 seconds for up to 10 minutes after a purchase. Once the
 * server returns a positive amount, it sends a pay event through ChannelEvent and cancels itself.
 * Each tick makes one POST, and when the time runs out onFinish does nothing.
 */
package com.dalnotor.h5game.task

import android.content.Context
import android.os.CountDownTimer

import com.mibelix.channel.ChannelEvent
import com.mibelix.commanlib.ChannelData
import com.dalnotor.h5game.bean.ReportPurchaseBean
import com.dalnotor.h5game.http.JsonCallback
import com.dalnotor.h5game.http.LzyResponse
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.HttpHeaders
import com.lzy.okgo.model.Response

/**
 * 600,000 ms total at a 15,000 ms interval gives about 40 onTick calls, the first right after
 * start(), unless cancelled earlier.
 */
class ReportPurchaseEventTimer(val context: Context, var channel: String?, var orderNo: String, var auth: String? = null) : CountDownTimer(1000L * 60 * 10, 1000L * 15) {
    override fun onFinish() = Unit

    override fun onTick(millisUntilFinished: Long) {
        queryOrderStatus()
    }

    private fun queryOrderStatus() {
        val commonHeaders = OkGo.getInstance().commonHeaders
        // The Authorization common header is replaced only when it is missing or differs from
        // auth; common headers go on every later OkGo request, not just this one.
        if (commonHeaders == null || commonHeaders["Authorization"] == null || commonHeaders["Authorization"] != auth) {
            OkGo.getInstance().addCommonHeaders(HttpHeaders("Authorization", auth))
        }
        OkGo.post<LzyResponse<ReportPurchaseBean>>("https://api.game-host.example/v1/order/sdk/report")
            .params("order_num", orderNo)
            .params("channel", channel?:"unknown")
            .execute(object : JsonCallback<LzyResponse<ReportPurchaseBean>>() {
                override fun onSuccess(response: Response<LzyResponse<ReportPurchaseBean>>) {
                    val data = response.body().data
                    // Converts to cents, e.g. money 6 gives 600, sent as "600"; zero or less
                    // leaves the timer running so the next tick asks again.
                    val moneyCents = data.money * 100
                    if (moneyCents > 0) {
                        ChannelEvent.onEvent(ChannelData.buildOnPayData(context, moneyCents.toInt().toString()))
                        cancel()
                    }
                }
            })
    }
}
