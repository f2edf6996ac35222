/*
 * Stand-in for the outside field-query runtime: a field query read from request parameters.
 */
package jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery;

import javax.servlet.http.HttpServletRequest;

public class BaseRequestFieldQuery extends FieldQuery {
    public BaseRequestFieldQuery(HttpServletRequest request, int defaultTop, String fieldsParam, String orderByParam,
                                 String skipParam, String topParam, String queryParam) {
        super(request.getParameter(fieldsParam));
        query = request.getParameter(queryParam);
        ordering = request.getParameter(orderByParam);
        skip = number(request.getParameter(skipParam), 0);
        top = number(request.getParameter(topParam), defaultTop);
    }

    private static int number(String value, int byDefault) {
        try {
            return value == null ? byDefault : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return byDefault;
        }
    }
}
