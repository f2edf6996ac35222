/*
 * An empty event transfer type that declares no fields or methods.
 */
package jetbrains.jetpass.rest.dto;

public class EventJSON {
}
