/*
 * Handles an install referrer broadcast. It URL-decodes the "referrer" extra, stores its
 * access_key query value in the shared "pref" preferences under "clavekey", then rebroadcasts the
 * decoded referrer as com.lanrodex.INSTALL_REFERRER to receivers holding com.lanrodex.PRIVATE.
 */
package com.lanrodex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.net.URLDecoder;
import java.util.Map;

public class InstallReferrerReceiver extends BroadcastReceiver {
    //Obtiene el Referrer de la Intent
    private SharedPreferences prefs = null;
    private SharedPreferences.Editor editor;
    private void storeAccessKey(Context context, String referrer) {
        // Store the access key taken from the referrer parameters.
        prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // The referrer is treated as a query string that Utils.parseQuery splits into name/value
        // pairs. commit writes synchronously, so the key is on disk before onReceive returns.
        Map<String, String> params = Utils.parseQuery(referrer);
        String clave = params.get("access_key");

        editor.putString("clavekey", clave);
        editor.commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any failure, in decoding or in storing, is swallowed; a failure before the rebroadcast
        // means none is sent.
        try {
            // Decodificar el referido
            String referrer = URLDecoder.decode(intent.getStringExtra("referrer"), "UTF-8");
            // Comprueba que no reciba un referido vacío
            if(referrer !=null && !referrer.isEmpty()) {
                storeAccessKey(context, referrer);
            }

            // Reenviar el referido en un nuevo broadcast, solo a quien tenga el permiso privado
            Intent broadcastIntent = new Intent("com.lanrodex.INSTALL_REFERRER");
            // The rebroadcast also happens for an empty referrer, which then carries the empty
            // string.
            broadcastIntent.putExtra("referrer", referrer);
            context.sendBroadcast(broadcastIntent, "com.lanrodex.PRIVATE");
        }catch (Exception e) {
                /* Do Nothing */
        }
    }
}
// *Fin declaración clase InstallReferrerReceiver
