// Stand-in for Merlin (com.novoda.merlin): callback told when the device gains connectivity.
package com.novoda.merlin.registerable.connection;

public interface Connectable {
    void onConnect();
}
