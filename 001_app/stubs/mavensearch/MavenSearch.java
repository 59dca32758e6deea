/*
 * Stands in for the Maven Central search service (R.string.misc_link_maven_search), which can't be
 * reached here: a loopback HTTP server answering the same query (/solrsearch/select?q=<words joined
 * by '+'>&rows=<n>&wt=json) from a local Maven repository. Each artifact whose group or artifact id
 * holds every word is a doc of the service's JSON ({"response":{"numFound":..,"docs":[{"id","g",
 * "a","latestVersion","p","versionCount"}]}}), with its highest version and that version's
 * packaging. The app reads its search URL from the preference R.string.pref_maven_search (the
 * service's when unset); runs and tests put url() there. main: [repository] (default
 * ~/.m2/repository) [port] (default any free one); it prints the URL.
 */
package mavensearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The constructor binds and starts the server. Each request then goes to answer, which calls
 * search (with matches) to collect versions from the repository, and, for each listed artifact,
 * compareVersions and packaging; the server runs until stop.
 */
public class MavenSearch {

    /**
     * Takes the first packaging element in the pom and trims the whitespace around its value.
     */
    private static final Pattern PACKAGING = Pattern.compile("<packaging>\\s*([^<\\s]+)\\s*</packaging>");

    public final Path repository;
    public final HttpServer server;

    public MavenSearch(Path repository, int port) throws IOException {
        this.repository = repository;
        // Port 0 lets the system pick a free port, and url() reports the port that was actually
        // bound; a backlog of 0 selects the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/solrsearch/select", this::answer);
        server.start();
    }

    /** The URL template the app fills in (%q: the query). */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort()
                + "/solrsearch/select?q=%q&rows=20&wt=json";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> params = new TreeMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            int equals = param.indexOf('=');
            // Parameters with no '=' or an empty name are skipped, and a repeated name keeps its
            // last value; URLDecoder turns '+' into a space, so q=junit+api becomes "junit api".
            if (equals > 0) params.put(param.substring(0, equals), URLDecoder.decode(param.substring(equals + 1), "UTF-8"));
        }
        // "JUnit  API" becomes ["junit", "api"]; a missing or blank q gives [""], for which search
        // finds nothing.
        String[] words = params.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        int rows = Integer.parseInt(params.getOrDefault("rows", "20"));
        Map<String, List<String>> found = search(words);
        StringBuilder docs = new StringBuilder();
        int count = 0;
        for (Map.Entry<String, List<String>> artifact : found.entrySet()) {
            // Stops after rows docs, while numFound still counts every match; rows=0 lists none,
            // and a negative rows never equals count, so all are listed.
            if (count++ == rows) break;
            String[] id = artifact.getKey().split(":");
            // Versions come in the order of the folder walk, so the highest is found by a scan
            // with compareVersions.
            String latest = artifact.getValue().get(0);
            for (String version : artifact.getValue()) {
                if (compareVersions(version, latest) > 0) latest = version;
            }
            // Docs follow the TreeMap's order, sorted by "group:artifact".
            docs.append(docs.length() == 0 ? "" : ",").append("{\"id\":\"").append(artifact.getKey())
                    .append("\",\"g\":\"").append(id[0]).append("\",\"a\":\"").append(id[1])
                    .append("\",\"latestVersion\":\"").append(latest).append("\",\"p\":\"")
                    .append(packaging(id[0], id[1], latest)).append("\",\"versionCount\":")
                    .append(artifact.getValue().size()).append('}');
        }
        byte[] body = ("{\"responseHeader\":{\"status\":0},\"response\":{\"numFound\":" + found.size()
                + ",\"start\":0,\"docs\":[" + docs + "]}}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** "group:artifact" -> versions, for each artifact (a folder of version folders with poms) that matches. */
    private Map<String, List<String>> search(String[] words) throws IOException {
        Map<String, List<String>> found = new TreeMap<>();
        // No query words, or a repository that is not a folder, gives an empty result and a
        // response with numFound 0.
        if (words.length == 0 || words[0].isEmpty() || !Files.isDirectory(repository)) return found;
        try (Stream<Path> files = Files.walk(repository)) {
            // The four levels are at least one group folder, then the artifact, the version and
            // the pom file; for example repo/junit/junit/4.13.2/junit-4.13.2.pom is four names
            // deep.
            files.filter(file -> file.toString().endsWith(".pom") && file.getNameCount() - repository.getNameCount() >= 4)
                    .forEach(pom -> {
                        Path artifact = pom.getParent().getParent();
                        // For example, org/apache/commons/commons-lang3/3.12.0 gives
                        // "org.apache.commons:commons-lang3".
                        String id = repository.relativize(artifact.getParent()).toString().replace(pom.getFileSystem().getSeparator(), ".")
                                + ":" + artifact.getFileName();
                        String version = pom.getParent().getFileName().toString();
                        // Only the pom named artifact-version.pom counts, so other .pom files in a
                        // version folder add no version; the words are matched against the whole
                        // id, covering the group and the artifact.
                        if (pom.getFileName().toString().equals(artifact.getFileName() + "-" + version + ".pom") && matches(id, words)) {
                            found.computeIfAbsent(id, key -> new ArrayList<>()).add(version);
                        }
                    });
        }
        return found;
    }

    private static boolean matches(String id, String[] words) {
        for (String word : words) {
            if (!id.toLowerCase(Locale.ROOT).contains(word)) return false;
        }
        return true;
    }

    private String packaging(String group, String artifact, String version) throws IOException {
        Path pom = repository.resolve(group.replace('.', '/')).resolve(artifact).resolve(version).resolve(artifact + "-" + version + ".pom");
        Matcher packaging = PACKAGING.matcher(new String(Files.readAllBytes(pom), StandardCharsets.UTF_8));
        // Without a packaging element the value is "jar", Maven's default packaging.
        return packaging.find() ? packaging.group(1) : "jar";
    }

    /** Numbers compare as numbers; a release is above its qualified versions (1.0 > 1.0-beta). */
    static int compareVersions(String a, String b) {
        String[] left = a.split("[.-]"), right = b.split("[.-]");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            // When one side runs out, the other side's next part decides: "1.0" against "1.0-beta"
            // sees "beta", which is not numeric, and returns 1, while "1.0" against "1.0.1" sees
            // "1" and returns -1.
            if (i == left.length) return right[i].matches("\\d+") ? -1 : 1;
            if (i == right.length) return left[i].matches("\\d+") ? 1 : -1;
            boolean leftNumber = left[i].matches("\\d+"), rightNumber = right[i].matches("\\d+");
            // Numbers compare by value, so 1.10 > 1.9; a number beats a word ("1" > "rc"); two
            // words compare alphabetically ignoring case. A part longer than a long can hold
            // throws NumberFormatException.
            int compared = leftNumber && rightNumber ? Long.compare(Long.parseLong(left[i]), Long.parseLong(right[i]))
                    : leftNumber != rightNumber ? (leftNumber ? 1 : -1) : left[i].compareToIgnoreCase(right[i]);
            if (compared != 0) return compared;
        }
        return 0;
    }

    public static void main(String[] args) throws IOException {
        // With no arguments it serves ~/.m2/repository on a free port.
        Path repository = args.length > 0 ? Paths.get(args[0]) : Paths.get(System.getProperty("user.home"), ".m2", "repository");
        System.out.println(new MavenSearch(repository, args.length > 1 ? Integer.parseInt(args[1]) : 0).url());
    }
}
