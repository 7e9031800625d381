// Stand-in of the station framework's lexicon: a module's texts by key, read from the module's
// resources (the "module.lexicon" beside a class, or "/<module>.lexicon" for a module name).
package javax.baja.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class Lexicon
{
  public static Lexicon make(Class<?> cls) { return new Lexicon(cls.getResourceAsStream("module.lexicon")); }

  public static Lexicon make(String module) { return new Lexicon(Lexicon.class.getResourceAsStream("/" + module + ".lexicon")); }

  private Lexicon(InputStream in)
  {
    if (in == null) { throw new IllegalStateException("Lexicon not found"); }
    try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8))
    {
      texts.load(r);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  /** The text for the key, or the key itself when the lexicon has none. */
  public String get(String key) { return texts.getProperty(key, key); }

  public String getText(String key) { return get(key); }

  private final Properties texts = new Properties();
}
