// Stand-in of the station framework's certificate factory, over BouncyCastle's certificate builder.
package javax.baja.security.crypto;

import com.tridium.nre.security.SecurityInitializer;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.baja.nre.security.IKeyPurpose;
import javax.baja.nre.security.IX509CertificateEntry;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class X509CertificateFactory
{
  public static X509CertificateFactory getInstance() { return INSTANCE; }

  /** A certificate for the key pair, signed with its own private key. */
  public IX509CertificateEntry generateSelfSignedCert(KeyPair keyPair, String alias, String issuer, String subject,
                                                      Date notBefore, Date notAfter, IKeyPurpose purpose,
                                                      GeneralNames subjectAltNames, String unused)
    throws Exception
  {
    Provider bc = SecurityInitializer.getInstance().getCryptoProvider().getProvider();
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
      new X500Name(issuer), new BigInteger(64, new SecureRandom()), notBefore, notAfter, new X500Name(subject),
      keyPair.getPublic());
    if (purpose != null)
    {
      builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(purpose.getKeyPurposeId()));
    }
    if (subjectAltNames != null)
    {
      builder.addExtension(Extension.subjectAlternativeName, false, subjectAltNames);
    }
    String keyAlgorithm = keyPair.getPrivate().getAlgorithm();
    String signer = "SHA256with" + (keyAlgorithm.startsWith("EC") ? "ECDSA" : keyAlgorithm);
    X509Certificate cert = new JcaX509CertificateConverter().setProvider(bc).getCertificate(
      builder.build(new JcaContentSignerBuilder(signer).setProvider(bc).build(keyPair.getPrivate())));
    return () -> new X509Certificate[] { cert };
  }

  private static final X509CertificateFactory INSTANCE = new X509CertificateFactory();
}
