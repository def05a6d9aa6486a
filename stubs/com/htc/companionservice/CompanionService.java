// Stand-in for the companion service (package com.htc.gatthmdservice), which speaks to the
// headset: it keeps the registered callback and answers each request with its own data.
package com.htc.companionservice;

import com.htc.companionserviceapi.ICompanionService;
import com.htc.companionserviceapi.ICompanionServiceCallback;

import android.os.RemoteException;

public class CompanionService extends ICompanionService.Stub {
    private ICompanionServiceCallback mCallback;

    @Override
    public void registerCallback(ICompanionServiceCallback callback) {
        mCallback = callback;
    }

    @Override
    public void sendRequest(int requestId, int cmdType, byte[] cmdData) throws RemoteException {
        mCallback.onResponse(requestId, cmdType, cmdData);
    }
}
