// Stand-in of the station framework's station key store.
package javax.baja.security.crypto;

import java.security.Key;
import java.security.cert.Certificate;

public interface IKeyStore
{
  boolean isKeyEntry(String alias) throws Exception;

  Key getKey(String alias, char[] password) throws Exception;

  void setKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws Exception;

  void deleteEntry(String alias) throws Exception;

  void save() throws Exception;
}
