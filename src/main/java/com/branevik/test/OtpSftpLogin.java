package com.branevik.test;

import com.branevik.client.SFTPHostKeyVerifier;
import com.branevik.client.SFTPSynergyBC;
import com.sshtools.client.KeyPairAuthenticator;
import com.sshtools.client.KeyboardInteractiveAuthenticator;
import com.sshtools.client.KeyboardInteractiveCallback;
import com.sshtools.client.KeyboardInteractivePrompt;
import com.sshtools.client.KeyboardInteractivePromptCompletor;
import com.sshtools.client.PasswordAuthenticator;
import com.sshtools.client.SshClient;
import com.sshtools.client.SshClientContext;
import com.sshtools.client.sftp.SftpClient;
import com.sshtools.common.publickey.SshPrivateKeyFile;
import com.sshtools.common.publickey.SshPrivateKeyFileFactory;
import com.sshtools.common.ssh.SecurityLevel;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;

import java.io.FileInputStream;
import java.util.Vector;

/**
 * Logs in to an SFTP server with a public key, a password and
 * keyboard-interactive authentication, answering one time code prompts,
 * and lists the root folder.
 */
public class OtpSftpLogin
{
    // Two minutes for each authentication attempt.
    static final long  auth_timeout = 120000;
    
    /**
     * Supplies the answer for a challenge prompt. Receives the prompt text
     * word for word, returns null or empty for a challenge it does not know.
     */
    public interface Code
    {
        /**
         * Called once for every non-password prompt in every keyboard-interactive round.
         */
        String forPrompt(String prompt);
    }
    
