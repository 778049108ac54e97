package net.velledex.rpc.gss;

import java.io.IOException;

import javax.security.auth.Subject;

/** Where an RPCSEC_GSS client gets the Kerberos login it initiates contexts as. */
public final class GssConfig {

    /** Hands over a logged-in Subject, logging in as needed. */
    @FunctionalInterface
    public interface SubjectSource {
        Subject get() throws IOException;
    }

    private final SubjectSource subjects;

    private GssConfig(SubjectSource subjects) {
        this.subjects = subjects;
    }

    /** The Subject is asked for each time a context is made, so a renewed login is picked up. */
    public static GssConfig subjectFrom(SubjectSource source) {
        return new GssConfig(source);
    }

    public Subject subject() throws IOException {
        return subjects.get();
    }
}
