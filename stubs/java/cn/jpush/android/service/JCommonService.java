// Stand-in for JPush's common service (cn.jpush.android.service.JCommonService, JPush Android SDK): no registry
// serves the Android SDK and its push connection cannot run here. A service that offers no binding.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
