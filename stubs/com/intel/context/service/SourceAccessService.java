// Stand-in for the context service API that binds this source; the real one is served by no registry.
package com.intel.context.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class SourceAccessService extends Service {
    public abstract void init(SourceEngineAccess engine);

    public abstract boolean activateContext(SubscriptionTuplet tuplet, DataSetIdent dataSet,
            SourcePublisher sourcePublisher) throws CFException;

    public abstract boolean deactivateContext(DataSetIdent dataSet) throws CFException;

    public abstract void updateContext();

    @Override
    public IBinder onBind(Intent intent) {
        // Nothing binds here: the host calls the source directly.
        return null;
    }
}
