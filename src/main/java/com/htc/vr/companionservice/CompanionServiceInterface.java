/*
 * Binds to a remote companion service over Android binder, registers a callback stub with it,
 * forwards requests to it and hands each reply or failure to one registered listener. Callers are
 * expected to get the instance, call setContext, then bindCompanionService; sendRequest only
 * reaches the service after onServiceConnected has stored it. The stored service reference is the
 * shared state: it is set on connect, cleared on disconnect, and read by sendRequest and
 * checkIsServiceConnected.
 */
package com.htc.vr.companionservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.htc.companionserviceapi.ICompanionService;
import com.htc.companionserviceapi.ICompanionServiceCallback;

public class CompanionServiceInterface {
    private final static String TAG = "CompanionServiceInterface";
    /**
     * Created on the first getInstance call; the constructor is public, so separately constructed
     * instances have their own connection and listener.
     */
    private static CompanionServiceInterface mInstance = null;

    public interface ResponseListener {
        void onResponse(int requestId, int cmdType, ResponseData responseData);
        void onFailure(int requestId, int cmdType, int failure);
    }

    /**
     * Holds one listener only; each setResponseListener call replaces the previous one, and while
     * it is null replies are just logged and dropped.
     */
    private ResponseListener mResponseListener;

    public class ResponseData {
        // Raw response bytes; the caller is responsible for decoding them
        public byte[] buffer;

        public ResponseData(byte[] data){
            buffer = data;
        }
    };

    /**
     * Null until the service connects and callback registration succeeds, and null again after a
     * disconnect.
     */
    ICompanionService mCompanionService;

    private Context mContext = null;

    ServiceConnection mCompanionServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.i(TAG, "CompanionService Connected, registerCallback begin");
            ICompanionService service = ICompanionService.Stub.asInterface(binder);
            try {
                service.registerCallback(mCompanionServiceCallback);
                // Assigned only after registerCallback returns, so if registration throws, the
                // service stays unset and checkIsServiceConnected keeps reporting false.
                mCompanionService = service;
            } catch (RemoteException e) {
                Log.e(TAG, "mCompanionService.registerCallback fail:" + e.toString());
            }
            Log.i(TAG, "CompanionService Connected, registerCallback end");
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "CompanionService Disconnected");
            mCompanionService = null;
        }
    };

    /**
     * Both callbacks catch any exception thrown by the listener and log it, so listener errors
     * never leave these binder callback methods.
     */
    ICompanionServiceCallback mCompanionServiceCallback = new ICompanionServiceCallback.Stub() {

        @Override
        public void onFailure(int requestId, int cmdType, int failure) throws RemoteException {
            Log.i(TAG, "onFailure requestId=" + requestId + " cmdType=" + cmdType + " failureType=" + failure);
            if(mResponseListener != null) {
                try {
                    mResponseListener.onFailure(requestId, cmdType, failure);
                } catch (Exception e) {
                    Log.e(TAG, "ResponseListener callback fail:" + e.toString());
                }
            } else {
                Log.w(TAG, "no ResponseListener found for requestId=" + requestId);
            }
        }

        @Override
        public void onResponse(int requestId, int cmdType, byte[] respData) throws RemoteException {
            Log.i(TAG, "onResponse requestId=" + requestId + " cmdType=" + cmdType + " respDataSize=" + respData.length);
            if(mResponseListener != null) {
                try {
                    ResponseData responseData = new ResponseData(respData);
                    mResponseListener.onResponse(requestId, cmdType, responseData);
                } catch (Exception e) {
                    Log.e(TAG, "ResponseListener callback fail:" + e.toString());
                }
            } else {
                Log.w(TAG, "no ResponseListener found for requestId=" + requestId);
            }
        }
    };

    public CompanionServiceInterface(){
        Log.i(TAG, "constructor");
    }

    public static CompanionServiceInterface getInstance(){
        Log.i(TAG, "getInstance()");
        if(mInstance == null){
            mInstance = new CompanionServiceInterface();
        }
        return mInstance;
    }

    public void setResponseListener(ResponseListener listener){
        Log.i(TAG, "setResponseListener()");
        mResponseListener = listener;
    }

    public void setContext(Context context){
        Log.i(TAG, "setContext()");
        mContext = context;
    }

    public void bindCompanionService(){
        try {
            Intent intent = new Intent();
            intent.setClassName("com.htc.gatthmdservice", "com.htc.companionservice.CompanionService");
            // If setContext was never called, mContext is null and the resulting exception is
            // caught and logged, so no bind happens. BIND_AUTO_CREATE lets the system start the
            // service if it is not running.
            mContext.bindService(intent, mCompanionServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.e(TAG, "bind CompanionService fail:" + e.toString());
        }
    }

    public void sendRequest(int requestId, int cmdType, byte[] cmdData){
        try {
            Log.i(TAG, "sendRequest requestId=" + requestId + " cmdType=" + cmdType + " cmdDataSize=" + cmdData.length);
            // Results come back asynchronously through the listener, matched by requestId. If the
            // service is not connected the call throws, is logged, and the request is dropped
            // without notifying the listener.
            mCompanionService.sendRequest(requestId, cmdType, cmdData);
        } catch (Exception e) {
            Log.e(TAG, "sendRequest fail:" + e.toString());
        }
    }

    public boolean checkIsServiceConnected(){
        return mCompanionService != null;
    }
}
