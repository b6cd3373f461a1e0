// Android "mini build" for a Maven project, run by exec-maven-plugin (java source-file mode, JDK 11+).
// Input: *.aar copied by maven-dependency-plugin:copy-dependencies into target/aar/{main,test}/ (exploded here).
// Does: (1) classes.jar + libs/*.jar of main AARs -> target/classes, of test AARs -> target/test-classes
//       (2) merges the libraries' manifests into src/main/AndroidManifest.xml (small subset of AGP's merger)
//       (3) aapt package -> target/generated-sources/aapt/**/R.java (app + every library package)
//           and target/android/resources.ap_ (binary resources + merged assets)
//       (4) target/test-classes/com/android/tools/test_config.properties for Robolectric.
// Usage: java AndroidResources.java <basedir> <targetdir> <aapt> <framework-res.apk> [extra R package ...]
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.*;
import javax.xml.transform.stream.*;
import org.w3c.dom.*;

public class AndroidResources {
  /**
   * Android attribute namespace. getAttributeNS reads android:name through it whatever prefix a
   * manifest binds, which works only because parse builds namespace-aware documents.
   */
  static final String A = "http://schemas.android.com/apk/res/android";
  /**
   * Tools namespace. A tools:node="remove" on an app component keeps libraries from adding that
   * component, and stripTools deletes every attribute in this namespace before the merged manifest
   * is written.
   */
  static final String TOOLS = "http://schemas.android.com/tools";

