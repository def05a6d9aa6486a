package com.htc.companionserviceapi;

interface ICompanionServiceCallback {
    void onFailure(int requestId, int cmdType, int failure);
    void onResponse(int requestId, int cmdType, in byte[] respData);
}
