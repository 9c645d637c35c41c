/*
 * Receives JPush's results for alias, tag, tag-check and mobile-number operations. Each result
 * goes first to the PushManager singleton and then to the base receiver. Only alias results are
 * also logged.
 */
package com.belvivo.dataschool;

import android.content.Context;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.belvivo.dataschool.util.DsLog;

public class    MyJPushMessageReceiver      extends JPushMessageReceiver
{
    private static final String TAG         = MyJPushMessageReceiver.class.getSimpleName();

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage)
    {
        DsLog.logInfo(TAG, "onAliasOperatorResult");
        // Every override forwards to PushManager before calling super, so PushManager always sees
        // a result before the base class handles it.
        PushManager.getInstance().onAliasOperatorResult(context, jPushMessage);
        super.onAliasOperatorResult(context, jPushMessage);
    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage)
    {
        PushManager.getInstance().onCheckTagOperatorResult(context, jPushMessage);
        super.onCheckTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage)
    {
        PushManager.getInstance().onMobileNumberOperatorResult(context, jPushMessage);
        super.onMobileNumberOperatorResult(context, jPushMessage);
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage)
    {
        PushManager.getInstance().onTagOperatorResult(context, jPushMessage);
        super.onTagOperatorResult(context, jPushMessage);
    }
}
