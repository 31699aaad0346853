package app.ipc;

import android.os.IBinder;
import android.os.RemoteException;

import java.io.IOException;

/**
 * A <code>BinderConverter</code> provides a way to translate a raw binder to a concrete service.
 *
 * @param <T> the concrete type of the service.
 */
interface BinderConverter<T> {

    /**
     * Converts the binder <code>binder</code> to the desired service.
     *
     * @param binder the raw binder.
     * @return the desired service.
     */
    T convert(IBinder binder) throws RemoteException, IpcException, IOException;
}
