/*
 * Callback that receives a SCIM request paired with its response.
 */
package com.valvotra.scim.event;

import com.valvotra.scim.ScimRequest;
import com.valvotra.scim.ScimResponse;

public interface ScimEventListener {

    void onScimResponse(ScimRequest req, ScimResponse res);
}
