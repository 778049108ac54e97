package branevik.server;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.Passkeys;
import branevik.handlers.RememberedDevices;
import branevik.handlers.SecondFactorCodes;
import branevik.handlers.SessionCrush;
import branevik.handlers.TimeBasedOneTimePassword;
import branevik.handlers.TwoFactorMode;
import branevik.handlers.UserTools;
import branevik.licensing.core.Json;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.function.Predicate;

/** Authenticator-app set-up: begin shows the QR code, finish checks one
 *  phone-made code and only then saves; remove clears the app's secret.
 *  The pending secret is held in the session's user_info, and ten wrong
 *  codes forget it. */
public class AppSetup {

    static final long SECRET_LIFE = 600000;   //10 minutes
    static final int MAX_TRIES = 10;

    /** null when allowed, else the refusal. Anonymous and share logins are refused. */
    static String refusal(Properties user, String user_name) {
        if(user == null || user_name.equalsIgnoreCase("anonymous") || user.getProperty("share_login", "false").equals("true")) {
            return "FAILURE:Access Denied.";
        }
        if(TwoFactorMode.mayAdd(user, "app") == false) {
            return "FAILURE:Access Denied.";
        }
        return null;
    }

    static String refusal(SessionCrush session) {
        if(session.uiBG("virtual_user"))
            return "FAILURE:Access Denied.";
        return refusal(session.user, session.uiSG("user_name"));
    }

    /** The pending secret, or null when nothing is in progress and make is false.
        A secret still within its life is reused unless fresh is set. */
    static String held(Properties holder, boolean make, boolean fresh) {
        String secret = holder.getProperty("app_setup_secret", "");
        long at = Long.parseLong(holder.getProperty("app_setup_time", "0"));
        if(secret.equals("") == false && fresh == false && System.currentTimeMillis() - at < SECRET_LIFE)
            return secret;
        if(make == false)
            return null;
        secret = TimeBasedOneTimePassword.generateSecret();
        holder.put("app_setup_secret", secret);
        holder.put("app_setup_time", "" + System.currentTimeMillis());
        holder.put("app_setup_tries", "0");
        return secret;
    }

    /** The page payload: grouped key, otpauth URI, and an inline QR image. */
    static String beginJson(Properties holder, String host, String user_name, boolean fresh, boolean replacing) throws Exception {
        String secret = held(holder, true, fresh);
        String uri = TimeBasedOneTimePassword.otpauthUri(host, user_name, secret);
        String qr = "data:image/png;base64," + Base64.getEncoder().encodeToString(TimeBasedOneTimePassword.qrPng(uri, 220).toByteArray());
        LinkedHashMap out = new LinkedHashMap();
        out.put("ok", Boolean.TRUE);
        out.put("key", TimeBasedOneTimePassword.grouped(secret));
        out.put("uri", uri);
        out.put("qr", qr);
        out.put("issuer", TimeBasedOneTimePassword.issuer(host));
        out.put("replacing", Boolean.valueOf(replacing));
        out.put("minutes", Long.valueOf(SECRET_LIFE / 60000));
        return Json.write(out);
    }

    /** null when the code is good, else the page error. */
    static String checkCode(Properties holder, String code, String owner) {
        String secret = held(holder, false, false);
        if(secret == null)
            return "ERROR:The set-up expired. Start again.";
        int tries = Integer.parseInt(holder.getProperty("app_setup_tries", "0")) + 1;
        holder.put("app_setup_tries", "" + tries);
        //prefix the algorithm exactly when saving prefixes it
        String alg = ServerStatus.SG("totp_hash_algorithm").trim();
        String check = (alg.equals("") || alg.equals("SHA1")) ? secret : alg + ":" + secret;
        if(SecondFactorCodes.appCode(check, code == null ? "" : code.replace(" ", ""), owner))
            return null;
        if(tries >= MAX_TRIES) {
            holder.remove("app_setup_secret");
            return "ERROR:Too many codes that don't match. Start again with a new key.";
        }
        return "ERROR:That code doesn't match. Check that the time on your phone is right, "
            + "and type the code the app shows now.";
    }

