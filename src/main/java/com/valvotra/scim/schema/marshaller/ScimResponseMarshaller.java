/*
 * Declares the replies a SCIM endpoint can build: single, created and modified users and groups,
 * paged list results, generic lists, raw JSON and empty replies. Its implementations are chosen
 * per SCIM version by ScimResponseMarshallerFactory.
 */
package com.valvotra.scim.schema.marshaller;

import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.ScimResponse;
import com.valvotra.scim.SearchResult;
import com.valvotra.scim.schema.requests.SearchRequest;
import com.valvotra.scim.schema.vo.ScimGroup;
import com.valvotra.scim.schema.vo.ScimUser;

import io.vavr.Function1;
import io.vavr.collection.List;

public interface ScimResponseMarshaller {
    ScimResponse userCreatedResponse(ScimUser scimUser);
    /**
     * Takes both the search request and its result, so the list reply can draw on either of them.
     */
    ScimResponse userListResponse(SearchRequest searchRequest, SearchResult<ScimUser> searchResult);
    ScimResponse userResponse(ScimUser scimUser);
    ScimResponse groupModifiedResponse(ScimGroup scimGroup);
    ScimResponse groupCreatedResponse(ScimGroup scimGroup);
    ScimResponse userModifiedResponse(ScimUser scimUser);
    ScimResponse groupListResponse(SearchRequest searchRequest, SearchResult<ScimGroup> searchResult);
    ScimResponse groupResponse(ScimGroup scimGroup);
    <T> ScimResponse simpleListResponse(List<T> list, Function1<T, JSONObject> marshaller);
    ScimResponse jsonResponse(JSONObject json);
    /**
     * Separate from noContent, so a caller can choose between an empty success reply and a
     * no-content reply.
     */
    ScimResponse emptyOk();
    ScimResponse noContent();
}
