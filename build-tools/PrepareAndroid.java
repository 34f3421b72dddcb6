import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven (exec-maven-plugin, phase generate-sources) with `java PrepareAndroid.java`.
 *
 * 1. Unpacks every AAR in --aars: classes.jar (+ libs/*.jar) go into --classes, res/ is kept
 *    per library for aapt. AARs in --test-aars only contribute classes, into --test-classes.
 * 2. Rewrites library res/ so Debian's aapt v1 (Android 10) accepts it (see fix* methods).
 * 3. Runs aapt once over app res + all library res (one id space): resources.ap_ and the app's
 *    R.java; every library package whose bytecode uses its R class gets an R whose nested classes
 *    extend the app's (--library-r=stubs, default) or a full copy (--library-r=full).
 * 4. Writes com/android/tools/test_config.properties into --test-classes for Robolectric.
 *
 * Options: --name=value (defaults below). Skips all work when inputs are unchanged (stamp file).
 * Outputs for inspection in target/android/build: aapt-command.txt, aapt.log, res-rewrites.txt,
 * missing-symbols.txt.
 */
public class PrepareAndroid {
  static final Map<String, String> opt = new TreeMap<>();
  static final Map<String, Integer> stats = new TreeMap<>();
  static final Map<String, Integer> statsByLib = new TreeMap<>();
  static String currentLib = "";

  public static void main(String[] args) throws Exception {
    // defaults follow the Maven layout; run from the project base directory
    opt.putAll(Map.of("aars", "target/android/aars", "test-aars", "target/android/test-aars",
        "work", "target/android/build", "gen", "target/generated-sources/r", "classes", "target/classes",
        "test-classes", "target/test-classes", "manifest", "src/main/AndroidManifest.xml", "res", "src/main/res",
        "assets", "src/main/assets", "self", "build-tools/PrepareAndroid.java"));
    opt.putAll(Map.of("aapt", "aapt", "framework", "/usr/share/android-framework-res/framework-res.apk",
        "max-res-version", "29", "min-sdk", "24", "target-sdk", "34", "library-r", "stubs"));
    for (String a : args) {
      int i = a.indexOf('=');
      if (!a.startsWith("--") || i < 0 || !opt.containsKey(a.substring(2, i))) throw new IllegalArgumentException(a);
      opt.put(a.substring(2, i), a.substring(i + 1));
    }
    Path aars = Paths.get(opt.get("aars"));
    Path testAars = Paths.get(opt.get("test-aars"));
    Path work = Paths.get(opt.get("work"));
    Path gen = Paths.get(opt.get("gen"));
    Path classes = Paths.get(opt.get("classes")).toAbsolutePath();
    Path testClasses = Paths.get(opt.get("test-classes")).toAbsolutePath();
    Path manifest = Paths.get(opt.get("manifest")).toAbsolutePath();
    Path appRes = Paths.get(opt.get("res"));
    Path assets = Paths.get(opt.get("assets"));
    Path apk = work.resolve("resources.ap_").toAbsolutePath();

    String stamp = stamp(aars, testAars, manifest, appRes, assets, Paths.get(opt.get("self")));
    Path stampFile = work.resolve("stamp");
    if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp) && Files.exists(apk)
        && Files.exists(classes.resolve("androidx")) && Files.isDirectory(gen)
        && Files.exists(testClasses.resolve("com/android/tools/test_config.properties"))) {
      System.out.println("[android] resources up to date");
      return;
    }
    deleteTree(work);
    deleteTree(gen);
    Files.createDirectories(work);

    // 1. unpack (first remove what the previous run extracted, so a version change leaves no stale classes)
    Path extractedList = work.resolveSibling("extracted-classes.lst");
    if (Files.exists(extractedList)) for (String f : Files.readAllLines(extractedList)) Files.deleteIfExists(Paths.get(f));
    List<Path> libs = new ArrayList<>();
    for (Path aar : list(aars, ".aar")) {
      Path dir = work.resolve("aar").resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
      unpackAar(aar, dir, classes);
      libs.add(dir);
    }
    for (Path aar : list(testAars, ".aar")) {
      unpackAar(aar, work.resolve("aar-test").resolve(aar.getFileName().toString()), testClasses);
    }
    Files.write(extractedList, extracted);
    // Higher priority first (aapt: first -S wins): a library's R.txt lists its own and its
    // dependencies' symbols, so sorting by R.txt size puts dependents before dependencies.
    libs.sort(Comparator.comparingLong((Path p) -> lines(p.resolve("R.txt"))).reversed()
        .thenComparing(Path::toString));

    // 2. make library resources digestible for aapt v1
    Set<String> fwAttrs = frameworkAttrs();
    Map<String, String> macros = new HashMap<>();
    for (Path lib : libs) collectMacros(lib.resolve("res"), macros);
    for (Path lib : libs) {
      currentLib = lib.getFileName().toString();
      fixRes(lib.resolve("res"), macros, fwAttrs);
    }
    Files.write(work.resolve("res-rewrites.txt"), statsByLib.entrySet().stream()
        .map(e -> e.getKey() + " " + e.getValue()).collect(Collectors.toList()));

    // 3. aapt
    Set<String> rPackages = new TreeSet<>();
    Set<String> allPkgs = new TreeSet<>();
    for (Path lib : libs) allPkgs.add(manifestPackage(lib.resolve("AndroidManifest.xml")));
    for (Path lib : libs) rPackages.addAll(referencedRPackages(lib.resolve("classes.jar"), allPkgs));
    String appPackage = manifestPackage(manifest);
    rPackages.remove(appPackage);

    List<String> cmd = new ArrayList<>(List.of(opt.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
        "--auto-add-overlay", "--max-res-version", opt.get("max-res-version"),
        "--min-sdk-version", opt.get("min-sdk"), "--target-sdk-version", opt.get("target-sdk"),
        "-M", manifest.toString(), "-I", opt.get("framework"), "-J", gen.toString(),
        "-F", apk.toString()));
    boolean stubs = opt.get("library-r").equals("stubs"); // or "full": aapt --extra-packages
    if (!stubs && !rPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", rPackages)); }
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    for (Path lib : libs) if (Files.isDirectory(lib.resolve("assets"))) { cmd.add("-A"); cmd.add(lib.resolve("assets").toString()); }
    if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
    for (Path lib : libs) if (Files.isDirectory(lib.resolve("res"))) { cmd.add("-S"); cmd.add(lib.resolve("res").toString()); }
    Files.createDirectories(gen);
    Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    Files.writeString(work.resolve("aapt.log"), out);
    if (p.waitFor() != 0) {
      System.err.println(out);
      throw new IllegalStateException("aapt failed, command in " + work.resolve("aapt-command.txt"));
    }
    Path appR = gen.resolve(appPackage.replace('.', '/')).resolve("R.java");
    if (stubs) writeLibraryRStubs(appR, appPackage, rPackages, gen);
    checkSymbols(libs, appR);

    // 4. Robolectric build-system properties (read by RobolectricTestRunner / DefaultManifestFactory)
    Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg, "android_resource_apk=" + apk + "\n"
        + "android_merged_manifest=" + manifest + "\n"
        + "android_custom_package=" + appPackage + "\n");
    Files.writeString(stampFile, stamp);
    System.out.println("[android] " + libs.size() + " AARs, R for " + appPackage + " + " + rPackages.size()
        + " library packages; rewrites: " + stats);
  }

  // ---------------------------------------------------------------- AAR unpacking

  static final List<String> extracted = new ArrayList<>();

  static void unpackAar(Path aar, Path dir, Path classesOut) throws IOException {
    try (ZipFile z = new ZipFile(aar.toFile())) {
      for (ZipEntry e : Collections.list(z.entries())) {
        String n = e.getName();
        if (e.isDirectory()) continue;
        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
          try (InputStream in = z.getInputStream(e)) { extractJar(in, classesOut); }
        }
        if (n.equals("AndroidManifest.xml") || n.equals("R.txt") || n.equals("classes.jar") || n.startsWith("res/")
            || n.startsWith("assets/")) {
          Path t = dir.resolve(n);
          Files.createDirectories(t.getParent());
          try (InputStream in = z.getInputStream(e)) { Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING); }
        }
      }
    }
  }

  static void extractJar(InputStream jar, Path out) throws IOException {
    ZipInputStream zin = new ZipInputStream(jar);
    for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
      String n = e.getName();
      if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
      Path t = out.resolve(n).normalize();
      if (!t.startsWith(out)) continue;
      Files.createDirectories(t.getParent());
      Files.copy(zin, t, StandardCopyOption.REPLACE_EXISTING);
      extracted.add(t.toString());
    }
  }

  // ---------------------------------------------------------------- aapt v1 compatibility rewrites

  static final Pattern MACRO = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
  static final Pattern ID_TAG = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");
  static final Pattern PERCENT_DIMEN = Pattern.compile("<dimen name=\"([^\"]+)\">\\s*(-?[0-9.]+%p?)\\s*</dimen>");
  static final Pattern FW_ATTR_DECL = Pattern.compile("<attr ([^>]*?)name=\"android:([A-Za-z0-9_]+)\"([^>]*?)/>");
  static final Pattern FW_STYLE_ITEM = Pattern.compile("\\s*<item name=\"android:([A-Za-z0-9_]+)\">[^<]*</item>");
  static final Pattern FW_XML_ATTR = Pattern.compile("\\s+android:([A-Za-z0-9_]+)=\"[^\"]*\"");
  static final Pattern ID_REF = Pattern.compile("\"@id/");

  static void collectMacros(Path res, Map<String, String> macros) throws IOException {
    for (Path f : xmlFiles(res)) {
      if (!f.getParent().getFileName().toString().startsWith("values")) continue;
      Matcher m = MACRO.matcher(Files.readString(f));
      while (m.find()) macros.put(m.group(1), m.group(2).trim());
    }
  }

  static void fixRes(Path res, Map<String, String> macros, Set<String> fw) throws IOException {
    int maxRes = Integer.parseInt(opt.get("max-res-version"));
    for (Path f : xmlFiles(res)) {
      String dir = f.getParent().getFileName().toString();
      Matcher ver = Pattern.compile("-v(\\d+)$").matcher(dir);
      if (ver.find() && Integer.parseInt(ver.group(1)) > maxRes) continue; // aapt --max-res-version skips it
      String s = Files.readString(f), o = s;
      if (dir.startsWith("values")) {
        // aapt2-only <macro>: drop definitions (references are inlined below)
        s = count("macro-removed", MACRO, s, m -> "");
        // aapt2 shorthand <id name=.../>
        s = count("id-tag", ID_TAG, s, m -> "<item type=\"id\" name=\"" + m.group(1) + "\"/>");
        // aapt2 accepts a fraction in <dimen>; aapt v1 needs an explicit format
        s = count("fraction-dimen", PERCENT_DIMEN, s,
            m -> "<item name=\"" + m.group(1) + "\" type=\"dimen\" format=\"fraction\">" + m.group(2) + "</item>");
        // <attr name="android:x" .../> in declare-styleable: aapt v1 rejects a format on framework attrs,
        // and fails on framework attrs newer than its API 29 framework-res (e.g. android:lStar, API 31):
        // those become a private attr "android_x" so R.styleable.Foo_android_x still exists.
        s = count("fw-attr", FW_ATTR_DECL, s, m -> {
          if (fw.contains(m.group(2))) {
            String rest = (m.group(1) + m.group(3)).replaceAll("format=\"[^\"]*\"", "").trim();
            return "<attr name=\"android:" + m.group(2) + "\"" + (rest.isEmpty() ? "" : " " + rest) + "/>";
          }
          stats.merge("fw-attr-too-new:" + m.group(2), 1, Integer::sum);
          statsByLib.merge(currentLib + " fw-attr-too-new:" + m.group(2), 1, Integer::sum);
          return "<attr name=\"android_" + m.group(2) + "\" format=\"float|integer|boolean|color|dimension|reference|string|fraction\"/>";
        });
        // style items for framework attrs aapt's framework-res doesn't know: dropped
        s = count("fw-item-dropped", FW_STYLE_ITEM, s, m -> keep(fw, m.group(1), m.group()));
      } else {
        // aapt v1 can't reference an id before its @+id definition in the same file
        s = count("id-ref", ID_REF, s, m -> "\"@+id/");
        // XML attributes for framework attrs newer than API 29: dropped
        s = count("fw-xml-attr-dropped", FW_XML_ATTR, s, m -> keep(fw, m.group(1), m.group()));
      }
      if (s.contains("@macro/")) {
        s = count("macro-inlined", MACRO_REF, s, m -> {
          String v = macros.get(m.group(1));
          if (v == null) throw new IllegalStateException("unknown macro " + m.group() + " in " + f);
          return Matcher.quoteReplacement(v);
        });
      }
      if (!s.equals(o)) Files.writeString(f, s);
    }
  }

  static String keep(Set<String> fw, String attr, String text) {
    if (fw.contains(attr)) return text;
    stats.merge("dropped:android:" + attr, 1, Integer::sum);
    statsByLib.merge(currentLib + " dropped:android:" + attr, 1, Integer::sum);
    return "";
  }

  interface Repl { String apply(Matcher m); }

  static String count(String what, Pattern p, String s, Repl r) {
    Matcher m = p.matcher(s);
    StringBuilder sb = new StringBuilder();
    int n = 0;
    while (m.find()) {
      String rep = r.apply(m);
      if (!rep.equals(m.group())) n++;
      m.appendReplacement(sb, Matcher.quoteReplacement(rep));
    }
    m.appendTail(sb);
    if (n > 0) {
      stats.merge(what, n, Integer::sum);
      statsByLib.merge(currentLib + " " + what, n, Integer::sum);
    }
    return sb.toString();
  }

  static Set<String> frameworkAttrs() throws Exception {
    Process p = new ProcessBuilder(opt.getOrDefault("aapt", "aapt"), "dump", "resources", opt.get("framework"))
        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    Set<String> attrs = new HashSet<>();
    Matcher m = Pattern.compile(" android:attr/([A-Za-z0-9_]+):").matcher(
        new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    while (m.find()) attrs.add(m.group(1));
    p.waitFor();
    if (attrs.size() < 1000) throw new IllegalStateException("cannot read attrs of " + opt.get("framework"));
    return attrs;
  }

  // ---------------------------------------------------------------- R classes

  static Set<String> referencedRPackages(Path classesJar, Set<String> pkgs) throws IOException {
    Set<String> found = new HashSet<>();
    if (!Files.exists(classesJar)) return found;
    try (ZipFile z = new ZipFile(classesJar.toFile())) {
      for (ZipEntry e : Collections.list(z.entries())) {
        if (!e.getName().endsWith(".class")) continue;
        String s = new String(z.getInputStream(e).readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String p : pkgs) if (!found.contains(p) && s.contains(p.replace('.', '/') + "/R$")) found.add(p);
      }
    }
    return found;
  }

  /**
   * Library R classes as empty subclasses of the app's R classes (one resource table, so the same
   * ids): bytecode field lookups (getstatic androidx/core/R$attr.x) and Java/Kotlin source
   * references resolve through the superclass. Saves compiling one 2+ MB R.java per library.
   */
  static void writeLibraryRStubs(Path appR, String appPackage, Set<String> pkgs, Path gen) throws IOException {
    String src = Files.readString(appR);
    List<String> types = new ArrayList<>();
    Matcher m = Pattern.compile("public static final class (\\w+) \\{").matcher(src);
    while (m.find()) types.add(m.group(1));
    Files.writeString(appR, src.replaceAll("public static final class (\\w+) \\{", "public static class $1 {"));
    for (String pkg : pkgs) {
      StringBuilder sb = new StringBuilder("/* Generated by PrepareAndroid: ids live in " + appPackage + ".R */\n")
          .append("package ").append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
      for (String t : types) {
        sb.append("  public static final class ").append(t).append(" extends ").append(appPackage)
            .append(".R.").append(t).append(" { private ").append(t).append("() {} }\n");
      }
      Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
      Files.createDirectories(f.getParent());
      Files.writeString(f, sb.append("}\n").toString());
    }
  }

  /** Every symbol a library was compiled against (its R.txt) should exist in the generated R. */
  static void checkSymbols(List<Path> libs, Path rJava) throws IOException {
    Set<String> have = new HashSet<>();
    String cls = null;
    Matcher c = Pattern.compile("public static (?:final )?class (\\w+)|public static (?:final )?int(?:\\[\\])? (\\w+)")
        .matcher(Files.readString(rJava));
    while (c.find()) {
      if (c.group(1) != null) cls = c.group(1); else have.add(cls + "/" + c.group(2));
    }
    Set<String> missing = new TreeSet<>();
    for (Path lib : libs) {
      for (String l : Files.exists(lib.resolve("R.txt")) ? Files.readAllLines(lib.resolve("R.txt")) : List.<String>of()) {
        String[] t = l.split(" ");
        if (t.length >= 3 && !have.contains(t[1] + "/" + t[2])) missing.add(t[1] + "/" + t[2]);
      }
    }
    Files.write(Paths.get(opt.get("work")).resolve("missing-symbols.txt"), missing);
    if (!missing.isEmpty()) {
      System.out.println("[android] " + missing.size() + " symbols from library R.txt files are not in the"
          + " generated R (dropped -v30+ resources or removed in newer versions): see "
          + Paths.get(opt.get("work")).resolve("missing-symbols.txt"));
    }
  }

  // ---------------------------------------------------------------- helpers

  static String manifestPackage(Path manifest) throws IOException {
    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
    if (!m.find()) throw new IllegalStateException("no package in " + manifest);
    return m.group(1);
  }

  static long lines(Path f) {
    try { return Files.exists(f) ? Files.lines(f).count() : 0; } catch (IOException e) { return 0; }
  }

  static List<Path> list(Path dir, String suffix) throws IOException {
    if (!Files.isDirectory(dir)) return List.of();
    try (Stream<Path> s = Files.list(dir)) {
      return s.filter(p -> p.toString().endsWith(suffix)).sorted().collect(Collectors.toList());
    }
  }

  static List<Path> xmlFiles(Path res) throws IOException {
    if (!Files.isDirectory(res)) return List.of();
    try (Stream<Path> s = Files.walk(res)) {
      return s.filter(p -> p.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
    }
  }

  static String stamp(Path... inputs) throws IOException {
    StringBuilder sb = new StringBuilder(String.valueOf(opt));
    for (Path in : inputs) {
      if (!Files.exists(in)) continue;
      try (Stream<Path> s = Files.walk(in)) {
        for (Path f : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
          sb.append('\n').append(f).append(' ').append(Files.size(f)).append(' ').append(Files.getLastModifiedTime(f).toMillis());
        }
      }
    }
    return sb.toString();
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
    }
  }
}
