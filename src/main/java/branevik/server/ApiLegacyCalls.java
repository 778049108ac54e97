package branevik.server;

import com.branevik.rbac.Catalog;

import branevik.handlers.SessionCrush;

import java.util.Properties;

/** Server-side calls the /api/legacy route needs. */
public class ApiLegacyCalls {

    public static Object getUserXML(Properties request, String site, SessionCrush session) {
        return AdminControls.getUserXML(request, site, session);
    }

    /** Whether a session logged in through an Authorization header, without an
     *  RBAC token, is refused this command. Off when legacy_admin_basic_auth is
     *  set. Unlisted adminAction actions are refused; rows that are open,
     *  session-level, existing or self-service are allowed. */
    public static boolean basicAdminRefused(SessionCrush session, String command, Properties request) {
        if(ServerStatus.BG("legacy_admin_basic_auth"))
            return false;
        if(session == null || session.rbac_token != null)
            return false;
        if(session.user_info.getProperty("authorization_header", "false").equals("true") == false)
            return false;
        Catalog catalog = Catalog.get();
        if(catalog.error != null)
            return false;
        Catalog.Command row = command.equalsIgnoreCase("adminAction") ? catalog.adminAction(request.getProperty("action", "")) : catalog.command(command);
        if(row == null && command.equalsIgnoreCase("adminAction"))
            return true;
        if(row == null)
            return false;
        String kind = row.implKind(), perm = row.firstPermission() == null ? "" : row.firstPermission();
        if(kind.equals("open") || kind.equals("session") || kind.equals("existing"))
            return false;
        if(perm.startsWith("self.") || perm.equals("open") || perm.equals("session"))
            return false;
        return true;
    }

    public static Properties redactLog(Properties log) {
        return AdminControls.redactSessionCookiesFromLog(log, "");
    }
}
