/*
 * Because cancel comes from another thread, anything it changes is shared with the thread still
 * running the UDx.
 */
package com.nortebex.sdk;

/**
 * <p>
 * A UDx object that the server can cancel while it runs. cancel() is called on another thread.
 * </p>
 */
public interface UDXObjectCancelable {

    void cancel(ServerInterface srvInterface);
}
