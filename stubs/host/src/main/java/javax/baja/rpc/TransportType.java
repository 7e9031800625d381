// Stand-in of the station framework's RPC declaration.
package javax.baja.rpc;

public enum TransportType { box }
