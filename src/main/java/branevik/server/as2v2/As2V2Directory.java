package branevik.server.as2v2;

import com.branevik.as2core.server.PartnerConfig;
import com.branevik.as2core.server.PartnerDirectory;
import com.branevik.as2core.server.Resolution;

/*
 * Resolves an (as2_to, as2_from) pair to a station and partner configuration:
 *  - a known, usable station with a registered partner for the sender
 *  - otherwise an implicit resolution from the outbound side
 *  - otherwise a partner registered for the sender on the station
 *  - otherwise, for an "-_-" alias, the partner for the sender on the aliased station
 * Anything else, or any failure, resolves to null.
 */
public class As2V2Directory implements PartnerDirectory {
	private final As2V2Service svc;

	public As2V2Directory(As2V2Service svc) {
		// Fails at construction rather than on the first resolve.
		if(svc == null) {
			throw new IllegalArgumentException("the service is required");
		}
		this.svc = svc;
	}

	@Override
	public Resolution resolve(String as2_to, String as2_from) {
		try {
			if(as2_to == null || as2_from == null) {
				return(null);
			}
			As2V2Registry reg = svc.registry();
			As2V2Registry.Station st = reg.stationByAs2Id(as2_to);
			if(st != null && !st.inert()) {
				// A found station that is disabled or has no config ends resolution here, with no
				// implicit or alias fallback.
				if(!st.enabled || st.config == null) {
					return(null);
				}
				As2V2Registry.Partner p = reg.partnerFor(st.id, as2_from);
				if(p != null && !p.inert()) {
					return(registryResolution(st, p, as2_to));
				}
			}
			
			// The outbound side's implicit resolution takes precedence over a sender-only partner
			// match.
			Resolution implicit = svc.outbound().implicitResolution(as2_to, as2_from);
			if(implicit != null) {
				return(implicit);
			}
			if(st != null && !st.inert()) {
				As2V2Registry.Partner p = reg.partnerForSender(st.id, as2_from);
				if(p != null && !p.inert()) {
					return(registryResolution(st, p, as2_to));
				}
			}
			// Only names containing "-_-" are treated as aliases.
			if(as2_to.indexOf("-_-") < 0) {
				return(null);
			}
			
			// an alias: resolve it to its station
			String station_id = svc.aliasStation(as2_to);
			if(station_id == null) {
				return(null);
			}
			As2V2Registry.Station ast = reg.station(station_id);
			if(ast == null || ast.inert()) {
				return(null);
			}
			As2V2Registry.Partner p = reg.partnerForSender(ast.id, as2_from);
			if(p == null || p.inert()) {
				return(null);
			}
			// The resolution is built for the station's own AS2 id, not the alias.
			return(registryResolution(ast, p, ast.as2_id));
		} catch(RuntimeException e) {
			// an alias may carry sensitive data, so both names are masked and, for an
			// alias, the exception message is left out
			As2V2Log.log(1, "directory: resolve(" + loggable(as2_to) + ", " + loggable(as2_from) + ") failed: " + e.getClass().getName() + (as2_to != null && as2_to.indexOf("-_-") >= 0 ? "" : ": " + As2V2Log.clean(e.getMessage())));
			return(null);
		}
	}

	/*
	 * The part after "-_-" is masked before it reaches a log line.
	 */
	static String loggable(String as2_name) {
		if(as2_name == null) {
			return("null");
		}
		int x = as2_name.indexOf("-_-");
		// Everything after the first marker is hidden: "abc-_-x1" becomes "abc-_-***".
		if(x >= 0) {
			as2_name = as2_name.substring(0, x) + "-_-***";
		}
		return(As2V2Log.clean(as2_name));
	}

	// a disabled partner is handed on with its configuration disabled too
	static Resolution registryResolution(As2V2Registry.Station st, As2V2Registry.Partner p, String as2_to) {
		// This is checked again because the alias path reaches here without the earlier station
		// check.
		if(!st.enabled || st.config == null) {
			return(null);
		}
		if(p.config == null) {
			return(null);
		}
		PartnerConfig pc = p.config;
		// A disabled partner's config is replaced by a disabled copy. A config that is already
		// disabled is passed on as is.
		if(!p.enabled && pc.enabled()) {
			pc = pc.withEnabled(false);
		}
		return(new Resolution(st.configFor(as2_to), pc));
	}
}
