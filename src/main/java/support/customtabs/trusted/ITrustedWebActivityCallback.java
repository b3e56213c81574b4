/*
 * Declares a Binder callback interface with the usual Stub and Proxy pair. Stub.asInterface turns
 * an IBinder into this interface. It returns the local object when the binder exposes the
 * interface under the given descriptor. Otherwise it wraps the binder in a Proxy that holds the
 * remote reference.
 */
package support.customtabs.trusted;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ITrustedWebActivityCallback extends IInterface {
    
    public static abstract class Stub extends Binder implements ITrustedWebActivityCallback {
        
        public static class Proxy implements ITrustedWebActivityCallback {
            
            public IBinder mRemote;
            
            public Proxy(IBinder remote) {
                mRemote = remote;
            }
            
            @Override
            public IBinder asBinder() {
                return mRemote;
            }
        }
        
        public static ITrustedWebActivityCallback asInterface(IBinder obj) {
            // A null binder gives null, so callers must check the result.
            if (obj == null) return null;
            
            IInterface iin = obj.queryLocalInterface("android.support.customtabs.trusted.ITrustedWebActivityCallback");
            
            if (iin instanceof ITrustedWebActivityCallback) {
                return (ITrustedWebActivityCallback) iin;
            } else {
                return new Stub.Proxy(obj);
            }
        }
    }
    
}
