package branevik.update;

/**
 * One failed step of an update action. "step" names the rule that failed,
 * for example "form", "path", "root", "key_dates", "revoked", "signature",
 * "java", "product" or "file".
 */
public class UpdateException extends Exception {
  static final long serialVersionUID = 0L;

  public final String step;

  public UpdateException(String step, String message) {
    super(message);
    this.step = step;
  }

  public UpdateException(String step, String message, Throwable cause) {
    super(message, cause);
    this.step = step;
  }

  @Override
  public String toString() {
    // The step comes first, for example "revoked: the release key ... is revoked".
    return this.step + ": " + getMessage();
  }
}
