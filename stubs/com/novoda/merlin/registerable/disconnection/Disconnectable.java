// Stand-in for Merlin (com.novoda.merlin): callback told when the device loses connectivity.
package com.novoda.merlin.registerable.disconnection;

public interface Disconnectable {
    void onDisconnect();
}
