package com.vallania.sdk.flow.components;

import com.vallania.sdk.base.network.NetworkMonitorCallback;

/** The network-state listener AdRequestComponent installs: the name it uses for NetworkMonitorCallback. */
public interface DravivanNetworkChangeListener extends NetworkMonitorCallback {}
