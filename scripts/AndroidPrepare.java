/*
 * Build step for a Maven-built Android app tested under Robolectric (run by maven-antrun-plugin as
 * `java scripts/AndroidPrepare.java ...`, JDK 11+ single-file launch, nothing to install but aapt).
 *
 *  1. Every AAR that maven-dependency-plugin copied to target/aar/{main,test}: classes.jar and libs/*.jar
 *     are extracted into target/classes (main) or target/test-classes (test), so they are on the
 *     compile and test class paths (Maven itself puts no AAR on a class path).
 *  2. res/ of each AAR becomes an aapt overlay (test-scope ones too: the table is only used by tests), with two fixes aapt 10 (Debian) needs:
 *     <id name="x"/> is rewritten to <item type="id" name="x"/>, and android:lStar (API 31, not in
 *     Debian's API 29 framework-res.apk) is dropped from styleables.
 *  3. aapt packages app + library resources into target/aapt/resources.ap_ and writes R.java for the app
 *     and (--extra-packages) for each library package. The app's generated R is NOT used: the checked-in
 *     src/main/java/<app package>/R.java must agree with it (ids pinned in res/values/public.xml), else
 *     the build fails. Library R classes go to target/generated-sources/aapt (test-scope libraries:
 *     target/generated-test-sources/aapt); a symbol in a library's
 *     R.txt that the table lacks (only styleable X_android_lStar so far) is aliased to X_lStar.
 *  4. target/test-classes/com/android/tools/test_config.properties tells Robolectric where the
 *     resource table and manifest are.
 *
 *  5. src/main/java and src/test/kotlin are copied to target/src-built/{main,test}, less the first-commit
 *     files listed in build/not-built.txt (a path or folder under src/main/java, then why) and less the
 *     folders in <skip dirs> (comma list, e.g. games/acro,games/doodle, for a quicker partial build):
 *     kotlin-maven-plugin has no excludes.
 *
 * Usage: java AndroidPrepare.java <basedir> <targetdir> <framework-res.apk> <app package> [skip dirs]
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidPrepare {
    static Path base, target, aaptDir;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = Paths.get(args[1]).toAbsolutePath();
        Path frameworkRes = Paths.get(args[2]);
        String appPackage = args[3];
        aaptDir = target.resolve("aapt");
        copySources(appPackage, args.length > 4 ? args[4] : "");
        deleteTree(aaptDir);
        deleteTree(target.resolve("generated-sources/aapt"));
        deleteTree(target.resolve("generated-test-sources/aapt"));
        Files.createDirectories(aaptDir.resolve("gen"));
        Files.createDirectories(target.resolve("tmp")); // java.io.tmpdir of the tests (Robolectric unpacks fonts/ICU there)

        List<String> libPackages = new ArrayList<>();
        List<Path> libRes = new ArrayList<>();
        List<Path> libRTxt = new ArrayList<>();
        List<Path> libROut = new ArrayList<>(); // where each library's R.java goes
        for (String scope : List.of("main", "test")) {
            Path classesOut = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            Path rOut = target.resolve(scope.equals("main") ? "generated-sources/aapt" : "generated-test-sources/aapt");
            for (Path aar : listAars(target.resolve("aar").resolve(scope))) {
                Path resOut = aaptDir.resolve("libres/" + libRes.size());
                AarInfo info = extractAar(aar, classesOut, resOut);
                if (info.hasRes) {
                    libPackages.add(info.packageName);
                    libRes.add(resOut);
                    libRTxt.add(info.rTxt);
                    libROut.add(rOut);
                }
            }
        }

        if (!Files.isRegularFile(frameworkRes)) fail("missing " + frameworkRes + ": apt-get install -y aapt android-framework-res");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-S", base.resolve("src/main/res").toString()));
        for (Path r : libRes) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        cmd.addAll(List.of("-I", frameworkRes.toString(), "-J", aaptDir.resolve("gen").toString(),
                "-F", aaptDir.resolve("resources.ap_").toString()));
        if (!libPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", libPackages)); }
        Process p;
        try {
            p = new ProcessBuilder(cmd).inheritIO().start();
        } catch (IOException e) {
            fail("cannot run aapt (" + e.getMessage() + "): apt-get install -y aapt android-framework-res");
            return;
        }
        if (p.waitFor() != 0) fail("aapt failed: " + String.join(" ", cmd));

        // The checked-in app R must agree with the table aapt built.
        String appRel = appPackage.replace('.', '/') + "/R.java";
        Map<String, String> checkedIn = intFields(base.resolve("src/main/java").resolve(appRel));
        Map<String, String> built = intFields(aaptDir.resolve("gen").resolve(appRel));
        List<String> wrong = new ArrayList<>();
        checkedIn.forEach((k, v) -> { if (!v.equals(built.get(k))) wrong.add(k + ": checked-in " + v + ", aapt " + built.get(k)); });
        if (!wrong.isEmpty()) fail("checked-in R.java disagrees with the resource table (pin ids in res/values/public.xml):\n  " + String.join("\n  ", wrong));

        // Library R classes (never the app's own).
        for (int i = 0; i < libPackages.size(); i++) {
            String pkg = libPackages.get(i);
            if (pkg.equals(appPackage)) continue;
            String rel = pkg.replace('.', '/') + "/R.java";
            Path dst = libROut.get(i).resolve(rel);
            Files.createDirectories(dst.getParent());
            String java = Files.readString(aaptDir.resolve("gen").resolve(rel));
            if (libRTxt.get(i) != null) java = addMissingSymbols(pkg, java, libRTxt.get(i));
            Files.writeString(dst, java);
        }

        Path props = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(props.getParent());
        StringBuilder sb = new StringBuilder();
        sb.append("android_merged_manifest=").append(manifest).append('\n');
        sb.append("android_resource_apk=").append(aaptDir.resolve("resources.ap_")).append('\n');
        sb.append("android_custom_package=").append(appPackage).append('\n');
        if (Files.isDirectory(assets)) sb.append("android_merged_assets=").append(assets).append('\n');
        Files.writeString(props, sb.toString().replace("\\", "\\\\"));
    }

    static void copySources(String appPackage, String skipDirs) throws IOException {
        List<String> skip = new ArrayList<>();
        Path list = base.resolve("build/not-built.txt");
        if (Files.exists(list)) for (String line : Files.readAllLines(list)) {
            String t = line.trim();
            if (!t.isEmpty() && !t.startsWith("#")) skip.add(t.split("\\s+")[0]);
        }
        String pkgDir = appPackage.replace('.', '/') + "/";
        for (String d : skipDirs.split(",")) if (!d.isBlank()) skip.add(pkgDir + d.trim() + "/");
        copyTree(base.resolve("src/main/java"), target.resolve("src-built/main"), skip);
        copyTree(base.resolve("src/test/kotlin"), target.resolve("src-built/test"), skip);
    }

    static void copyTree(Path from, Path to, List<String> skip) throws IOException {
        deleteTree(to);
        Files.createDirectories(to);
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String rel = from.relativize(f).toString().replace('\\', '/');
                if (skip.stream().anyMatch(x -> rel.equals(x) || (x.endsWith("/") && rel.startsWith(x)))) continue;
                Path out = to.resolve(rel);
                Files.createDirectories(out.getParent());
                Files.copy(f, out);
            }
        }
    }

    record AarInfo(String packageName, boolean hasRes, Path rTxt) {}

    static List<Path> listAars(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static AarInfo extractAar(Path aar, Path classesOut, Path resOut) throws IOException {
        String pkg = null;
        boolean hasRes = false;
        Path rTxt = null;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (ZipInputStream in = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                            if (c.isDirectory() || c.getName().equals("META-INF/MANIFEST.MF")) continue;
                            Path out = safe(classesOut, c.getName());
                            Files.createDirectories(out.getParent());
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                } else if (name.equals("AndroidManifest.xml")) {
                    String xml = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(xml);
                    if (m.find()) pkg = m.group(1);
                } else if (resOut != null && name.startsWith("res/")) {
                    Path out = safe(resOut, name.substring(4));
                    Files.createDirectories(out.getParent());
                    byte[] bytes = zip.getInputStream(e).readAllBytes();
                    if (name.startsWith("res/values") && name.endsWith(".xml")) bytes = fixValues(new String(bytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    Files.write(out, bytes);
                    hasRes = true;
                } else if (resOut != null && name.equals("R.txt")) {
                    rTxt = resOut.resolveSibling(resOut.getFileName() + ".R.txt");
                    Files.createDirectories(rTxt.getParent());
                    Files.copy(zip.getInputStream(e), rTxt, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return new AarInfo(pkg, hasRes && pkg != null, rTxt);
    }

    static String fixValues(String xml) {
        xml = xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
        xml = xml.replaceAll("\\s*<attr\\s+name=\"android:lStar\"\\s*/>", "");
        return xml;
    }

    /** "class.field" -> lower-case hex value, for every int field initialised with a literal. */
    static Map<String, String> intFields(Path rJava) throws IOException {
        Map<String, String> out = new TreeMap<>();
        String cls = "";
        Pattern classP = Pattern.compile("class\\s+(\\w+)");
        Pattern fieldP = Pattern.compile("\\bint\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = classP.matcher(line);
            if (c.find()) cls = c.group(1);
            Matcher f = fieldP.matcher(line);
            if (f.find()) out.put(cls + "." + f.group(1), f.group(2).toLowerCase(Locale.ROOT));
        }
        return out;
    }

    /** Fields named in the library's R.txt but absent from the generated R: alias X_android_Y to X_Y. */
    static String addMissingSymbols(String pkg, String java, Path rTxt) throws IOException {
        Set<String> have = new HashSet<>();
        String cls = "";
        Pattern classP = Pattern.compile("class\\s+(\\w+)");
        Pattern fieldP = Pattern.compile("\\bint(\\[\\])?\\s+(\\w+)\\s*=");
        for (String line : java.split("\n")) {
            Matcher c = classP.matcher(line);
            if (c.find()) cls = c.group(1);
            Matcher f = fieldP.matcher(line);
            if (f.find()) have.add(cls + "." + f.group(2));
        }
        StringBuilder extra = new StringBuilder();
        for (String line : Files.readAllLines(rTxt)) {
            String[] t = line.trim().split("\\s+");
            if (t.length < 3 || have.contains(t[1] + "." + t[2])) continue;
            String alias = t[2].replace("_android_", "_");
            if (t[1].equals("styleable") && t[2].contains("_android_") && have.contains("styleable." + alias)) {
                extra.append("        public static final int ").append(t[2]).append(" = styleable.").append(alias).append(";\n");
                have.add("styleable." + t[2]);
            } else {
                fail(pkg + ".R." + t[1] + "." + t[2] + " is in the AAR's R.txt but not in the resource table");
            }
        }
        if (extra.length() == 0) return java;
        return java.replaceFirst("(public static final class styleable \\{\\n)", "$1" + Matcher.quoteReplacement(extra.toString()));
    }

    static Path safe(Path dir, String entry) throws IOException {
        Path out = dir.resolve(entry).normalize();
        if (!out.startsWith(dir)) throw new IOException("bad zip entry " + entry);
        return out;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }

    static void fail(String msg) {
        System.err.println("AndroidPrepare: " + msg);
        System.exit(1);
    }
}
