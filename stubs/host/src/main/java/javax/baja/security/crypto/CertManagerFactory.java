// Stand-in of the station framework's certificate manager: the station's key store is a
// BouncyCastle BKS file (it keeps public-key entries too) in the station folder, named by the
// setting station.home (default "station").
package javax.baja.security.crypto;

import com.tridium.nre.security.SecurityInitializer;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CertManagerFactory
{
  public static CertManagerFactory getInstance() { return INSTANCE; }

  /** The key store of the current station folder, loaded once and shared. */
  public IKeyStore getKeyStore() throws Exception
  {
    Path file = Path.of(System.getProperty("station.home", "station"), "keystore.bks").toAbsolutePath();
    IKeyStore ks = stores.get(file);
    if (ks == null)
    {
      KeyStore store = KeyStore.getInstance("BKS", SecurityInitializer.getInstance().getCryptoProvider().getProvider());
      if (Files.exists(file))
      {
        try (InputStream in = Files.newInputStream(file)) { store.load(in, PASSWORD); }
      }
      else
      {
        store.load(null, null);
      }
      ks = new BksKeyStore(file, store);
      stores.put(file, ks);
    }
    return ks;
  }

  private static final class BksKeyStore implements IKeyStore
  {
    BksKeyStore(Path file, KeyStore store)
    {
      this.file = file;
      this.store = store;
    }

    public synchronized boolean isKeyEntry(String alias) throws Exception { return store.isKeyEntry(alias); }

    public synchronized Key getKey(String alias, char[] password) throws Exception { return store.getKey(alias, password); }

    public synchronized void setKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws Exception
    {
      store.setKeyEntry(alias, key, password, chain);
    }

    public synchronized void deleteEntry(String alias) throws Exception { store.deleteEntry(alias); }

    public synchronized void save() throws Exception
    {
      Files.createDirectories(file.getParent());
      try (OutputStream out = Files.newOutputStream(file)) { store.store(out, PASSWORD); }
    }

    private final Path file;
    private final KeyStore store;
  }

  private final Map<Path, IKeyStore> stores = new ConcurrentHashMap<>();
  private static final char[] PASSWORD = "station".toCharArray();
  private static final CertManagerFactory INSTANCE = new CertManagerFactory();
}
