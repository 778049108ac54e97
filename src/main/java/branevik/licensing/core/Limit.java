package branevik.licensing.core;

/** The numeric limits on a license, by id. The free values stand for a limit the license does
 *  not state. */
public enum Limit {

    ACTIVE_USERS("active_users", 5),
    CONNECTIONS("connections", 5),
    SEATS("seats", 1),
    TEST_SEATS("test_seats", 0),
    DMZ_NODES("dmz_nodes", 0),
    CLUSTER_NODES("cluster_nodes", 1),
    /**
     * -1 stands for no hours stated. For this limit 0 is not unlimited.
     */
    PROJECT_HOURS("project_hours", -1);

    public final String id;
    public final long freeValue;

    Limit(String id, long freeValue) {
        this.id = id;
        this.freeValue = freeValue;
    }

    /**
     * Null for an id that is not listed.
     */
    public static Limit of(String id) {
        for (Limit l : values()) if (l.id.equals(id)) return l;
        return null;
    }

    public String toString() {
        return id;
    }
}
