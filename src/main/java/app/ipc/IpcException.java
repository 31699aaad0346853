/*
 * Base checked exception of the IPC package, optionally carrying a detail message.
 */
package app.ipc;

public class IpcException extends Exception {
    public IpcException() {
        super();
    }

    public IpcException(String message) {
        super(message);
    }
}
