package com.valvotra.scim.atlassian.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("Slf4jFormatShouldBeConst")
public class CacheWriteLockFileHandler {

    private static final Logger log = LoggerFactory.getLogger(CacheWriteLockFileHandler.class);

    private static final Duration MAX_LOCK_DURATION = Duration.ofMinutes(4);

    /**
     * Returns true only when this call created the lock file. It returns false while a lock
     * younger than MAX_LOCK_DURATION exists, or when creation fails. Callers take turns, so one
     * that finds a stale lock can't delete the lock another caller has just created in its place.
     */
    public static synchronized boolean createLockFile(String fileName) {
        Path lockFilePath = Paths.get(fileName);

        if (Files.exists(lockFilePath)) {
            // If the attributes cannot be read, the time falls back to now. The lock then counts
            // as fresh and this returns false.
            Instant creationTime = getFileCreationTime(lockFilePath);
            Instant currentTime = Instant.now();

            Duration lockAge = Duration.between(creationTime, currentTime);

            // A lock exactly four minutes old is stale and gets replaced.
            if (lockAge.compareTo(MAX_LOCK_DURATION) < 0) {
                log.debug("Lock file already exists and was created less than 4 minutes ago.");
                return false; // Lock file already exists and was created less than 4 minutes ago.
            }

            // stale lock: remove it so a new one can be created
            removeLockFile(fileName);
        }

        try {
            // CREATE_NEW fails when the file already exists, so of several callers racing here at
            // most one gets true.
            Files.write(lockFilePath, new byte[0], StandardOpenOption.CREATE_NEW);
            return true; // Lock file created successfully.
        } catch (IOException e) {
            log.debug("Error creating lock file: " + e.getMessage());
            return false;
        }
    }

    private static Instant getFileCreationTime(Path filePath) {
        try {
            BasicFileAttributes attrs = Files.readAttributes(filePath, BasicFileAttributes.class);
            // Where the file system records no creation time, this is an implementation default,
            // typically the last-modified time.
            FileTime creationTime = attrs.creationTime();
            return creationTime.toInstant();
        } catch (IOException e) {
            log.debug("Error retrieving lock file attributes: " + e.getMessage());
            return Instant.now(); // Fallback to current time if attribute retrieval fails.
        }
    }

    public static void removeLockFile(String fileName) {
        Path lockFilePath = Paths.get(fileName);

        if (Files.exists(lockFilePath)) {
            try {
                Files.delete(lockFilePath);
                log.debug("Write lock file removed.");
            } catch (IOException e) {
                // Delete failures are only logged. A file that remains keeps createLockFile
                // returning false.
                log.debug("Error deleting lock file: " + e.getMessage());
            }
        } else {
            log.debug("Lock file does not exist.");
        }
    }
}
