/*
 * Empty base class that AddGroupOptionJSON and AddNewGroupOptionJSON extend.
 */
package jetbrains.jetpass.rest.dto;

public class AccessGrantOptionJSON {
}
