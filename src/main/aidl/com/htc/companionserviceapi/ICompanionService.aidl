package com.htc.companionserviceapi;

import com.htc.companionserviceapi.ICompanionServiceCallback;

interface ICompanionService {
    void registerCallback(ICompanionServiceCallback callback);
    void sendRequest(int requestId, int cmdType, in byte[] cmdData);
}
