/*
 * Stores route graphs as numbered JSON files in a folder and writes a new file only when a graph's
 * content has changed. writeVersionedGraph hashes the graph and compares the hash with the one
 * saved in the route's highest-numbered file. When they differ, it writes the next number and
 * deletes the oldest files down to the retention count. writeManifest summarises every version
 * file it finds, and deleteAllVersions removes one route's files. All three rescan the folder on
 * each call and share the object's lock, so the files are the only state.
 */
package com.zennorex.core.diagram;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zennorex.common.graph.RouteGraph;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Keeps each route's graph as numbered files "routeId.vN.json" (routeId, version, hash, graph).
 * Everything is read back from the folder, so an unchanged route writes nothing after a restart too.
 */
public class RouteGraphVersionManager {

    private static final Logger LOG = LoggerFactory.getLogger(RouteGraphVersionManager.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    // Greedy name, so route ids that hold dots still split at the last ".vN.json".
    private static final Pattern VERSION_FILE = Pattern.compile("(.+)\\.v(\\d{1,9})\\.json");

    /**
     * hash is the graph's SHA-256 in every case; newVersion is false when it matched the latest
     * file and nothing was written.
     */
    public static class WriteResult {
        private final String hash;
        private final boolean newVersion;
        public WriteResult(String hash, boolean newVersion) { this.hash = hash; this.newVersion = newVersion; }
        public String getHash() { return hash; }
        public boolean isNewVersion() { return newVersion; }
    }

    // Synchronized: the start and the event notifier may write the same folder from different threads.
    public synchronized WriteResult writeVersionedGraph(RouteGraph graph, Path dir, int retention) throws IOException {
        // The hash covers Jackson's serialisation of the graph, so a change in any serialised
        // field, labels included, produces a new version.
        String hash = sha256(MAPPER.writeValueAsBytes(graph));
        String name = fileName(graph.getRouteId());
        TreeMap<Integer, Path> versions = versionFiles(dir).getOrDefault(name, new TreeMap<>());
        // Only the highest-numbered file is compared, so a graph equal to an older version still
        // becomes a new version.
        if (!versions.isEmpty() && hash.equals(read(versions.lastEntry().getValue()).path("hash").asText())) {
            return new WriteResult(hash, false);
        }
        // Numbering continues from the highest file on disk: with v3 and v7 present, the next file
        // is v8.
        int version = versions.isEmpty() ? 1 : versions.lastKey() + 1;
        Path file = dir.resolve(name + ".v" + version + ".json");
        ObjectNode wrapper = MAPPER.createObjectNode().put("routeId", graph.getRouteId()).put("version", version).put("hash", hash);
        wrapper.set("graph", MAPPER.valueToTree(graph));
        MAPPER.writeValue(file.toFile(), wrapper);
        versions.put(version, file);
        // Keeps the newest max(1, retention) files. With v1 to v5 on disk and retention 3, writing
        // v6 deletes v1, v2 and v3; a retention of 0 or less still keeps the file just written.
        while (versions.size() > Math.max(1, retention)) {
            Files.deleteIfExists(versions.pollFirstEntry().getValue());
        }
        LOG.info("Zennorex: Wrote route graph {} version {}", graph.getRouteId(), version);
        return new WriteResult(hash, true);
    }

    /** manifest.json: {"routes": {routeId: [{version, hash, file}, ...]}}, oldest version first. */
    public synchronized void writeManifest(Path dir) throws IOException {
        ObjectNode routes = MAPPER.createObjectNode();
        for (TreeMap<Integer, Path> versions : versionFiles(dir).values()) {
            for (Map.Entry<Integer, Path> entry : versions.entrySet()) {
                JsonNode stored = read(entry.getValue());
                // Entries are grouped by the routeId stored inside each file, not by the file name
                // stem; unreadable files have no routeId and are left out.
                if (stored.has("routeId")) {
                    routes.withArrayProperty(stored.path("routeId").asText()).addObject().put("version", entry.getKey())
                            .put("hash", stored.path("hash").asText()).put("file", entry.getValue().getFileName().toString());
                }
            }
        }
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(dir.resolve("manifest.json").toFile(),
                MAPPER.createObjectNode().set("routes", routes));
    }

    public synchronized void deleteAllVersions(String routeId, Path dir) throws IOException {
        for (Path file : versionFiles(dir).getOrDefault(fileName(routeId), new TreeMap<>()).values()) {
            Files.deleteIfExists(file);
        }
    }

    /** The version files in dir, by file name stem, then by version. */
    private static Map<String, TreeMap<Integer, Path>> versionFiles(Path dir) throws IOException {
        Map<String, TreeMap<Integer, Path>> byName = new TreeMap<>();
        // A missing folder counts as having no versions, not as an error.
        if (!Files.isDirectory(dir)) return byName;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Matcher m = VERSION_FILE.matcher(file.getFileName().toString());
                if (m.matches()) {
                    byName.computeIfAbsent(m.group(1), k -> new TreeMap<>()).put(Integer.parseInt(m.group(2)), file);
                }
            }
        }
        return byName;
    }

    // An unreadable file counts as a different graph, so a fresh version replaces it.
    private static JsonNode read(Path file) {
        try {
            return MAPPER.readTree(file.toFile());
        } catch (IOException e) {
            LOG.warn("Zennorex: Unreadable route graph file {}: {}", file, e.getMessage());
            return MissingNode.getInstance();
        }
    }

    private static String fileName(String routeId) {
        // Every character other than a letter, digit, underscore, dot or hyphen becomes "_", so
        // "orders/in" is stored as "orders_in"; a null id becomes the stem "null".
        return String.valueOf(routeId).replaceAll("[^\\w.-]", "_");
    }

    private static String sha256(byte[] bytes) {
        try {
            // Java platforms must provide SHA-256, so this branch is not expected to run.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
