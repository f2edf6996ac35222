/*
 * Base change bean holding a field name and a field type as plain strings; AggregationChangeJSON
 * extends it with child changes.
 */
package jetbrains.jetpass.rest.dto;

public class ChangeJSON {
    private String fieldName;
    private String fieldType;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }
}
