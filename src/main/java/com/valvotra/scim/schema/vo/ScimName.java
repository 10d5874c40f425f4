/*
 * Holds a person's name in SCIM form: a required formatted string plus optional family, given,
 * middle and display names. The shorter constructors chain to the five-argument one and leave the
 * missing parts null. Optional parts are stored as nullable strings and wrapped in Option on read.
 * displayName is the exception: it is returned as stored and may be null.
 */
package com.valvotra.scim.schema.vo;

import io.vavr.control.Option;

import java.util.Objects;

public class ScimName {

    private final String formatted;
    private final String familyName;
    private final String givenName;
    private final String displayName;
    private final String middleName;

    /**
     * Only the formatted text is set, so the family and given names come back as Option.none().
     */
    public ScimName(String formatted) {
        this(formatted, null, null);
    }
        
    public ScimName(String formatted, String familyName, String givenName) {
        this(formatted, familyName, givenName, null, null);
    }

    public ScimName(String formatted, String familyName, String givenName, 
                String displayName, String middleName) {
        // A null formatted text throws NullPointerException, while the other four parts are stored
        // even when null.
        this.formatted = Objects.requireNonNull(formatted);
        this.familyName = familyName;
        this.givenName = givenName;
        this.displayName = displayName;
        this.middleName = middleName;
    }

    public String getFormatted() {
        return formatted;
    }
    
    public String getDisplayName() {
        return displayName;
    }

    public Option<String> getFamilyName() {
        return Option.of(familyName);
    }
    
    public Option<String> getGivenName() {
        return Option.of(givenName);
    }
    
    public Option<String> getMiddleName() {
        return Option.of(middleName);
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScimName scimName = (ScimName) o;
        // All five parts take part in equality, and the nullable ones compare with Objects.equals,
        // so two nulls match.
        return formatted.equals(scimName.formatted) &&
                Objects.equals(familyName, scimName.familyName) &&
                Objects.equals(givenName, scimName.givenName) &&
                Objects.equals(middleName, scimName.middleName) &&
                Objects.equals(displayName, scimName.displayName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(formatted, familyName, givenName, middleName, displayName);
    }

    @Override
    public String toString() {
        return "ScimName{" +
                "formatted='" + formatted + '\'' +
                ", familyName='" + familyName + '\'' +
                ", givenName='" + givenName + 
                ", middleName='" + middleName + 
                ", displayName='" + displayName + '\'' +
                 '}';
    }
}