    /**
     * Authenticates against an account that may ask for a one time code.
     *
     * @param password   sent as password and for prompts asking for a password
     * @param key_file   private key offered first, empty for none
     * @param key_pass   password of the key
     * @param code       answers for the challenges
     * @param timeout_ms connect timeout, 0 uses the default
     * @param log        progress told to the user on the report
     *
     * @return the number of entries the authenticated listing returns
     *
     * @throws Exception when the login failed; a prompt without an answer is
     *                   reported as "challenge_otp:" followed by the prompt
     */
    public static int login(String host, int port, String user, String password, String key_file, String key_pass, Code code, int timeout_ms, Vector log) throws Exception
    {
        // Tries the key first, then the password, then keyboard-interactive, each only while still
        // unauthenticated.
        SshClient ssh = null;
        // First prompt that had no answer, and errors raised while answering.
        StringBuffer unanswered = new StringBuffer();
        // The callback cannot throw out of showPrompts, so its errors are kept here and rethrown
        // by login.
        Vector failed = new Vector();
        try
        {
            SFTPSynergyBC.init();
            // WEAK admits older algorithms for older servers. Only "none" is removed below.
            SshClientContext ctx = new SshClientContext(SecurityLevel.WEAK);
            ctx.setSoftwareVersionComments("BraneVikTest_java");
            // Never negotiate the "none" cipher or MAC.
            ctx.supportedCiphersCS().remove("none");
            ctx.supportedCiphersSC().remove("none");
            ctx.supportedMacsCS().remove("none");
            ctx.supportedMacsSC().remove("none");
            SFTPHostKeyVerifier hv = new SFTPHostKeyVerifier("", false, false);
            hv.setHost(host);
            ctx.setHostKeyVerification(hv);
            // No idle timeout for the connection, two minutes for the authentication.
            ctx.setIdleConnectionTimeoutSeconds(0);
            // Keep in step with auth_timeout, which is 120000 ms.
            ctx.setIdleAuthenticationTimeoutSeconds(120);
            
            // Connects, 30 seconds when no connect timeout is given.
            ssh = SshClient.SshClientBuilder.create().withTarget(host, port)
                .withUsername(user).withSshContext(ctx)
                .withConnectTimeout(timeout_ms > 0 ? timeout_ms : 30000).build();
        
            if(key_file != null && !key_file.equals(""))
            {
                SshPrivateKeyFile pkfile = SshPrivateKeyFileFactory.parse(new FileInputStream(key_file));
                // Unprotected keys are opened with a null passphrase, and key_pass is ignored.
                SshKeyPair pair = pkfile.isPassphraseProtected() ? pkfile.toKeyPair(key_pass) : pkfile.toKeyPair(null);
                // Offered first; when it does not authenticate the other methods follow.
                ssh.authenticate(new KeyPairAuthenticator(pair), auth_timeout);
                log.addElement("public key offered, authenticated=" + ssh.isAuthenticated());
            }
            
            // An empty or null password skips this method but is still handed to password prompts
            // below.
            if(!ssh.isAuthenticated() && password != null && !password.equals(""))
            {
                ssh.authenticate(new PasswordAuthenticator(password), auth_timeout);
                log.addElement("password sent, authenticated=" + ssh.isAuthenticated());
            }
            
            if(!ssh.isAuthenticated())
            {
                // Final copies for the anonymous callback.
                final String the_password = password;
                final Code the_code = code;
                final Vector the_log = log;
                
                KeyboardInteractiveCallback kbi = new KeyboardInteractiveCallback()
                {
                    public void init(SshConnection con)
                    {
                    }
                    
                    public void showPrompts(String name, String instruction, KeyboardInteractivePrompt[] prompts_, KeyboardInteractivePromptCompletor completor)
                    {
                        // Completed when every prompt could be answered.
                        boolean answered = true;
                        try
                        {
                            // Password prompts get the password, all others are answered by the code.
                            for(int x = 0; answered && prompts_ != null && x < prompts_.length; x++)
                            {
                                String prompt = prompts_[x].getPrompt();
                                // Case-insensitive, so a prompt such as "One-time password:" gets
                                // the password, not the code.
                                if(prompt.toUpperCase().indexOf("PASSWORD") >= 0)
                                {
                                    prompts_[x].setResponse(the_password);
                                    the_log.addElement("keyboard interactive asked \"" + prompt + "\", answered with the password");
                                }
                                else
                                {
                                    // Without a code, every non-password prompt counts as
                                    // unanswered.
                                    String answer = (the_code == null ? "" : the_code.forPrompt(prompt));
                                    if(answer != null && !answer.equals(""))
                                    {
                                        prompts_[x].setResponse(answer);
                                        the_log.addElement("keyboard interactive asked \"" + prompt + "\", answered with the code");
                                    }
                                    else
                                    {
                                        // Remember the first prompt without an answer.
                                        if(unanswered.length() == 0)
                                            unanswered.append(prompt);
                                        // Ends the loop, leaving the remaining prompts of this
                                        // round unset.
                                        answered = false;
                                    }
                                }
                            }
                        }
                        catch (Throwable t)
                        {
                            // Catches Errors as well, so a failing Code still cancels the
                            // challenge.
                            failed.addElement(t);
                            answered = false;
                        }
                        
                        // Either all answers are sent or the challenge is cancelled.
                        if(answered)
                            completor.complete();
                        else
                            completor.cancel();
                    }
                };
                
                // Up to three keyboard-interactive attempts, stopping once authenticated,
                // a prompt went unanswered or answering failed.
                for(int round = 0; round < 3 && !ssh.isAuthenticated() && unanswered.length() == 0 && failed.size() == 0; round++)
                {
                    try
                    {
                        ssh.authenticate(new KeyboardInteractiveAuthenticator(kbi), auth_timeout);
                    }
                    catch (SshException e)
                    {
                        // An unanswered prompt or an error while answering is reported below instead.
                        if(unanswered.length() == 0 && failed.size() == 0)
                            throw e;
                    }
                }
                // An error raised while answering takes precedence over an unanswered prompt.
                if(failed.size() > 0)
                {
                    Throwable t = (Throwable)failed.elementAt(0);
                    if(t instanceof Exception)
                        throw ((Exception)t);
                    // A Throwable that is no Exception is wrapped to fit the throws clause.
                    throw new Exception(t);
                }
            }
            
            if(!ssh.isAuthenticated())
            {
                // For example "challenge_otp:Verification code:" when that prompt had no answer.
                throw new Exception(unanswered.length() == 0 ? "SFTP login failed." : "challenge_otp:" + unanswered);
            }
            
            // Opens the SFTP channel on the same authenticated connection.
            SftpClient sftp = SftpClient.SftpClientBuilder.create().withClient(ssh).build();
            try
            {
                return sftp.ls("/").length;
            }
            finally
            {
                try
                {
                    // Errors on quit are ignored so the count is still returned.
                    sftp.quit();
                }
                catch (Exception ignored) { }
            }
        }
        finally
        {
            try
            {
                // Reason 11 is the SSH "by application" disconnect code, matching the text.
                if(ssh != null)
                    ssh.getConnection().disconnect(11, "By Application");
            }
            catch (Exception ignored)
            {
            }
        }
    }            
}
