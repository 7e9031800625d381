// Stand-in of the station framework's certificate entry: a certificate chain.
package javax.baja.nre.security;

import java.security.cert.X509Certificate;

public interface IX509CertificateEntry
{
  X509Certificate[] getCertificates();
}
