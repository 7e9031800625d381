// Stand-in of the station that hosts the cloud connector. It does the host's part and no more:
// builds the tree a station would hold (CloudConnector with one connector implementation whose
// messageClient is a BIotHubMessageClient), applies slot=value arguments to the implementation as
// a saved station would, starts the tree, reaches steady state, prints what a station shows and
// reads commands from standard input, one a line (see "help").
// Before it starts anything it asks the implementation's getLicenseFeature(), as a station does
// before it starts a licensed component. The host stand-in's licence manager grants no feature, so
// the station prints the refusal and exits with status 1; nothing here passes that check. The jobs
// behind it are run by the tests, which build and start their own tree with BStation.
// Settings (system properties): station.name, station.hostId, station.home (key store
// folder), javax.net.ssl.trustStore (the stand-in cloud's), station.pinnedTrustStore (the trust
// store whose first certificate the cloudConfig:CertObject agent holds; "none" for no agent).
package standin.station;

import com.tridium.cloud.client.BCloudConnector;
import com.tridium.cloud.client.BIBearerTokenProvider;
import com.tridium.cloud.client.iotdep.BIotHubMessageClient;
import com.tridium.cloud.client.iothub.BAbstractIotHubConnectorImpl;
import com.tridium.cloud.client.iothub.BIotHubConnectorImpl;
import com.tridium.cloud.client.sentience.BSentienceConnectorImpl;
import com.tridium.cloudconfig.BCertObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.baja.rpc.NiagaraRpc;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

import standin.cloud.TrustProvider;

