/*
 * Lists the four kinds of access that match the four allow flags in RestResourceUser.
 */
package obvatia.rest.apigateway.entities;

public enum UserAccess {
    GET,
    CREATE,
    UPDATE,
    DELETE;
}
