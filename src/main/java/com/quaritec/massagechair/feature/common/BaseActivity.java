/*
 * Base for activities that talk to CommandService. It binds the service on every resume and
 * unbinds on every pause, so each resume brings a new connection callback. That callback runs
 * initBtCmdHandler again and registers the new handler with the service.
 */
package com.quaritec.massagechair.feature.common;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class BaseActivity extends CommonActivity {

    /**
     * Stays null until the connection callback runs, so subclass code must wait for it before
     * using the service.
     */
    public CommandService mService;
    public BtCmdHandler btCmdHandler;

    public ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            handleServiceConnected(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * initBtCmdHandler must assign btCmdHandler before it is passed on, so these last two steps
     * must keep their order.
     */
    public void handleServiceConnected(IBinder service) {
        CommandService.LocalBinder binder = (CommandService.LocalBinder) service;
        mService = binder.getService();
        initBtCmdHandler();
        mService.setBtCmdHandler(btCmdHandler);
    }

    public abstract void initBtCmdHandler();

    @Override
    protected void onResume() {
        super.onResume();
        bindService(CommandService.newIntent(this), mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindService(mConnection);
    }
}
