package com.sollario.pushsdk;

import android.content.Context;
import android.net.Uri;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV2;
import com.sollario.infinity.R;

/*
 * The publisher's push API: GET dns_root + urls_pushApi with {ACTION} (register / unregister), {TOKEN} (the GCM/ADM
 * token to register, or the id issued at registration to unregister), {OS}, {APPID} and {BUNDLE_ID} replaced.
 * Register answers JSON {"id":"..."}; any answer to unregister is success. Callbacks come on the main thread.
 */
public class PushApiHelper {

    public static void registerDevice(Context context, String token, String operatingSystem, Interfaces.FinishedListener listener) {
        call(context, "register", token, operatingSystem, listener);
    }

    public static void unregisterDevice(Context context, String id, String operatingSystem, Interfaces.FinishedListener listener) {
        call(context, "unregister", id, operatingSystem, listener);
    }

    private static void call(Context context, String action, String token, String operatingSystem, final Interfaces.FinishedListener listener) {
        String url = context.getString(R.string.dns_root) + context.getString(R.string.urls_pushApi);
        url = url.replace("{ACTION}", action)
                .replace("{TOKEN}", Uri.encode(token))
                .replace("{OS}", Uri.encode(operatingSystem))
                .replace("{APPID}", Uri.encode(context.getString(R.string.config_appId)))
                .replace("{BUNDLE_ID}", Uri.encode(context.getPackageName()));

        new PS_HttpRetrieverV2(context, url, new PS_HttpRetrieverV2.HttpRetrieverListenerV2() {
            @Override
            public void finished(String result) {
                listener.finished(result);
            }

            @Override
            public void failed(DownloaderException ex) {
                listener.cancelled();
            }

            @Override
            public void cancelled() {
                listener.cancelled();
            }
        }).execute();
    }
}
