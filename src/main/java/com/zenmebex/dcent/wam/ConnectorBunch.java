/*
 * Groups connectors and applies init, close and connect to each one in insertion order.
 * isConnected is true if any connector is connected or merely connectable. getConnectable returns
 * the first connectable connector, or null.
 */
package com.zenmebex.dcent.wam;

import java.util.ArrayList;
import java.util.List;

public class ConnectorBunch {


    private List<Connector> _connectorList = null;

    public ConnectorBunch() {
        _connectorList = new ArrayList<Connector>();
    }

    public void add(Connector connector) {
        _connectorList.add(connector);
    }

    public boolean isConnected() {
        for (Connector connector : _connectorList) {
            // Being connectable alone counts. A bunch holding a ConnectorSocket therefore always
            // reports connected, because that class always reports connectable.
            if (connector.isConnected() || connector.isConnectable()) {
                return true;
            }
        }
        return false;
    }

    public void init() {
        for (Connector connector : _connectorList) {
            connector.init();
        }
    }

    public void close() {
        for (Connector connector : _connectorList) {
            connector.close();
        }
    }

    public Connector getConnectable() {
        for (Connector connector : _connectorList) {
            if (connector.isConnectable()) {
                return connector;
            }
        }

        return null;
    }

    public void connectAll() {
        for (Connector connector : _connectorList) {
            // The boolean result of each connect is discarded.
            connector.connect();
        }
    }
}