  /**
   * Arguments are positional: base dir, target dir, aapt executable, framework APK, then optional
   * extra R packages. With fewer than four, an ArrayIndexOutOfBoundsException ends the run before
   * any file is written.
   */
  public static void main(String[] args) throws Exception {
    Path base = Paths.get(args[0]).toAbsolutePath(), target = Paths.get(args[1]).toAbsolutePath();
    String aapt = args[2];
    Path frameworkRes = Paths.get(args[3]);
    if (!Files.isRegularFile(frameworkRes)) fail("framework-res.apk not found at " + frameworkRes
        + " (apt-get install -y aapt android-framework-res)");
    Path out = target.resolve("android"), rOut = target.resolve("generated-sources/aapt");
    Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
    // explode returns folders sorted by AAR file name. That order decides the manifest merge
    // order, the -S order and which copy wins when two AARs ship the same file.
    List<Path> mainAars = explode(target.resolve("aar/main")), testAars = explode(target.resolve("aar/test"));

    // (1) class path
    for (Path aar : mainAars) extractJars(aar, classes);
    // Jar entries are copied with REPLACE_EXISTING, so for a class present in several AARs, the
    // AAR whose file name sorts last wins.
    for (Path aar : testAars) extractJars(aar, testClasses);

    // (2) manifest
    Document app = parse(base.resolve("src/main/AndroidManifest.xml"));
    Element root = app.getDocumentElement();
    // The app package qualifies the app's relative names (".Main" becomes com.x.Main) and replaces
    // ${applicationId}. It is empty when the manifest has no package attribute.
    String pkg = root.getAttribute("package");
    Element application = first(root, "application");
    // An application element must exist: library components are appended to it, and permissions
    // are inserted before it.
    if (application == null) { application = app.createElement("application"); root.appendChild(application); }
    // "have" holds the key of every declared element, and "removed" holds keys the app vetoes. For
    // example, <activity android:name=".Main"> in com.x keys as "activity:com.x.Main".
    Set<String> have = new HashSet<>(), removed = new HashSet<>();
    Map<String, Element> components = new HashMap<>();
    for (Element e : children(root)) have.add(key(e, pkg));
    for (Element e : children(application)) {
      // Removing during the loop is fine because children returns a snapshot list, not the live
      // node list.
      if ("remove".equals(e.getAttributeNS(TOOLS, "node"))) { removed.add(key(e, pkg)); application.removeChild(e); }
      else { have.add(key(e, pkg)); components.put(key(e, pkg), e); }
    }
    // A sorted set removes duplicate packages and gives aapt a stable --extra-packages order.
    Set<String> libPackages = new TreeSet<>();
    List<Path> resDirs = new ArrayList<>();
    Path assets = out.resolve("assets");
    // Clearing target/android first drops the merged assets and outputs of earlier runs, so assets
    // from an AAR that is no longer a dependency disappear.
    deleteTree(out);
    Files.createDirectories(assets);
    for (Path aar : mainAars) {
      Path m = aar.resolve("AndroidManifest.xml");
      if (!Files.isRegularFile(m)) continue;
      Document lib = parse(m);
      Element lroot = lib.getDocumentElement();
      String lpkg = lroot.getAttribute("package");
      Path res = aar.resolve("res");
      boolean hasRes = Files.isDirectory(res) && Files.list(res).findAny().isPresent();
      // Only a non-empty res folder becomes a -S directory. Its values files are rewritten in
      // place before aapt reads them.
      if (hasRes) { resDirs.add(res); downgradeForAapt1(res); }
      Path rtxt = aar.resolve("R.txt");
      // A library gets its own R class if it has resources, or a non-empty R.txt even without a
      // res folder.
      if (hasRes || (Files.isRegularFile(rtxt) && Files.size(rtxt) > 0)) libPackages.add(lpkg);
      if (Files.isDirectory(aar.resolve("assets"))) copyTree(aar.resolve("assets"), assets);
      for (Element e : children(lroot)) {
        String t = e.getTagName();
        // Only permission declarations are taken from a library's top level. Elements such as
        // uses-sdk or queries are not merged.
        if (!(t.equals("uses-permission") || t.equals("uses-permission-sdk-23") || t.equals("permission"))) continue;
        String k = key(e, lpkg);
        // have.add is false for a key already present, so each permission is added once. The first
        // declaration, the app's or the earliest AAR's, is kept.
        if (have.add(k)) root.insertBefore(importNode(app, e, pkg, lpkg), application);
      }
      Element lapp = first(lroot, "application");
      if (lapp == null) continue;
      for (Element e : children(lapp)) {
        // The key is built with the library package, so ".Svc" in com.lib matches an app
        // declaration of com.lib.Svc.
        String k = key(e, lpkg);
        if (removed.contains(k)) continue;
        Element existing = components.get(k);
        if (existing == null) {
          Element c = (Element) importNode(app, e, pkg, lpkg);
          application.appendChild(c);
          // Registering the copy lets a later AAR that declares the same component merge its
          // meta-data into it.
          components.put(k, c);
        } else {
          // same component declared by several AARs (e.g. Firebase's ComponentDiscoveryService): union of <meta-data>
          Set<String> metas = new HashSet<>();
          // meta-data is matched by android:name. A later declaration with a name already present
          // is skipped, so the app's value, then the earliest AAR's, wins.
          for (Element x : children(existing)) if (x.getTagName().equals("meta-data")) metas.add(x.getAttributeNS(A, "name"));
          for (Element x : children(e))
            if (x.getTagName().equals("meta-data") && metas.add(x.getAttributeNS(A, "name")))
              existing.appendChild(importNode(app, x, pkg, lpkg));
        }
      }
    }
    // Runs after all imports, so tools attributes carried in by library nodes are removed as well.
    stripTools(root);
    // App assets are copied after every library's, so a file with the same relative path replaces
    // the library's.
    if (Files.isDirectory(base.resolve("src/main/assets"))) copyTree(base.resolve("src/main/assets"), assets);
    Path merged = out.resolve("AndroidManifest.xml");
    write(app, merged);

    // (3) aapt
    // R packages the code imports besides the manifest's (args after the fourth)
    for (int i = 4; i < args.length; i++) libPackages.add(args[i]);
    // The manifest package already gets its R class from -M, so it is dropped from the extra list.
    libPackages.remove(pkg);
    // Clearing the R output removes R.java files of libraries that are no longer present.
    deleteTree(rOut);
    Files.createDirectories(rOut);
    Path apk = out.resolve("resources.ap_");
    // -m creates package folders under -J. --auto-add-overlay lets later -S directories add
    // resources missing from the first. -I resolves android: references against the framework APK.
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "-M", merged.toString(), "-I", frameworkRes.toString(), "-J", rOut.toString(), "-F", apk.toString()));
    Path appRes = base.resolve("src/main/res");
    // Without src/main/res, the first library res directory takes the leading position.
    if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); } // first -S wins
    for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
    // -A is passed only when at least one asset was copied.
    if (Files.list(assets).findAny().isPresent()) { cmd.add("-A"); cmd.add(assets.toString()); }
    if (!libPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", libPackages)); }
    // inheritIO sends aapt's messages straight into the build output.
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    if (p.waitFor() != 0) fail("aapt failed: " + String.join(" ", cmd));

    // (4) Robolectric build-system config (read by org.robolectric.internal.DefaultManifestFactory)
    Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
    // The properties give absolute paths into target/android, so Robolectric reads the merged
    // manifest, assets and resource APK produced above.
    Files.createDirectories(cfg.getParent());
    Properties props = new Properties();
    props.setProperty("android_merged_manifest", merged.toString());
    props.setProperty("android_merged_assets", assets.toString());
    props.setProperty("android_resource_apk", apk.toString());
    props.setProperty("android_custom_package", pkg);
    try (Writer w = Files.newBufferedWriter(cfg)) { props.store(w, "generated by build-support/AndroidResources.java"); }
    System.out.println("[android] " + mainAars.size() + " AARs (+" + testAars.size() + " test), "
        + resDirs.size() + " res dirs, R for " + pkg + " + " + libPackages.size() + " library packages");
  }

  /** AARs are built with aapt2, whose values syntax is a little wider than Debian's aapt (v1). */
  static void downgradeForAapt1(Path res) throws IOException {
    try (Stream<Path> s = Files.walk(res)) {
      for (Path f : (Iterable<Path>) s::iterator) {
        // Only XML files in directories whose names start with "values" are touched, for example
        // values-v21/ids.xml.
        if (!f.getParent().getFileName().toString().startsWith("values") || !f.toString().endsWith(".xml")) continue;
        String x = Files.readString(f), y = x;
        // <id name="x"/>  ->  <item type="id" name="x"/>
        y = y.replaceAll("<id\\b([^>]*?)\\s*/>", "<item type=\"id\"$1/>");
        // Handles the open-and-close form whose body is only whitespace, <id name="a"></id>, with
        // the same result.
        y = y.replaceAll("<id\\b([^>]*?)>\\s*</id>", "<item type=\"id\"$1/>");
        // A file is written back only when a replacement changed it.
        if (!y.equals(x)) Files.writeString(f, y);
      }
    }
  }

  /**
   * Elements without android:name key as just "tag:", so every uses-sdk, for instance, shares one
   * key.
   */
  static String key(Element e, String pkg) {
    String n = e.getAttributeNS(A, "name");
    return e.getTagName() + ":" + qualify(n, pkg);
  }

  static String qualify(String n, String pkg) {
    // Only names starting with a dot are qualified. "Svc" stays "Svc" here, unlike in importNode.
    if (n.startsWith(".")) return pkg + n;
    return n;
  }

  static Node importNode(Document app, Element e, String appPkg, String libPkg) {
    // A deep import copies the whole subtree into the app document, since nodes owned by another
    // Document cannot be appended.
    Element c = (Element) app.importNode(e, true);
    String t = c.getTagName();
    if (Set.of("activity", "activity-alias", "service", "receiver", "provider").contains(t)) {
      String n = c.getAttributeNS(A, "name");
      // Component class names resolve against the library package, not the app's: ".Svc" and "Svc"
      // in com.lib both become com.lib.Svc. The qualified name "android:name" replaces the
      // existing attribute.
      if (n.startsWith(".")) c.setAttributeNS(A, "android:name", libPkg + n);
      else if (!n.contains(".")) c.setAttributeNS(A, "android:name", libPkg + "." + n);
    }
    replacePlaceholders(c, appPkg);
    return c;
  }

  /**
   * Placeholders are replaced in attribute values of the whole subtree, not in text content. With
   * app com.x, "${applicationId}.provider" becomes "com.x.provider".
   */
  static void replacePlaceholders(Element e, String appPkg) {
    NamedNodeMap at = e.getAttributes();
    for (int i = 0; i < at.getLength(); i++) {
      Attr a = (Attr) at.item(i);
      if (a.getValue().contains("${applicationId}")) a.setValue(a.getValue().replace("${applicationId}", appPkg));
    }
    for (Element c : children(e)) replacePlaceholders(c, appPkg);
  }

  static void stripTools(Element e) {
    NamedNodeMap at = e.getAttributes();
    // The loop runs backwards because NamedNodeMap is live. Removing while counting up would skip
    // the attribute that slides into the removed slot.
    for (int i = at.getLength() - 1; i >= 0; i--) {
      Attr a = (Attr) at.item(i);
      // The xmlns declaration that binds the tools URI is removed too, so the written manifest
      // does not declare the namespace.
      if (TOOLS.equals(a.getNamespaceURI()) || (a.getName().startsWith("xmlns:") && TOOLS.equals(a.getValue())))
        e.removeAttributeNode(a);
    }
    for (Element c : children(e)) stripTools(c);
  }

  static void extractJars(Path aar, Path dest) throws IOException {
    List<Path> jars = new ArrayList<>();
    // classes.jar is copied first, then libs jars in name order, so a later jar overwrites an
    // earlier one's same-named entry.
    if (Files.isRegularFile(aar.resolve("classes.jar"))) jars.add(aar.resolve("classes.jar"));
    if (Files.isDirectory(aar.resolve("libs")))
      try (Stream<Path> s = Files.list(aar.resolve("libs"))) { s.filter(f -> f.toString().endsWith(".jar")).sorted().forEach(jars::add); }
    for (Path jar : jars) {
      try (ZipInputStream z = new ZipInputStream(Files.newInputStream(jar))) {
        for (ZipEntry en; (en = z.getNextEntry()) != null; ) {
          String n = en.getName();
          // The jar manifest, module descriptors and signature files belong to each jar as a
          // whole. Skipping them keeps jars from overwriting one another's copies in the shared
          // output folder.
          if (en.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
              || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
          Path f = dest.resolve(n).normalize();
          // Entries whose normalized path falls outside dest, such as names with "..", are
          // skipped.
          if (!f.startsWith(dest)) continue;
          Files.createDirectories(f.getParent());
          Files.copy(z, f, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /** Unzips every *.aar in dir into dir/exploded/<file name without .aar>/ and returns those folders, sorted. */
  static List<Path> explode(Path dir) throws IOException {
    // A missing folder, for example no test AARs, gives an empty list.
    if (!Files.isDirectory(dir)) return List.of();
    List<Path> aars;
    try (Stream<Path> s = Files.list(dir)) { aars = s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
    List<Path> out = new ArrayList<>();
    for (Path aar : aars) {
      String n = aar.getFileName().toString();
      // Drops the 4-character ".aar" suffix: "lib-1.0.aar" unpacks into exploded/lib-1.0.
      Path d = dir.resolve("exploded").resolve(n.substring(0, n.length() - 4));
      // Deleting the old folder first means a repeated run starts from an empty target.
      deleteTree(d);
      try (ZipInputStream z = new ZipInputStream(Files.newInputStream(aar))) {
        for (ZipEntry en; (en = z.getNextEntry()) != null; ) {
          Path f = d.resolve(en.getName()).normalize();
          if (!f.startsWith(d)) continue;
          if (en.isDirectory()) { Files.createDirectories(f); continue; }
          Files.createDirectories(f.getParent());
          Files.copy(z, f);
        }
      }
      out.add(d);
    }
    return out;
  }

  /**
   * A snapshot of element children only, skipping text and comments, so callers may add or remove
   * nodes while looping.
   */
  static List<Element> children(Element e) {
    List<Element> l = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
    return l;
  }

  static void stripBlank(Node n) {
    for (Node c = n.getFirstChild(); c != null; ) {
      // next is taken before removeChild, which detaches c from its siblings.
      Node next = c.getNextSibling();
      // Dropping whitespace-only text keeps the source files' line breaks from mixing with the
      // transformer's indentation.
      if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().isBlank()) n.removeChild(c);
      else stripBlank(c);
      c = next;
    }
  }

  static Element first(Element e, String tag) {
    for (Element c : children(e)) if (c.getTagName().equals(tag)) return c;
    return null;
  }

  static Document parse(Path p) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed for getAttributeNS and getNamespaceURI to see the android and
    // tools URIs.
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(p.toFile());
  }

  static void write(Document d, Path p) throws Exception {
    stripBlank(d.getDocumentElement());
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    // The indent width uses the Apache XSLT output property, which the JDK's built-in transformer
    // honours.
    t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
    Files.createDirectories(p.getParent());
    try (OutputStream o = Files.newOutputStream(p)) { t.transform(new DOMSource(d), new StreamResult(o)); }
  }

  static void copyTree(Path from, Path to) throws IOException {
    try (Stream<Path> s = Files.walk(from)) {
      for (Path f : (Iterable<Path>) s::iterator) {
        // Walk visits a directory before its contents, so every parent exists by the time a file
        // is copied. Existing files are replaced.
        Path d = to.resolve(from.relativize(f).toString());
        if (Files.isDirectory(f)) Files.createDirectories(d);
        else Files.copy(f, d, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      // Reverse order puts each path's children before the path itself, so every directory is
      // already empty when it is deleted.
      for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
    }
  }

  /**
   * Exiting with status 1 makes the calling process see the build step as failed.
   */
  static void fail(String msg) { System.err.println("[android] ERROR: " + msg); System.exit(1); }
}
