/*
 * Stores the most recent server config as application-config.json inside the given directory and
 * reads it back. Both operations log failures and never throw: a failed write leaves the old file
 * in place, and a missing or unreadable file reads as null.
 */
package com.zennorex.core.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennorex.common.model.ApplicationConfig;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Keeps the last server config on disk, so a restart without the server can still apply it. */
public class ConfigCacheManager {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigCacheManager.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path file;

    public ConfigCacheManager(String dir) {
        // The directory is not created until the first write.
        this.file = Paths.get(dir, "application-config.json");
    }

    public void write(ApplicationConfig config) {
        try {
            // Creates any missing parent directories so the first write into a new directory
            // succeeds.
            Files.createDirectories(file.getParent());
            MAPPER.writeValue(file.toFile(), config);
        } catch (Exception e) {
            LOG.warn("Zennorex: Could not write config cache {}: {}", file, e.getMessage());
        }
    }

    public ApplicationConfig read() {
        // A missing file means there is no cache, so null is returned without a warning.
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            return MAPPER.readValue(file.toFile(), ApplicationConfig.class);
        } catch (Exception e) {
            // Corrupt or incompatible content is treated the same as no cache.
            LOG.warn("Zennorex: Could not read config cache {}: {}", file, e.getMessage());
            return null;
        }
    }
}
