/*
 * Wraps one Context's start, bind, unbind and stop of DialerService. The bound instance comes
 * later, through the connection callback, so getService and getServiceHandler return null until
 * that happens and again after unbind.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

/**
 * Starts, binds and stops DialerService for a screen, and hands out the bound service and its
 * message handler.
 */
public final class DialerServiceHelper {
    private final Context context;
    private DialerService service;
    /**
     * Holds what bindService returned; unbind calls unbindService only when this is true, so a
     * second unbind does nothing.
     */
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((DialerService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public DialerServiceHelper(Context context) {
        this.context = context;
    }

    /**
     * The service is started as well as bound, so it keeps running after this screen unbinds.
     */
    public DialerServiceHelper start() {
        context.startService(new Intent(context, DialerService.class));
        return bind();
    }

    public DialerServiceHelper bind() {
        bound = context.bindService(new Intent(context, DialerService.class), connection, Context.BIND_AUTO_CREATE);
        return this;
    }

    public void unbind() {
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        service = null;
    }

    public void stop() {
        unbind();
        context.stopService(new Intent(context, DialerService.class));
    }

    /**
     * Only unbinds, so a started service keeps running; stop also stops it.
     */
    public void shutdown() {
        unbind();
    }

    public DialerService getService() {
        return service;
    }

    public Handler getServiceHandler() {
        return service == null ? null : service.getServiceHandler();
    }
}
