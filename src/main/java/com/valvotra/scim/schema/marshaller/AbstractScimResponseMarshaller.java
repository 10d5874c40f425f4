/*
 * The constructor builds one FragmentMarshaller from the request's SCIM version, its query
 * parameters and its meta URL builder, and every response method puts the JSON from that fragment
 * marshaller together with a status code and the subclass's headers. As a result, the attributes
 * and excludedAttributes parameters of the current request shape every body this instance
 * produces. Only a created user gets an ETag header; all other responses use the plain headers.
 */
package com.valvotra.scim.schema.marshaller;

import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.MetaUrlBuilder;
import com.valvotra.scim.ScimRequestContext;
import com.valvotra.scim.ScimResponse;
import com.valvotra.scim.ScimResponseCode;
import com.valvotra.scim.ScimVersion;
import com.valvotra.scim.SearchResult;
import com.valvotra.scim.schema.requests.SearchRequest;
import com.valvotra.scim.schema.vo.ScimGroup;
import com.valvotra.scim.schema.vo.ScimObject;
import com.valvotra.scim.schema.vo.ScimUser;

import io.vavr.Function1;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;

/**
 * Base class for implementations of {@link ScimResponseMarshaller} that knows how to map
 * SCIM core API entities into JSON.
 * <br>
 * Implementors need to provide the HTTP Headers for these responses.
 */
public abstract class AbstractScimResponseMarshaller implements ScimResponseMarshaller {
    /**
     * Header name shared with subclasses that build responseHeaders.
     */
    static final String HTTP_CONTENT_TYPE = "Content-Type";
    final FragmentMarshaller fragmentMarshaller;

    public AbstractScimResponseMarshaller(ScimRequestContext ctx) {
        MetaUrlBuilder metaUrlBuilder = ctx.getMetaUrlBuilder();
        // The filter reads the request's attributes and excludedAttributes query parameters once,
        // here, and applies them to each response built later.
        ResponseAttributeFilterImpl responseAttributeFilter = new ResponseAttributeFilterImpl(
            ctx.getScimRequest().getQueryParams());
        ScimVersion version = ctx.getScimRequest().getScimVersion();
        fragmentMarshaller = new FragmentMarshaller(version, responseAttributeFilter, metaUrlBuilder);
    }

    abstract HashMap<String, List<String>> responseHeaders();

    @Override
    public ScimResponse groupModifiedResponse(ScimGroup group) {
        return new ScimResponse(ScimResponseCode.OK, fragmentMarshaller.groupJson(group), responseHeaders());
    }

    @Override
    public ScimResponse groupCreatedResponse(ScimGroup group) {
        return new ScimResponse(ScimResponseCode.CREATED, fragmentMarshaller.groupJson(group), responseHeaders());
    }

    @Override
    public ScimResponse userCreatedResponse(ScimUser user) {
        // Only user creation goes through responseHeaders(ScimObject), so only this response
        // carries an ETag.
        return new ScimResponse(ScimResponseCode.CREATED, fragmentMarshaller.userJson(user), responseHeaders(user));
    }

    @Override
    public ScimResponse userModifiedResponse(ScimUser user) {
        return new ScimResponse(ScimResponseCode.OK, fragmentMarshaller.userJson(user), responseHeaders());
    }

    @Override
    public ScimResponse userResponse(ScimUser user) {
        return new ScimResponse(ScimResponseCode.OK, fragmentMarshaller.userJson(user), responseHeaders());
    }

    @Override
    public ScimResponse groupListResponse(SearchRequest req, SearchResult<ScimGroup> res) {
        return toListResponse(res, fragmentMarshaller::groupJson);
    }

    @Override
    public ScimResponse groupResponse(ScimGroup group) {
        return new ScimResponse(ScimResponseCode.OK, fragmentMarshaller.groupJson(group), responseHeaders());
    }

    @Override
    public ScimResponse emptyOk() {
        // Carries headers but no JSON body.
        return new ScimResponse(ScimResponseCode.OK, responseHeaders());
    }

    @Override
    public ScimResponse noContent() {
        return new ScimResponse(ScimResponseCode.NO_CONTENT, responseHeaders());
    }

    @Override
    public ScimResponse jsonResponse(JSONObject json) {
        return new ScimResponse(ScimResponseCode.OK, json, responseHeaders());
    }

    @Override
    public ScimResponse userListResponse(SearchRequest req, SearchResult<ScimUser> res) {
        return toListResponse(res, fragmentMarshaller::userJson);
    }

    @Override
    public <T> ScimResponse simpleListResponse(List<T> items, Function1<T, JSONObject> itemMapper) {
        // All items are treated as one page: for 3 items, startIndex is 1 and both itemsPerPage
        // and totalResults are 3.
        int count = items.size();
        return new ScimResponse(ScimResponseCode.OK, fragmentMarshaller.jsonListResponse(items, 1, count, count, itemMapper),
            responseHeaders());
    }

    HashMap<String, List<String>> responseHeaders(ScimObject scimObject) {
        // Vavr's HashMap is immutable, so put returns a new map and leaves the base headers
        // unchanged; an ETag entry already in them would be replaced.
        return responseHeaders().put("ETag", List.of(scimObject.weakEtag()));
    }

    private <T extends ScimObject> ScimResponse toListResponse(SearchResult<T> res, Function1<T, JSONObject> itemMapper) {
        // Paging values are copied from the SearchResult as they are, with no recomputation from
        // the items.
        JSONObject json = fragmentMarshaller.jsonListResponse(res.getResults(), res.getStartIndex(), res.getItemsPerPage(),
            res.getTotalResults(), itemMapper);
        return new ScimResponse(ScimResponseCode.OK, json, responseHeaders());
    }
}
