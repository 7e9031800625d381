package com.tridium.cloud.client;

import java.util.Map;

/**
 * Receives the messages that the cloud sends to the station. Callbacks are registered on the
 * BCloudConnector.
 */
public interface MessageCallback
{
  void onMessage(String messageId, byte[] payload, Map<String, String> props);
}
