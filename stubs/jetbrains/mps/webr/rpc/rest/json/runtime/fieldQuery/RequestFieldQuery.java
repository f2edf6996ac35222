/*
 * Stand-in for the outside field-query runtime: the request's fields, orderBy, $skip, $top and query.
 */
package jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery;

import java.util.Set;
import javax.servlet.http.HttpServletRequest;

public class RequestFieldQuery extends BaseRequestFieldQuery {
    public RequestFieldQuery(HttpServletRequest request) {
        this(request, -1);
    }

    public RequestFieldQuery(HttpServletRequest request, int defaultTop) {
        super(request, defaultTop, "fields", "orderBy", "$skip", "$top", "query");
    }

    public RequestFieldQuery(HttpServletRequest request, int defaultTop, Set<String> alwaysSelected) {
        this(request, defaultTop);
        this.alwaysSelected = alwaysSelected;
    }
}
