// Stand-in of the host's "cloudConfig:CertObject" agent: it holds the cloud's certificate (Base64
// DER), and its extractPublicKey action answers the Base64 encoded public key of that certificate.
package com.tridium.cloudconfig;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCertObject extends BComponent
{
  public static final Property certificate = newProperty(0, "", null);
  public String getCertificate() { return getString(certificate); }
  public void setCertificate(String v) { setString(certificate, v, null); }

  public static final Action extractPublicKey = newAction(0, null);

  public static final Type TYPE = Sys.loadType(BCertObject.class);

  @Override
  public Type getType() { return TYPE; }

  public BString doExtractPublicKey() throws Exception
  {
    byte[] der = Base64.getDecoder().decode(getCertificate());
    return BString.make(Base64.getEncoder().encodeToString(
      CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)).getPublicKey().getEncoded()));
  }
}
