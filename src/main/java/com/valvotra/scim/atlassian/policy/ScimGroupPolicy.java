package com.valvotra.scim.atlassian.policy;

import io.vavr.control.Option;

/**
 * Optional behaviours applied to SCIM-managed groups. The default implementation
 * does nothing (see {@link #NONE}).
 *
 * <ul>
 *   <li><b>Shadow groups</b> — a reserved {@link #shadowGroupPrefix() prefix}
 *       marks the shadow-group namespace.</li>
 *   <li><b>Soft clean</b> — {@link #isSoftCleanEnabled()}; disabled by default.</li>
 * </ul>
 */
public interface ScimGroupPolicy {

    /** Reason string used when a group matches the shadow namespace via prefix alone. */
    String REASON_RESERVED_PREFIX = "reserved-prefix";

    /**
     * Both answers are empty, so evaluate always returns none for this policy.
     */
    ScimGroupPolicy NONE = new ScimGroupPolicy() {

        @Override public Option<String> shadowReason(final String groupDisplayName) {
            return Option.none();
        }

        @Override public Option<String> shadowGroupPrefix() {
            return Option.none();
        }

    };

    /**
     * Soft clean stays off unless an implementation overrides this.
     */
    default boolean isSoftCleanEnabled() {
        return false;
    }

    /**
     * Returns a human-readable reason when the given display name matches the
     * shadow pattern, {@link Option#none()} when it does not.
     */
    Option<String> shadowReason(String groupDisplayName);

    /**
     * Returns the single prefix that identifies the shadow-group namespace, or
     * {@link Option#none()} if no reserved prefix is configured.
     */
    Option<String> shadowGroupPrefix();

    /**
     * Full shadow evaluation, only done when a prefix is configured and the name is
     * not null: the policy's own {@link #shadowReason(String)} first, then any name
     * starting — case-insensitively — with the prefix.
     */
    default Option<String> evaluate(final String groupDisplayName) {
        final Option<String> prefix = shadowGroupPrefix();
        // Without a configured prefix nothing is a shadow group, even where shadowReason would
        // match. A null name also yields none.
        if (prefix.isEmpty() || groupDisplayName == null) {
            return Option.none();
        }
        // A policy-specific reason takes precedence over the generic reserved-prefix reason.
        final Option<String> reason = shadowReason(groupDisplayName);
        if (reason.isDefined()) {
            return reason;
        }
        // With prefix "Shadow-", the name "shadow-Team" matches, because both sides are
        // lower-cased first.
        return ShadowGroupNames.hasPrefix(prefix.get(), groupDisplayName)
            ? Option.of(REASON_RESERVED_PREFIX)
            : Option.none();
    }

}
