// Stand-in of the station framework's key purpose: the extended key usage of a certificate.
package javax.baja.nre.security;

import org.bouncycastle.asn1.x509.KeyPurposeId;

public interface IKeyPurpose
{
  IKeyPurpose CLIENT_CERT = () -> KeyPurposeId.id_kp_clientAuth;

  KeyPurposeId getKeyPurposeId();
}
