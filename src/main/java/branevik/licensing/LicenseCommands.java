package branevik.licensing;

import com.branevik.client.Common;

import branevik.licensing.core.Feature;
import branevik.licensing.core.Json;
import branevik.licensing.core.License;
import branevik.licensing.core.LicenseException;
import branevik.licensing.core.ServiceClient;
import branevik.licensing.core.ServiceException;

import java.util.Map;
import java.util.Properties;

/**
 * The license admin commands (the panel, the REST API and other cluster members call them):
 * each answers the {@link LicenseService.Result} map, {"error", "message", ...} on failure.
 */
public final class LicenseCommands {

    private LicenseCommands() {}

    /** The commands that change nothing on this server. */
    public static boolean viewOnly(String command) {
        return "licenseStatus".equalsIgnoreCase(command) || "licenseRequest".equalsIgnoreCase(command) || "licenseTest".equalsIgnoreCase(command);
    }

    /** The command's answer as JSON text. */
    public static String run(String command, Properties request, String site) {
        return Json.write(result(command, request, site));
    }

    /** Runs one license command with its arguments (token, seat, file, feature). */
    public static Map<String, Object> result(String command, Properties args, String site) {
        if (args == null) args = new Properties();
        // Without a running service (a DMZ, or a server whose service did not start) the status is
        // the published state's.
        if ("licenseStatus".equalsIgnoreCase(command)) return ServerLicensing.summary();
        LicenseService s = LicenseService.get();
        if (s == null) {
            if (Common.dmz_mode)
                return LicenseService.error("dmz", "This is a DMZ server: its license comes from its internal server.").json;
            return LicenseService.error("not_available", "The license service is not running on this server.").json;
        }
        if ("licenseActivate".equalsIgnoreCase(command)) return s.activate(args.getProperty("token"), args.getProperty("seat")).json;
        if ("licenseRequest".equalsIgnoreCase(command)) return s.request(args.getProperty("seat")).json;
        if ("licenseImport".equalsIgnoreCase(command)) return s.importFile(args.getProperty("file"), "upload").json;
        if ("licenseCheckin".equalsIgnoreCase(command)) return s.checkin(true).json;
        if ("licenseRelease".equalsIgnoreCase(command)) return s.release().json;
        if ("licenseTrial".equalsIgnoreCase(command)) return trial(s, args.getProperty("feature", "")).json;
        if ("licenseTest".equalsIgnoreCase(command)) return s.test();
        return LicenseService.error("bad_request", "Not a license command: " + command + ".").json;
    }

    /** Starts a trial of a feature on the held license and applies the license the service sends. */
    static LicenseService.Result trial(LicenseService s, String feature) {
        License l = s.held();
        if (l == null) return LicenseService.error("no_license", "A trial runs on a license: activate one first.");
        Feature f = Feature.of(feature.trim());
        if (f == null) return LicenseService.error("bad_request", "There is no feature " + feature + ".");
        try {
            ServiceClient.Answer a = s.client().trial(l.licenseId, f.id);
            s.apply(a.license, "trial of " + f.id);
            s.status(a.status, "trial");
            Map<String, Object> m = s.summaryMap();
            m.put("message", "The trial of " + f.id + " started.");
            return new LicenseService.Result(true, m);
        } catch (ServiceException e) {
            LicenseLog.log(0, "Trial of " + f.id + " refused: " + e);
            return LicenseService.serviceError(e, null);
        } catch (LicenseException e) {
            return LicenseService.error("license_bad",
                "The license the service sent does not verify (" + e.reason + "): " + e.getMessage(), "reason", e.reason);
        }
    }
}
