/*
 * Pairs a system user with a REST resource and four int permission flags, one for each UserAccess
 * value: retrieve, create, update and delete.
 */
package obvatia.rest.apigateway.entities;

public class RestResourceUser {

    /**
     * The flags are ints, not booleans. An instance that is never set reads 0 for all four.
     */
    private int allowRetrieve;

    private int allowCreate;

    private int allowUpdate;

    private int allowDelete;

    /**
     * Both references are null until set.
     */
    private SystemUserDTO restSystemUser;

    private RestResource restResource;

    public int getAllowRetrieve() {
        return allowRetrieve;
    }

    public void setAllowRetrieve(int allowRetrieve) {
        this.allowRetrieve = allowRetrieve;
    }

    public int getAllowCreate() {
        return allowCreate;
    }

    public void setAllowCreate(int allowCreate) {
        this.allowCreate = allowCreate;
    }

    public int getAllowUpdate() {
        return allowUpdate;
    }

    public void setAllowUpdate(int allowUpdate) {
        this.allowUpdate = allowUpdate;
    }

    public int getAllowDelete() {
        return allowDelete;
    }

    public void setAllowDelete(int allowDelete) {
        this.allowDelete = allowDelete;
    }

    public RestResource getRestResource() {
        return restResource;
    }

    public void setRestResource(RestResource restResource) {
        this.restResource = restResource;
    }

    public SystemUserDTO getRestSystemUser() {
        return restSystemUser;
    }

    public void setRestSystemUser(SystemUserDTO restSystemUser) {
        this.restSystemUser = restSystemUser;
    }
}
