package branevik.update;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the program knows about its own state. When CrushLauncher started
 * this process, the facts come from the properties the launcher set, else
 * the version comes from the version store.
 */
public class Running {
  /**
   * Set once by init() and never cleared, so later changes to the system properties are not seen.
   */
  static boolean inited = false;

  /** The running version, or null when it is not known. */
  public static String version = null;

  /** True when the program was started with -UNSIGNED. */
  public static boolean unsigned = false;

  /** The launcher version number, 0 when no launcher started this program. */
  public static int launcherLevel = 0;

  /** The copy generation, 0 without a launcher or for the first copy. */
  public static int generation = 0;

  /** The program folder. */
  public static File home = new File("./").getAbsoluteFile();

  /** The plugin jar paths the launcher passed, one per line. */
  static String pluginJars = "";

  public static synchronized void init() {
    if (inited) return;
    // Marked before the properties are read, so a failing read is not retried.
    inited = true;
    home = new File(System.getProperty("crushmft.home", "./")).getAbsoluteFile();
    unsigned = "true".equals(System.getProperty("crushmft.unsigned"));
    launcherLevel = intOf(System.getProperty("crushmft.launcher.level"), 0);
    generation = intOf(System.getProperty("crushmft.copy_generation"), 0);
    // Launcher facts are used only from launcher level 3 on; a version that fails safeVersion
    // becomes null, which makes signed() false.
    if (launcherLevel >= 3) {
      pluginJars = System.getProperty("crushmft.plugin_jars", "");
      String v = System.getProperty("crushmft.running_version", "");
      version = Manifest.safeVersion(v) ? v : null;
    } else {
      version = new VersionStore(home).current();
    }
  }

  /** True when the program runs a signed copy the launcher verified. */
  public static boolean signed() {
    init();
    return launcherLevel >= 3 && !unsigned && version != null;
  }

  /** The one line that describes the running state. */
  public static String describe() {
    init();
    // Checked first, so -UNSIGNED wins even under a launcher.
    if (unsigned) return "unsigned (-UNSIGNED)";
    if (launcherLevel < 3) return "unchecked (started without CrushLauncher)" + (version != null ? ", version " + version : "");
    return "version " + version;
  }

  /**
   * The plugin folders, plugin name to folder URI. "loader" is not used.
   */
  public static Map<String, String> plugins(ClassLoader loader) {
    init();
    Map<String, String> m = new LinkedHashMap<>();
    if (launcherLevel >= 3) {
      for (String p : pluginJars.split("\n")) {
        if (p.isEmpty()) continue;
        File f = new File(p);
        String name = f.getName();
        // jars in a "_tmp" folder carry a hex token and "_" in front of their name
        if (f.getParentFile() != null && f.getParentFile().getName().equals("_tmp")) {
          // Only the first leading hex run and "_" are removed, so "ab12_Foo.jar" gives the plugin
          // "Foo".
          name = name.replaceFirst("^[0-9a-f]+_", "");
        }
        if (name.toLowerCase().endsWith(".jar")) {
          String plugin = name.substring(0, name.length() - 4);
          // The first jar of a name wins, in the order the launcher passed them.
          if (!m.containsKey(plugin)) m.put(plugin, f.getParentFile().toURI().toString());
        }
      }
      return m;
    }
    File d = new File(System.getProperty("crushmft.plugins", home.getPath() + "/"), "plugins");
    File[] list = d.listFiles();
    // listFiles gives null for a missing folder; sorting makes the first jar of a name the same on
    // every run.
    if (list != null) Arrays.sort(list);
    for (int x = 0; list != null && x < list.length; x++) {
      String name = list[x].getName();
      if (list[x].isFile() && name.toLowerCase().endsWith(".jar")) {
        String plugin = name.substring(0, name.length() - 4);
        // Every plugin found here maps to the same plugins folder.
        if (!m.containsKey(plugin)) m.put(plugin, d.toURI().toString());
      }
    }
    return m;
  }

  /** The folder of one named plugin, the plugins folder when it is unknown. */
  public static String pluginFolder(String plugin, ClassLoader loader) {
    String u = plugins(loader).get(plugin);
    if (u != null) return u;
    return new File(System.getProperty("crushmft.plugins", home.getPath() + "/"), "plugins").toURI().toString();
  }

  /**
   * A null string throws inside the try and returns the default.
   */
  static int intOf(String s, int def) {
    try {
      return Integer.parseInt(s.trim());
    } catch (Exception e) {
      return def;
    }
  }
}
