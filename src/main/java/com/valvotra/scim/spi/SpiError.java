/*
 * Enumerates the failures an SPI call can report, each paired with the SCIM HTTP response code to
 * send and, optionally, a SCIM error type. The not-found, membership and version errors carry no
 * error type.
 */
package com.valvotra.scim.spi;

import com.valvotra.scim.ScimErrorType;
import com.valvotra.scim.ScimResponseCode;

import io.vavr.control.Option;

public enum SpiError {
  USER_ALREADY_EXISTS(ScimResponseCode.CONFLICT, Option.of(ScimErrorType.UNIQUENESS)),
  GROUP_ALREADY_EXISTS(ScimResponseCode.CONFLICT, Option.of(ScimErrorType.UNIQUENESS)),
  USER_NOT_FOUND(ScimResponseCode.NOT_FOUND, Option.none()),
  GROUP_NOT_FOUND(ScimResponseCode.NOT_FOUND, Option.none()),
  USER_OR_GROUP_NOT_FOUND(ScimResponseCode.NOT_FOUND, Option.none()),
  /**
   * Unknown member ids in a membership update count as a bad request rather than not-found.
   */
  MEMBERSHIP_UNKNOWN_GID(ScimResponseCode.BAD_REQUEST, Option.none()),
  MEMBERSHIP_UNKNOWN_UID(ScimResponseCode.BAD_REQUEST, Option.none()),
  VERSION_MISMATCH(ScimResponseCode.PRECONDITION_FAILED, Option.none()),
  TOO_MANY_RESULTS(ScimResponseCode.BAD_REQUEST, Option.of(ScimErrorType.TOO_MANY)),
  UNSUPPORTED_FILTER(ScimResponseCode.BAD_REQUEST, Option.of(ScimErrorType.INVALID_FILTER));

  private final ScimResponseCode code;
  /**
   * Empty when the error has no SCIM error type, as for every not-found case.
   */
  private final Option<ScimErrorType> scimType;

  SpiError(ScimResponseCode code, Option<ScimErrorType> scimType) {
    this.code = code;
    this.scimType = scimType;
  }

  public Option<ScimErrorType> getScimType(){
    return scimType;
  }

  public ScimResponseCode getCode() {
    return code;
  }
}
