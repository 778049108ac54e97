package branevik.licensing;

import branevik.licensing.core.Feature;

/**
 * Thrown where a command is refused for lack of a licensed feature.
 */
public class LicenseRefused extends Exception {
	private static final long serialVersionUID = 1L;

	public final Feature feature;

	public LicenseRefused(Feature feature) {
		// The message is the same text Licensing.refusal gives; json() gives the JSON form.
		super(Licensing.refusal(feature));
		this.feature = feature;
	}

	/** The refusal as JSON. */
	public String json() {
		return Licensing.refusalJson(feature);
	}
}
