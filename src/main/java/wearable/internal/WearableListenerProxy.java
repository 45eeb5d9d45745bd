package wearable.internal;

import android.os.IBinder;

public final class WearableListenerProxy extends com.google.android.gms.internal.wearable.a_2 implements WearableListener {
    /**
     * The descriptor must equal the one WearableListenerStub passes to its superclass.
     */
    WearableListenerProxy(IBinder binder) {
        super(binder, "com.google.android.gms.wearable.internal.IWearableListener");
    }

}
