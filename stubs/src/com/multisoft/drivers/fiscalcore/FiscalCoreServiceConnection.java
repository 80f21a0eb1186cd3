/*
 * Stand-in for the Multisoft fiscal core SDK's FiscalCoreServiceConnection: Initialize starts (or
 * joins) the one in-memory fiscal core of this process, which then loads its saved options;
 * GetCore gives it, or null before Initialize.
 */
package com.multisoft.drivers.fiscalcore;

import android.content.Context;

public class FiscalCoreServiceConnection {
    private static IFiscalCore service;
    private IFiscalCore core;

    public FiscalCoreServiceConnection(Context context) {
    }

    public void Initialize(String language, String environment) {
        if (service == null) {
            service = new IFiscalCore();
        }
        service.start();
        core = service;
    }

    public IFiscalCore GetCore() {
        return core;
    }
}