    /** null on success, else the reason. Writes twofactor_secret, and turns on
     *  OTP auth when twofactor_secret_auto_otp_enable is set. */
    static String save(String serverGroup, String user_name, Properties sessionUser, Properties holder) {
        String secret = holder.getProperty("app_setup_secret", "");
        if(secret.equals(""))
            return "The set-up expired. Start again.";
        String stored = ServerStatus.thisObj.common_code.encode_pass(secret, "DES", "");
        if(!ServerStatus.SG("totp_hash_algorithm").equals("SHA1") && !ServerStatus.SG("totp_hash_algorithm").equals(""))
            stored = ServerStatus.SG("totp_hash_algorithm") + ":" + stored;
        final String value = stored;
        final boolean auto = ServerStatus.BG("twofactor_secret_auto_otp_enable");
        final Properties written = new Properties();
        boolean ok = UserTools.ut.change_user(serverGroup, user_name, new Predicate<Properties>() {
            public boolean test(Properties u) {
                u.put("twofactor_secret", value);
                written.put("twofactor_secret", value);
                if(auto && u.getProperty("otp_auth", "").equals("true") == false) {
                    u.put("otp_auth", "true");
                    UserTools.setAutoOtpProtocols(u);
                    u.put("otp_token_timeout", ServerStatus.SG("otp_token_timeout"));
                    for(String key : new String[]{"otp_auth", "otp_auth_ftp", "otp_auth_ftps",
                    "otp_auth_http", "otp_auth_https", "otp_auth_sftp", "otp_auth_webdav",
                    "otp_token_timeout"}) {
                        if(u.getProperty(key) != null)
                            written.put(key, u.getProperty(key));
                    }
                }
                return true;
            }}, true, true);
        if(ok == false)
            return "This account can't keep an authenticator app here: it is not in the server's own user store.";
        if(sessionUser != null)
            sessionUser.putAll(written); //mirror the saved values into the session's user
        holder.remove("app_setup_secret");
        holder.remove("app_setup_time");
        return null;
    }

    /** Starts or resumes the set-up after the refusal and proof checks. */
    static String begin(Properties request, SessionCrush session) throws Exception
    {
        String response = refusal(session);
        boolean replacing = !Passkeys.totpSecret(session.user).equals("");
        if(response == null)
            response = PasskeyCommands.proof(session, request);
        if(response != null)
            return response;
        return Common.url_encode(beginJson(session.user_info, session.passkey_host(), session.uiSG("user_name"),
            request.getProperty("new", "").equals("true"), replacing));
    }

    /** Re-checks the refusal and the proof, then the code, then saves and
     *  marks the session's second factor as proven. */
    static String finish(Properties request, SessionCrush session) throws Exception
    {
        String response = refusal(session);
        if(response != null)
            return response;
        boolean replacing = !Passkeys.totpSecret(session.user).equals("");
        response = PasskeyCommands.proof(session, request);
        if(response != null)
            return response;
        response = checkCode(session.user_info, request.getProperty("code", ""),
            session.otp_owner(session.uiSG("user_name"), session.user));
        if(response != null)
            return Common.url_encode(response);
        response = save(session.server_item.getProperty("linkedServer", ""), session.uiSG("user_name"), session.user, session.user_info);
        if(response != null)
            return Common.url_encode("ERROR:" + response);
        session.uiPUT("otp_answer_method", "app");
        session.mark_otp_proven(session.otp_proof_owner());
        Log.log("SERVER", 0, "Authenticator app " + (replacing ? "replaced" : "set up")
            + " by " + session.uiSG("user_name") + " from " + session.uiSG("user_ip") + ".");
        ServerStatus.thisObj.runAlerts("twofactor_secret_change", session);
        return "Success";
    }

    /** Removes the authenticator app after the proof, unless it is the last
     *  second factor of an account that must have one; also forgets the
     *  remembered devices. */
    static String remove(Properties request, SessionCrush session) throws Exception
    {
        if(session.user == null || Passkeys.totpSecret(session.user).equals(""))
            return Common.url_encode("ERROR:No authenticator app is set up.");
        String response = PasskeyCommands.proof(session, request);
        if(response != null)
            return response;
        if(TwoFactorMode.required(session.user) && !TwoFactorMode.canGiveWithout(session.user, "app"))
            return Common.url_encode("ERROR:This is your last second factor, and your account must have one. Add a passkey first.");
        boolean ok = UserTools.ut.change_user(session.server_item.getProperty("linkedServer", ""), session.uiSG("user_name"),
            new Predicate<Properties>() {public boolean test(Properties u) {u.put("twofactor_secret", "");return true;}}, true, true);
        if(ok == false)
            return Common.url_encode("ERROR:This account is not in the server's own user store.");
        session.user.put("twofactor_secret", "");
        RememberedDevices.forgetAll(session.server_item.getProperty("linkedServer", ""), session.uiSG("user_name"), session.user, null);
        Log.log("SERVER", 0, "Authenticator app removed by " + session.uiSG("user_name") + " from " + session.uiSG("user_ip") + ".");
        ServerStatus.thisObj.runAlerts("twofactor_secret_change", session);
        return Common.url_encode("Success");
    }
}
