package branevik.gateway;

import java.net.InetAddress;
import java.util.Properties;
import java.util.Vector;

//   One application published through the gateway, parsed from its properties.
public class GatewayApp
  {
  public final String id;
  public final String name;
  public final String description;
  public final String icon;
  public final String category; //  a free text label, case sensitive
  public final boolean enabled;
  public final boolean showOnPortal; //  false: do not list the app on the portal
  public final Vector hosts;        //  lower case
  public final Vector ports;        //  empty, when every port is used
  public final String scheme;
  public final String publicPort;   //  digits only, empty for no explicit port
  public final Vector upstreams;
  public final String tlsVerify;    //  verify, pin
  public final String hostHeader;   //  upstream, entrance
  public final boolean websockets;
  public final long maxBodyMb;
  public final Vector methods;      //  HTTP methods, upper case
  public final Vector networks;     //  empty, every source: IP addresses or networks (CIDR)
  public final String days;         //  empty, every day: week days, digits 1-7
  public final String hours;        //  empty, every hour: hours of the day (0-23, comma separated)
  public final boolean headersMode;
  public final Vector headerFields; //  field names: user, user_id, email, name, groups, roles
  public final String headerPrefix; //  default X-CrushMFT- (letters, digits and dashes only)
  public final int idleMinutes;
  public final int absoluteMinutes;
  public final String signoutUrl;   //  the app's own sign-out address
  public final boolean rewriteCookies; //  true by default
  public final String logLevel;     //  errors (default), off, all
  public final boolean assertion;
  public final String clientCert;
  public final String balance;      //  order, least: when more than one upstream
  public final String healthPath;   //  the path asked by the health check
  public final int healthSeconds;   //  maximum 3600
  public final int connectSeconds;
  public final int idleSeconds;
  public final boolean savedByRoot;
  public final boolean proxy;       //  the proxy entrance is open
  public final String homeUrl;
  public final boolean oidc;        //  the OpenID Connect entrance is open
  public final boolean oidcPublic;  //  a public client
  public final Vector oidcRedirects;
  public final Vector oidcPostLogout;
  public final String oidcBackchannel; //  empty: no back-channel sign out from this app
  public final int oidcMinutes;
  public final Vector oidcScopes;   //  subset of profile, email, groups, roles
  public final String oidcJwks;
  public final String oidcSecretHash;
  public final String basicUser;
  public final String basicPassword;
  public final boolean secondFactor;
  public final int reauthMinutes;   //  1440 at most
  public final boolean saml;        //  the SAML 2.0 entrance is open
  public final String samlEntityId; //  the SP entity id
  public final Vector samlAcs;      //  assertion consumer service addresses (an https address, or http on localhost)
  public final String samlSlo;      //  empty: no single logout from this app
  public final String samlNameId;   //  persistent (default), email, unspecified
  public final Vector samlAttributes; //  field=SAML attribute name pairs
  public final String samlSpCert;   //  the SP's certificate
  public final boolean samlSignResponse; //  false by default
  public final String samlEncrypt;  //  off (default), aes256-gcm, aes256-cbc: encrypt the assertion
  public final String samlSpEncCert; //  the app's encryption certificate: needed when samlEncrypt is on
  public final boolean samlIdpInitiated; //  start the sign-in from the gateway's own address, without the app asking
  public final Properties raw;

  @SuppressWarnings("unchecked")
  public GatewayApp(Properties p)
    {
    raw = p;
    id = p.getProperty("id", "").trim().toLowerCase();
    // id is set first, so a missing name falls back to the trimmed, lower case id.
    name = p.getProperty("name", id).trim();
    description = p.getProperty("description", "").trim();
    icon = p.getProperty("icon", "").trim();
    category = p.getProperty("category", "").trim();
    // switches whose default is true stay on for any value but exactly "false"; those whose
    // default is false (assertion, oidc, saml...) turn on only for exactly "true".
    enabled = !p.getProperty("enabled", "true").equals("false");
    showOnPortal = !p.getProperty("show_on_portal", "true").equals("false");
    hosts = lines(p.getProperty("hosts", ""), true);
    ports = lines(p.getProperty("ports", ""), false);
    // only "http", in any case, gives http; every other value gives https.
    scheme = (p.getProperty("scheme", "https").trim().equalsIgnoreCase("http") ? "http" : "https");
    publicPort = p.getProperty("public_port", "").trim();
    upstreams = lines(p.getProperty("upstreams", ""), false);
    tlsVerify = (p.getProperty("tls_verify", "verify").trim().equals("pin") ? "pin" : "verify");
    hostHeader = (p.getProperty("host_header", "entrance").trim().equals("upstream") ? "upstream" : "entrance");
    websockets = !p.getProperty("websockets", "true").equals("false");
    maxBodyMb = number(p.getProperty("max_body_mb", "0"));

    // methods may be separated by commas or newlines and are upper cased after the list is built.
    Vector m = lines(p.getProperty("methods", "").replace(',', '\n'), false);
    for(int x = 0; x < m.size(); x++)
      {
      m.setElementAt(m.elementAt(x).toString().toUpperCase(), x);
      }
    methods = m;

    networks = lines(p.getProperty("networks", "").replace(',', '\n'), false);

    days = p.getProperty("days", "").trim();
    hours = p.getProperty("hours", "").trim();

    headersMode = !p.getProperty("headers_mode", "true").equals("false");
    headerFields = lines(p.getProperty("header_fields", "user,user_id,email,name,groups,roles").replace(',', '\n'), true);
    String prefix = p.getProperty("header_prefix", "X-CrushMFT-").trim();
    // the default of getProperty covers only a missing key, so a blank value is mapped to the
    // default prefix here.
    headerPrefix = (prefix.equals("") ? "X-CrushMFT-" : prefix);

    idleMinutes = (int)number(p.getProperty("idle_minutes", "0"));
    absoluteMinutes = (int)number(p.getProperty("absolute_minutes", "0"));
    signoutUrl = p.getProperty("signout_url", "").trim();
    rewriteCookies = !p.getProperty("rewrite_cookies", "true").equals("false");
    String level = p.getProperty("log_level", "errors").trim();
    logLevel = (level.equals("off") || level.equals("all") ? level : "errors");
    assertion = p.getProperty("assertion", "false").equals("true");
    clientCert = p.getProperty("client_cert", "").trim();
    balance = (p.getProperty("balance", "order").trim().equals("least") ? "least" : "order");
    healthPath = p.getProperty("health_path", "").trim();
    // 0 turns the health check off; larger values are cut to 3600.
    healthSeconds = (int)Math.min(3600, number(p.getProperty("health_seconds", "0")));
    long c = number(p.getProperty("connect_seconds", "5"));
    // below 1, including a value that is not a number, gives 5; above 120 is cut to 120: "0" gives
    // 5, "500" gives 120.
    connectSeconds = (int)(c < 1 ? 5 : Math.min(120, c));
    long i = number(p.getProperty("idle_seconds", "300"));
    // below 5 gives 300, so "3" gives 300 rather than 5; at most 3600.
    idleSeconds = (int)(i < 5 ? 300 : Math.min(3600, i));
    savedByRoot = p.getProperty("saved_by_root", "false").equals("true");
    proxy = !p.getProperty("proxy", "true").equals("false");
    homeUrl = p.getProperty("home_url", "").trim();
    oidc = p.getProperty("oidc", "false").equals("true");
    oidcPublic = p.getProperty("oidc_public", "false").equals("true");
    oidcRedirects = lines(p.getProperty("oidc_redirect_uris", ""), false);
    oidcPostLogout = lines(p.getProperty("oidc_post_logout_uris", ""), false);
    oidcBackchannel = p.getProperty("oidc_backchannel_uri", "").trim();
    long om = number(p.getProperty("oidc_minutes", "60"));
    // below 1 gives 60, at most 1440 minutes.
    oidcMinutes = (int)(om < 1 ? 60 : Math.min(1440, om));
    // scopes may be separated by commas, spaces or newlines.
    oidcScopes = lines(p.getProperty("oidc_scopes", "profile,email,groups").replace(',', '\n').replace(' ', '\n'), true);
    oidcSecretHash = p.getProperty("oidc_secret_sha256", "").trim();
    oidcJwks = p.getProperty("oidc_jwks", "").trim();
    basicUser = p.getProperty("basic_user", "").trim();
    // not trimmed: leading and trailing spaces stay part of the password.
    basicPassword = p.getProperty("basic_password", "");
    secondFactor = p.getProperty("second_factor", "false").equals("true");
    reauthMinutes = (int)Math.min(1440, number(p.getProperty("reauth_minutes", "0")));
    saml = p.getProperty("saml", "false").equals("true");
    samlEntityId = p.getProperty("saml_entity_id", "").trim();
    samlAcs = lines(p.getProperty("saml_acs", ""), false);
    samlSlo = p.getProperty("saml_slo", "").trim();
    String nid = p.getProperty("saml_name_id", "persistent").trim();
    samlNameId = (nid.equals("email") || nid.equals("unspecified") ? nid : "persistent");
    // only newlines separate the pairs here, since commas are not replaced.
    samlAttributes = lines(p.getProperty("saml_attributes", "email=email\nname=displayName\ngroups=groups"), false);
    samlSpCert = p.getProperty("saml_sp_cert", "").trim();
    samlSignResponse = p.getProperty("saml_sign_response", "false").equals("true");
    String enc = p.getProperty("saml_encrypt", "off").trim();
    samlEncrypt = (enc.equals("aes256-gcm") || enc.equals("aes256-cbc") ? enc : "off");
    samlSpEncCert = p.getProperty("saml_sp_enc_cert", "").trim();
    samlIdpInitiated = p.getProperty("saml_idp_initiated", "false").equals("true");
    }

  //  true when the upstreams get a health check
  public boolean healthChecked()
    {
    return !healthPath.equals("") && healthSeconds > 0;
    }

  static Vector lines(String s, boolean lower)
    {
    Vector v = new Vector();
    // "\r\n" becomes two newlines; the empty piece between them is dropped below.
    String[] parts = s.replace('\r', '\n').split("\n");
    for(int x = 0; x < parts.length; x++)
      {
      String t = parts[x].trim();
      if(lower)
        {
        t = t.toLowerCase();
        }
      // blank lines and repeats are dropped and the first order is kept, so element 0 stays the
      // first one given.
      if(!t.equals("") && !v.contains(t))
        {
        v.addElement(t);
        }
      }
    return v;
    }

  static long number(String s)
    {
    try
      {
      // a negative number gives 0, as does text that is no number, so every count here is 0 or
      // more.
      return Math.max(0, Long.parseLong(s.trim()));
      }
    catch(Exception e)
      {
      return 0;
      }
    }

  //  true, when this app answers for the host and the port of a server item
  @SuppressWarnings("unchecked")
  public boolean answers(String host, Properties server_item)
    {
    // hosts are stored in lower case, so the host is compared in lower case; without the proxy
    // entrance the app never answers.
    if(!proxy || host == null || !hosts.contains(host.toLowerCase()))
      {
      return false;
      }
    // no ports listed means the app answers on every port.
    if(ports.size() == 0)
      {
      return true;
      }
    // the default "\n" can never be in ports, because lines() splits on newlines, so an item
    // without a name matches only by its port.
    return ports.contains(server_item.getProperty("port", "")) || ports.contains(server_item.getProperty("server_item_name", "\n"));
    }

  //  true, when the remote address is allowed by the app's networks
  public boolean networkAllows(String ip)
    {
    if(networks.size() == 0)
      {
      return true;
      }
    for(int x = 0; x < networks.size(); x++)
      {
      if(inNetwork(ip, networks.elementAt(x).toString()))
        {
        return true;
        }
      }
    return false;
    }

  //  true, when the address is a literal IPv4 or IPv6 address
  static boolean literal(String a)
    {
    if(a.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}"))
      {
      return true;
      }
    // an IPv6 literal needs a colon; dots are allowed for an embedded IPv4 tail.
    return (a.indexOf(':') >= 0 && a.matches("[0-9a-fA-F:.]+"));
    }

  //  true, when the address is inside the bare address or network (CIDR). A network must be stated with the address family of the address as it arrives
  static boolean inNetwork(String ip, String net)
    {
    try
      {
      String base = (net.indexOf('/') >= 0 ? net.substring(0, net.indexOf('/')) : net);
      // only literals reach getByName, which would otherwise look a host name up in DNS; a name in
      // either place is never inside.
      if(!literal(ip) || !literal(base))
        {
        return false;
        }
      byte[] a = java.net.InetAddress.getByName(ip).getAddress();
      byte[] b = java.net.InetAddress.getByName(base).getAddress();
      // an IPv4 address (4 bytes) never falls inside an IPv6 network (16 bytes), or the other way
      // round.
      if(a.length != b.length)
        {
        return false;
        }
      // a bare address needs every bit to match: 32 for IPv4, 128 for IPv6.
      int bits = (net.indexOf('/') >= 0 ? Integer.parseInt(net.substring(net.indexOf('/') + 1)) : a.length * 8);
      for(int x = 0; x < a.length && bits > 0; x++, bits -= 8)
        {
        int mask = (bits >= 8 ? 0xff : (0xff << (8 - bits)) & 0xff);
        if((a[x] & mask) != (b[x] & mask))
          {
          return false;
          }
        }
      return true;
      }
    catch(Exception e)
      {
      return false;
      }
    }

  //  https://host.domain/ or https://host.domain:2443/, the address the tile sends the user's browser to, empty when the app has nothing to point at
  public String publicUrl()
    {
    // an app without the proxy entrance but with IdP-initiated SAML sends the tile to the
    // gateway's own sign-in address.
    if(!proxy && saml && samlIdpInitiated && !Gateway.loginUrl().equals(""))
      {
      return Gateway.loginUrl() + "/saml/sso?app=" + id; //  sign-in started from the gateway's own address
      }
    if(!proxy)
      {
      return homeUrl;
      }
    if(hosts.size() == 0)
      {
      return "";
      }
    String port = "";
    if(!publicPort.equals("") && !(scheme.equals("https") && publicPort.equals("443")) && !(scheme.equals("http") && publicPort.equals("80")))
      {
      port = ":" + publicPort;
      }
    // the first host is the public one.
    return scheme + "://" + hosts.elementAt(0) + port + "/";
    }

  //  the first upstream, the default choice or the only one
  public String upstream()
    {
    return (upstreams.size() == 0 ? "" : upstreams.elementAt(0).toString());
    }

  //  a reason, why the app cannot be saved, or null when it is valid
  public String invalid()
    {
    // the id was lowered when parsed, so an upper case id passes here in lower case.
    if(!id.matches("[a-z0-9][a-z0-9-]{0,39}"))
      {
      return "The id must be 1 to 40 lower case letters, digits or dashes, starting with a letter or digit.";
      }
    if(name.equals(""))
      {
      return "Give the app a name.";
      }
    if(name.length() > 80)
      {
      return "The name is longer than 80 characters.";
      }
    if(!proxy && !oidc && !saml)
      {
      return "An app without an entrance is a sign-in client: turn on OpenID Connect or SAML (or give it an entrance).";
      }
    if(saml)
      {
      // the entity id holds no whitespace, <, > or ".
      if(samlEntityId.equals("") || samlEntityId.length() > 1024 || !samlEntityId.matches("[^\\s<>\"]+"))
        {
        return "SAML: give the app's entity id (from its metadata).";
        }
      if(samlAcs.size() == 0)
        {
        return "SAML: give at least one assertion consumer address.";
        }
      // a copy, so adding the logout address leaves samlAcs unchanged.
      Vector both = new Vector(samlAcs);
      if(!samlSlo.equals(""))
        {
        both.addElement(samlSlo);
        }
      for(int x = 0; x < both.size(); x++)
        {
        String why = redirectInvalid(both.elementAt(x).toString());
        if(why != null)
          {
          return "SAML: " + why;
          }
        }
      if(!samlEncrypt.equals("off") && samlSpEncCert.equals(""))
        {
        return "SAML: encrypting the assertion needs the app's encryption certificate.";
        }
      for(int x = 0; x < samlAttributes.size(); x++)
        {
        if(!samlAttributes.elementAt(x).toString().matches("(user|user_id|email|name|first_name|last_name|groups|roles)\\s*=\\s*[^\\s<>\"&]{1,200}"))
          {
          return "SAML: an attribute is field=Name (fields: user, user_id, email, name, first_name, last_name, groups, roles): " + samlAttributes.elementAt(x);
          }
        }
      }
    if(!homeUrl.equals("") && !homeUrl.toLowerCase().matches("https?://[^\\s]+"))
      {
      return "The app's own address must be an http or https address.";
      }
    if(oidc)
      {
      if(oidcRedirects.size() == 0)
        {
        return "OpenID Connect: give at least one redirect address.";
        }
      // a copy, so the redirect list is not changed.
      Vector both = new Vector(oidcRedirects);
      both.addAll(oidcPostLogout);
      if(!oidcBackchannel.equals(""))
        {
        both.addElement(oidcBackchannel);
        }
      for(int x = 0; x < both.size(); x++)
        {
        String why = redirectInvalid(both.elementAt(x).toString());
        if(why != null)
          {
          return why;
          }
        }
      for(int x = 0; x < oidcScopes.size(); x++)
        {
        // the commas around each side stop part of a word from matching: "mail" is inside "email"
        // but ",mail," is not.
        if(!",profile,email,groups,roles,".contains("," + oidcScopes.elementAt(x) + ","))
          {
          return "Not a scope the provider gives: " + oidcScopes.elementAt(x);
          }
        }
      }
    if(proxy && hosts.size() == 0)
      {
      return "Give the app at least one host name.";
      }
    // hosts are checked even when the proxy entrance is off.
    for(int x = 0; x < hosts.size(); x++)
      {
      if(!validHost(hosts.elementAt(x).toString()))
        {
        return "Not a host name: " + hosts.elementAt(x);
        }
      }
    for(int x = 0; x < ports.size(); x++)
      {
      if(!ports.elementAt(x).toString().matches("[0-9]{1,5}"))
        {
        return "Not a port number: " + ports.elementAt(x);
        }
      }
    if(!publicPort.equals("") && !publicPort.matches("[0-9]{1,5}"))
      {
      return "Not a port number: " + publicPort;
      }
    if(proxy && upstreams.size() == 0)
      {
      return "Give the app the address of its inside web site.";
      }
    for(int x = 0; x < upstreams.size(); x++)
      {
      String u = upstreams.elementAt(x).toString();
      // the host part holds no @, so an upstream can carry no user name; there is no query or
      // fragment.
      if(!u.toLowerCase().matches("https?://[^/\\s?#@]+(/[^\\s?#]*)?"))
        {
        return "Not an http or https address: " + u;
        }
      }
    for(int x = 0; x < networks.size(); x++)
      {
      if(!validNetwork(networks.elementAt(x).toString()))
        {
        return "Not an address or network: " + networks.elementAt(x);
        }
      }
    // a string of day digits such as "12345".
    if(!days.equals("") && !days.matches("[1-7]{1,7}"))
      {
      return "Days are the digits 1 to 7.";
      }
    // for example "9,17,23".
    if(!hours.equals("") && !hours.matches("([0-9]|1[0-9]|2[0-3])(,([0-9]|1[0-9]|2[0-3]))*"))
      {
      return "Hours are the numbers 0 to 23, separated by commas.";
      }
    for(int x = 0; x < methods.size(); x++)
      {
      if(!methods.elementAt(x).toString().matches("[A-Z]{1,20}"))
        {
        return "Not a method: " + methods.elementAt(x);
        }
      }
    if(!headerPrefix.matches("[A-Za-z0-9-]{1,40}"))
      {
      return "The header prefix may hold letters, digits and dashes.";
      }
    if(!signoutUrl.equals("") && !signoutUrl.toLowerCase().matches("https?://[^\\s]+"))
      {
      return "The sign-out address must be an http or https address.";
      }
    if(!healthPath.equals("") && !healthPath.matches("/[^\\s]{0,500}"))
      {
      return "The health check path starts with / and holds no spaces.";
      }
    // 1 to 4 seconds is refused; 0 leaves the check off.
    if(!healthPath.equals("") && healthSeconds > 0 && healthSeconds < 5)
      {
      return "Check the upstreams every 5 seconds or less often.";
      }
    // one part, or two parts joined by one slash, without spaces.
    if(!clientCert.equals("") && !clientCert.matches("[^\\s/]{1,200}(/[^\\s]{1,200})?"))
      {
      return "Not a certificate of the certificate store: " + clientCert;
      }
    return null;
    }

  //  null, when the address is acceptable as a redirect address
  static String redirectInvalid(String u)
    {
    String l = u.toLowerCase();
    // the address must be absolute and without a fragment.
    if(!l.matches("https?://[^\\s#]+"))
      {
      return "Not an absolute http or https address (without #): " + u;
      }
    if(l.startsWith("http://"))
      {
      String rest = l.substring(7);
      //  a bracketed IPv6 host holds colons itself
      String host = (rest.startsWith("[") && rest.indexOf(']') > 0 ? rest.substring(0, rest.indexOf(']') + 1) : rest.replaceAll("[/?:].*$", ""));
      // plain http is accepted only for loopback hosts.
      if(!host.equals("localhost") && !host.endsWith(".localhost") && !host.equals("127.0.0.1") && !host.equals("[::1]"))
        {
        return "Use https for " + u + " (http only for localhost).";
        }
      }
    return null;
    }

  //  a host name: letters, digits, dashes and dots, lower case
  static boolean validHost(String h)
    {
    if(h.length() > 253)
      {
      return false;
      }
    // each label is 1 to 63 characters and neither starts nor ends with a dash; 253 characters in
    // all.
    return h.matches("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)*");
    }

  //  an address or a network (CIDR) in the lists: dot and colon strings that look like addresses
  static boolean validNetwork(String n)
    {
    try
      {
      String addr = (n.indexOf('/') >= 0 ? n.substring(0, n.indexOf('/')) : n);
      if(!literal(addr))
        {
        return false;
        }
      //  getByName reads literals without touching DNS
      java.net.InetAddress a = java.net.InetAddress.getByName(addr);
      if(n.indexOf('/') < 0)
        {
        return true;
        }
      int bits = Integer.parseInt(n.substring(n.indexOf('/') + 1));
      // the prefix runs from 0 up to 32 for IPv4 and up to 128 for IPv6.
      return bits >= 0 && bits <= a.getAddress().length * 8;
      }
    catch(Exception e)
      {
      return false;
      }
    }
  }
