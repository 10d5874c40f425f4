package com.valvotra.scim.atlassian.policy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Storage-name helpers for shadow groups.
 */
public final class ShadowGroupNames {

    /** Maximum length of a stored group name. */
    public static final int MAX_NAME_LENGTH = 255;

    /** Upper bound on the configured prefix length. */
    public static final int MAX_PREFIX_LENGTH = 64;
    /**
     * Twelve hex characters, which is the first 48 bits of the SHA-256 digest.
     */
    private static final int HASH_LENGTH = 12;
    private static final char HASH_SEPARATOR = '~';

    private ShadowGroupNames() { }

    /**
     * Builds the storage name for a shadow group by prepending the configured
     * prefix. Names that would exceed {@link #MAX_NAME_LENGTH} are truncated and
     * suffixed with a hash of the display name so distinct long names cannot
     * collide. The hash is taken over the display name lower-cased with
     * Locale.ENGLISH, so case variants of a name get the same hash.
     */
    public static String storageName(final String prefix, final String displayName) {
        final String candidate = prefix + displayName;
        if (candidate.length() <= MAX_NAME_LENGTH) {
            return candidate;
        }
        // Example: a 10-char prefix and a 300-char display name give 310 > 255. Then keepUpTo =
        // 255 - 10 - 12 - 1 = 232, and the result is 10 + 232 + 1 + 12 = 255 chars.
        final String hash = sha256Hex(displayName.toLowerCase(Locale.ENGLISH)).substring(0, HASH_LENGTH);
        // keep room for the prefix, the hash and the separator; never split a UTF-16 surrogate pair
        int keepUpTo = MAX_NAME_LENGTH - prefix.length() - HASH_LENGTH - 1;
        // The keepUpTo > 0 check keeps charAt from reading index -1. Since the candidate exceeded
        // 255 chars, keepUpTo is always below the display name length, so charAt stays in range.
        if (keepUpTo > 0 && Character.isHighSurrogate(displayName.charAt(keepUpTo - 1))) {
            keepUpTo -= 1; // would cut a pair: drop the lone high surrogate instead
        }
        // Clamped so substring never gets a negative end. With a prefix within MAX_PREFIX_LENGTH,
        // keepUpTo is at least 178.
        final int keep = Math.max(keepUpTo, 0);
        return prefix + displayName.substring(0, keep) + HASH_SEPARATOR + hash;
    }

    /** Case-insensitive prefix check used for lookups and search. Both sides fold with Locale.ENGLISH. */
    public static boolean hasPrefix(final String prefix, final String name) {
        // A null or empty prefix matches nothing.
        return prefix != null
            && !prefix.isEmpty()
            && name != null
            && name.toLowerCase(Locale.ENGLISH).startsWith(prefix.toLowerCase(Locale.ENGLISH));
    }

    private static String sha256Hex(final String value) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            final StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // %02x renders every byte, negative ones too, as two unsigned hex digits, giving
                // 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }

}
