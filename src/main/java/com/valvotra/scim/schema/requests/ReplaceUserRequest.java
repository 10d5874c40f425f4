/*
 * Describes a full PUT replacement of a user. It copies a parsed CreateUserRequest and adds the
 * required user id and an optional If-Match value.
 */
package com.valvotra.scim.schema.requests;

import io.vavr.control.Option;

import java.util.Objects;

/**
 * RFC 7644 - 3.5.1.  Replacing with PUT
 *
 * All attributes must be present to replace
 *
 */
public class ReplaceUserRequest extends CreateUserRequest {

    private final String id;

    private final Option<String> ifMatch;

    public ReplaceUserRequest(CreateUserRequest createUserRequest,
                              String id,
                              Option<String> ifMatch) {
        // The parent copy constructor runs the full constructor again, so the userName, name and
        // groups checks are applied again here.
        super(createUserRequest);
        this.id = Objects.requireNonNull(id);
        this.ifMatch = ifMatch;
    }

    /**
     * @return Required
     */
    public String getId() {
        return id;
    }

    /**
     * Optional
     */
    public Option<String> getIfMatch() { return ifMatch; }
}
