/*
 * Stand-in for the outside field-query runtime, which no registry serves: which fields of a JSON
 * answer are selected, and the query, ordering and paging that a request asks for.
 */
package jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class FieldQuery {
    /** Selected fields with their sub-queries; null selects the defaults. */
    protected Map<String, FieldQuery> fields;
    protected Set<String> alwaysSelected = Collections.emptySet();
    protected String query;
    protected String ordering;
    protected int skip = 0;
    protected int top = -1;

    public FieldQuery() {
    }

    /** Parses a fields parameter such as {@code id,name,groups(id,name)}. */
    public FieldQuery(String fieldsParam) {
        if (fieldsParam != null && !fieldsParam.trim().isEmpty()) {
            fields = new LinkedHashMap<>();
            parse(fieldsParam, 0, fields);
        }
    }

    private static int parse(String text, int pos, Map<String, FieldQuery> into) {
        StringBuilder name = new StringBuilder();
        while (pos <= text.length()) {
            char c = pos < text.length() ? text.charAt(pos) : ',';
            pos++;
            if (c == '(') {
                FieldQuery sub = new FieldQuery();
                sub.fields = new LinkedHashMap<>();
                pos = parse(text, pos, sub.fields);
                into.put(name.toString().trim(), sub);
                name.setLength(0);
            } else if (c == ',' || c == ')') {
                if (name.toString().trim().length() > 0) {
                    into.put(name.toString().trim(), null);
                }
                name.setLength(0);
                if (c == ')') {
                    return pos;
                }
            } else {
                name.append(c);
            }
        }
        return pos;
    }

    public String getQuery() {
        return query;
    }

    public String getOrdering() {
        return ordering;
    }

    public int getSkip() {
        return skip;
    }

    public int getTop() {
        return top;
    }

    public boolean isSelected(String field, boolean byDefault) {
        return fields == null ? byDefault || alwaysSelected.contains(field) : fields.containsKey(field);
    }

    public FieldQuery getSubFieldQuery(String field) {
        FieldQuery sub = fields == null ? null : fields.get(field);
        return sub != null ? sub : new FieldQuery();
    }
}