public final class Station
{
  public static void main(String[] args) throws Exception
  {
    System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s %3$s: %5$s%6$s%n");
    if (args.length == 0 || !(args[0].equals("IotHubConnector") || args[0].equals("SentienceConnector")))
    {
      System.out.println("usage: Station IotHubConnector|SentienceConnector [slot=value ...]");
      System.exit(2);
    }
    String trustStore = System.getProperty("javax.net.ssl.trustStore", "standin-cloud/truststore.jks");
    System.setProperty("javax.net.ssl.trustStore", trustStore);
    TrustProvider.install();

    BStation station = new BStation(System.getProperty("station.name", "demoStation"));
    connector = new BCloudConnector()
    {
      @Override
      public void changed(Property p, Context cx)
      {
        super.changed(p, cx);
        System.out.println("CloudConnector." + p.getName() + " = " + get(p));
      }
    };
    impl = args[0].equals("SentienceConnector") ? new BSentienceConnectorImpl() : new BIotHubConnectorImpl();
    try
    {
      impl.getLicenseFeature();
    }
    catch (SecurityException e)
    {
      System.out.println(args[0] + " not started: " + e.getMessage());
      System.exit(1);
    }
    impl.setMessageClient(new BIotHubMessageClient());
    for (int i = 1; i < args.length; i++)
    {
      int eq = args[i].indexOf('=');
      set(args[i].substring(0, eq), args[i].substring(eq + 1));
    }
    connector.add(args[0], impl, 0, BFacets.DEFAULT, null);
    station.add("CloudConnector", connector, 0, BFacets.DEFAULT, null);
    if (impl instanceof BSentienceConnectorImpl)
    {
      registerCertObject(System.getProperty("station.pinnedTrustStore", trustStore));
    }
    connector.addMessageCallback((id, payload, props) ->
      System.out.println("received " + id + " " + props + ": " + new String(payload, StandardCharsets.UTF_8)));

    station.run();
    System.out.println("Station " + station.getStationName() + " started; type help for the commands.");

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine())
    {
      try
      {
        command(line.trim().split(" ", 3));
      }
      catch (Exception e)
      {
        System.out.println("error: " + e);
      }
    }
    station.shutdown();
    System.exit(0);
  }

  private static void command(String[] c) throws Exception
  {
    String arg = c.length > 1 ? c[1] : "";
    switch (c[0])
    {
      case "set":
        set(arg, c[2]);
        break;
      case "add":
        Object[] slot = resolve(arg);
        ((BComponent)slot[0]).add((String)slot[1], BRelTime.make(Duration.parse(c[2]).toMillis()), 0, BFacets.DEFAULT, null);
        break;
      case "invoke":
        slot = resolve(arg);
        BComponent target = (BComponent)slot[0];
        Action action = target.getAction((String)slot[1]);
        String param = String.join(" ", java.util.Arrays.copyOfRange(c, 2, c.length));
        // With a parameter default, the argument is the rest of the line as a BString, whatever
        // the parameter's type, where the framework passes a value of that type.
        System.out.println("result: " + target.invoke(action, action.getParameterDefault() == null ? null : BString.make(param), null));
        break;
      case "send":
        Map<String, String> props = new HashMap<>();
        for (String kv : arg.equals("-") ? new String[0] : arg.split("&"))
        {
          props.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        CompletableFuture<String> future = new CompletableFuture<>();
        future.whenComplete((id, err) -> System.out.println(err == null ? "sent: " + id : "send failed: " + err));
        impl.sendMessage((c.length > 2 ? c[2] : "").getBytes(StandardCharsets.UTF_8), props, future);
        break;
      case "slots":
        BComponent component = component(arg);
        for (Property p : component.getPropertiesArray())
        {
          System.out.println(p.getName() + " = " + component.get(p));
        }
        break;
      case "spy":
        component(arg).spy(new SpyWriter(new PrintWriter(System.out, true)));
        break;
      case "agents":
        System.out.println(connector.getAgents());
        break;
      case "token":
        System.out.println("token: " + ((BIBearerTokenProvider)impl).getBearerToken(arg));
        break;
      case "rpc":
        for (Method m : impl.getClass().getMethods())
        {
          if (m.getName().equals(arg) && m.isAnnotationPresent(NiagaraRpc.class))
          {
            System.out.println("rpc " + arg + ": " + m.invoke(impl, (Context)null));
          }
        }
        break;
      default:
        System.out.println("commands: set <path> <value> | add <path> <ISO duration, e.g. PT2M> | invoke <path> [arg]"
                           + " | send <k=v&k=v or -> <payload> | slots [path] | spy [path] | agents | token <id>"
                           + " | rpc <method> | quit\n"
                           + "paths are from the connector implementation (messageClient.transport); CloudConnector.x is the connector's");
    }
  }

  /** A component and a slot name, from a dotted path. */
  private static Object[] resolve(String path)
  {
    int dot = path.lastIndexOf('.');
    return new Object[] { component(dot < 0 ? "" : path.substring(0, dot)), path.substring(dot + 1) };
  }

  private static BComponent component(String path)
  {
    BComponent c = impl;
    for (String name : path.isEmpty() ? new String[0] : path.split("\\."))
    {
      c = name.equals("CloudConnector") && c == impl ? connector : (BComponent)c.get(name);
    }
    return c;
  }

  private static void set(String path, String text)
  {
    Object[] slot = resolve(path);
    BComponent c = (BComponent)slot[0];
    Property p = c.getProperty((String)slot[1]);
    Object def = p.getDefaultValue();
    // Only these default types are parsed from the text, and any other gets a BString, whereas a
    // station decodes each saved value with its own type's decoding.
    if (def instanceof Integer) { c.setInt(p, Integer.parseInt(text), null); }
    else if (def instanceof Long) { c.setLong(p, Long.parseLong(text), null); }
    else if (def instanceof Boolean) { c.setBoolean(p, Boolean.parseBoolean(text), null); }
    else if (def instanceof BRelTime) { c.set(p, BRelTime.make(Duration.parse(text).toMillis()), null); }
    else if (def instanceof BFrozenEnum) { c.set(p, ((BFrozenEnum)def).getRange().get(text), null); }
    else { c.set(p, (BValue)BString.make(text), null); }
  }

  private static void registerCertObject(String trustStore) throws Exception
  {
    if (trustStore.equals("none"))
    {
      return;
    }
    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    try (FileInputStream in = new FileInputStream(trustStore))
    {
      ks.load(in, System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray());
    }
    BCertObject certObject = new BCertObject();
    certObject.setCertificate(Base64.getEncoder().encodeToString(ks.getCertificate(ks.aliases().nextElement()).getEncoded()));
    BSentienceConnectorImpl.TYPE.registerAgent("cloudConfig:CertObject", certObject);
  }

  private static BCloudConnector connector;
  private static BAbstractIotHubConnectorImpl impl;
}
