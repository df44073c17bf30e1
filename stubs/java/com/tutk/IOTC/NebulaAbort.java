// Stand-in for the P2P SDK's Nebula abort handle (see StandInDevice): abort() makes the blocking
// Nebula calls given this handle return early with a negative code.
package com.tutk.IOTC;

public class NebulaAbort {
    volatile boolean aborted;

    public void abort() {
        synchronized (StandInDevice.LOCK) {
            aborted = true;
            StandInDevice.LOCK.notifyAll();
        }
    }
}
