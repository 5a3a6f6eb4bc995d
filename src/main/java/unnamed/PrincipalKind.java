package unnamed;

/** A database principal is a user or a role. */
public enum PrincipalKind {
    USER, ROLE
}
