/*
 * Builds and sends SMTP mail using settings read once from the global configuration when the class
 * loads. Both public builders, plain content and content with file attachments, create a
 * MimeMessage on a fresh session from getSession and pass it to sendMessage. sendMessage either
 * sends on the calling thread or, when the asynchronous setting is on, starts a new thread for
 * each message. sendMessageRunner then chooses the transport: an explicit login with host, port,
 * username and password when authentication is enabled, otherwise a connect that takes host and
 * port from the session. All settings are static and shared by every caller.
 */
package net.dramerio.util.mail;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.log.Log;

public class MailManager {

    private static String mailhost               = null;
    private static int     mailport              = 0;
    private static boolean mail_useUserAuthentication;
    private static String  mail_smtp_username    = "";
    private static String  mail_smtp_password    = "";
    private static boolean useThread             = false;
    /**
     * Default sender used when a caller gives none; it is public and not final, so other code can
     * read or replace it at runtime.
     */
    public static String   mail_smtp_emailFrom   = "";

    static {

        // Read only once, at class load, so later configuration changes do not reach these fields;
        // absent keys give port 25, no authentication and synchronous sending.
        ConfigurationHelper config = ConfigurationHelper.getGlobal();
        mailhost = config.getString("net.dramerio.util.mail.MailManager.host", "mailhost.example");
        // The configured value is read as a long and narrowed to int.
        mailport = (int) config.getLong("net.dramerio.util.mail.MailManager.port", 25);
        mail_useUserAuthentication = config.getBoolean("net.dramerio.util.mail.MailManager.useAuthentication", false);
        mail_smtp_username = config.getString("net.dramerio.util.mail.MailManager.username", "");
        mail_smtp_password = config.getString("net.dramerio.util.mail.MailManager.password", "");
        mail_smtp_emailFrom = config.getString("net.dramerio.util.mail.MailManager.emailFrom", "admin@mailhost.example");
        useThread = config.getBoolean("net.dramerio.util.mail.MailManager.asynchronous", false);
    }

    public static boolean sendMailFromContent(
            String emailTo,
            String emailFrom,
            String replyTo,
            String emailBCC,
            String subject,
            String content,
            String contentType) throws Exception {
        return sendMailFromContent(emailTo, emailFrom, replyTo, emailBCC, subject, content, contentType, null);
    }

    public static boolean sendMailFromContent(
            String emailTo,
            String emailFrom,
            String replyTo,
            String emailBCC,
            String subject,
            String content,
            String contentType,
            Map<String, String> extraHeaders) throws Exception {
        Log.debug("[DEV1] sendMailFromContent mail_smtp_username = " + mail_smtp_username);
        Log.debug("[DEV1] sendMailFromContent emailTo = " + emailTo);
        Log.debug("[DEV1] sendMailFromContent emailFrom = " + emailFrom);
        Log.debug("[DEV1] sendMailFromContent emailBCC = " + emailBCC);
        Log.debug("[DEV1] sendMailFromContent subject = " + subject);
        Log.debug("[DEV1] sendMailFromContent content = " + content);
        Log.debug("[DEV1] sendMailFromContent contentType = " + contentType);
        if (extraHeaders != null)
            Log.debug("[DEV1] sendMailFromContent extraHeaders = " + extraHeaders);
        // Each call builds a new session from the current static settings.
        Session session = getSession();
        String charset = "UTF-8";

        MimeMessage message = new MimeMessage(session);

        // Any value that isVoid reports as void is replaced by the configured default sender; the
        // same check decides below whether Reply-To and BCC are set.
        if (ObjectHelper.isVoid(emailFrom))
            emailFrom = mail_smtp_emailFrom;
        message.setFrom(new InternetAddress(emailFrom));
        if (!ObjectHelper.isVoid(replyTo)) {
            message.setReplyTo(new Address[] { new InternetAddress(replyTo) });
        }
        // setRecipient replaces earlier recipients of that type, so the message has one TO address
        // and at most one BCC address.
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(emailTo));
        if (!ObjectHelper.isVoid(emailBCC))
            message.setRecipient(Message.RecipientType.BCC, new InternetAddress(emailBCC));

        message.setSentDate(new Date());
        message.setSubject(subject, charset);
        // The charset is appended to the caller's type, so "text/html" becomes "text/html;
        // charset=utf-8".
        message.setContent(content, contentType + "; charset=utf-8");

        // These headers are applied after the standard ones, and setHeader replaces existing
        // values of the same name, so an entry such as Subject overrides the subject set above.
        if (extraHeaders != null) {
            Iterator<Map.Entry<String, String>> it = extraHeaders.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                String headerName = entry.getKey();
                String headerValue = entry.getValue();
                message.setHeader(headerName, headerValue);
            }
        }

        return sendMessage(message, session);
    }

    /**
     * Only host, port and the auth flag go into the properties; the credentials are supplied later
     * in sendMessageRunner, and getInstance returns a new session on each call.
     */
    public static Session getSession() {
        Properties props = new Properties();
        props.put("mail.smtp.host", mailhost);
        props.put("mail.smtp.port", "" + mailport);
        props.put("mail.debug", "false");
        props.put("mail.smtp.auth", "" + mail_useUserAuthentication);

        Session session = Session.getInstance(props, null);
        session.setDebug(false);

        return session;
    }

    public static boolean sendMessage(final Message message, final Session session) throws Exception {

        // In asynchronous mode the caller gets true at once and a failure is only logged by the
        // thread; the thread reads the message after this method returns.
        if (useThread) {
            Thread th = new Thread() {
                @Override
                public void run() {
                    try {
                        sendMessageRunner(message, session);
                    } catch (Exception ex) {
                        Log.error("MailManager.sendMessage", ex);
                    }
                }
            };

            th.start();
            return true;
        } else
            return sendMessageRunner(message, session);
    }

    /**
     * Returns true whenever nothing is thrown, so a failure shows up as an exception, never as
     * false.
     */
    private static boolean sendMessageRunner(Message message, Session session) throws Exception {

        // Authenticated sending needs a session to obtain a transport from.
        if (mail_useUserAuthentication && session == null)
            throw new RuntimeException("To send an authenticated login we need a session object first");

        if (mail_useUserAuthentication) {
            Transport transport = session.getTransport("smtp");
            // Host and port are passed explicitly along with the credentials, and the finally
            // block closes the transport even when sending fails.
            transport.connect(mailhost, mailport, mail_smtp_username, mail_smtp_password);
            try {
                transport.sendMessage(message, message.getAllRecipients());
            } finally {
                transport.close();
            }
        } else {
            if (session != null) {
                // the transport has to be connected before sending
                Transport transport = session.getTransport("smtp");
                // The no-argument connect takes host and port from the properties set in
                // getSession.
                transport.connect();
                try {
                    transport.sendMessage(message, message.getAllRecipients());
                } finally {
                    transport.close();
                }
            } else
                Transport.send(message);
        }

        return true;
    }

    public static boolean sendMailFromContentWithAttachments(
            String emailTo,
            String emailFrom,
            String replyTo,
            String emailBCC,
            String subject,
            String content,
            String contentType,
            List<File> attachments) throws Exception {
        Log.debug("[DEV2] sendMailFromContentWithAttachments mail_smtp_username = " + mail_smtp_username);
        Log.debug("[DEV2] sendMailFromContentWithAttachments emailTo = " + emailTo);
        Log.debug("[DEV2] sendMailFromContentWithAttachments emailFrom = " + emailFrom);
        Log.debug("[DEV2] sendMailFromContentWithAttachments emailBCC = " + emailBCC);
        Log.debug("[DEV2] sendMailFromContentWithAttachments subject = " + subject);
        Log.debug("[DEV2] sendMailFromContentWithAttachments content = " + content);
        Log.debug("[DEV2] sendMailFromContentWithAttachments contentType = " + contentType);
        Log.debug("[DEV2] sendMailFromContentWithAttachments attachments size = " + (attachments != null ? attachments.size() : 0));

        // With a null or empty list the mail goes through the plain-content path, which uses the
        // isVoid checks and the charset suffix rather than the null checks below.
        if (attachments == null || attachments.size() == 0) {
            return sendMailFromContent(emailTo, emailFrom, replyTo, emailBCC, subject, content, contentType);
        }

        Session session = getSession();
        String charset = "UTF-8";

        MimeMessage message = new MimeMessage(session);

        // Here only null selects the default sender or skips Reply-To and BCC; any other value is
        // parsed as given.
        if (emailFrom == null)
            emailFrom = mail_smtp_emailFrom;
        message.setFrom(new InternetAddress(emailFrom));

        if (replyTo != null) {
            message.setReplyTo(new Address[] { new InternetAddress(replyTo) });
        }

        message.setRecipient(Message.RecipientType.TO, new InternetAddress(emailTo));

        if (emailBCC != null)
            message.setRecipient(Message.RecipientType.BCC, new InternetAddress(emailBCC));

        message.setSentDate(new Date());
        message.setSubject(subject, charset);

        Multipart multipart = new MimeMultipart();
        MimeBodyPart messageBodyPart = new MimeBodyPart();
        // The body part takes contentType unchanged, with no charset appended, unlike the
        // plain-content path.
        messageBodyPart.setContent(content, contentType);

        multipart.addBodyPart(messageBodyPart);
        // The text body is the first part, and each file follows as its own part in list order.
        for (File file : attachments) {
            MimeBodyPart attachment = new MimeBodyPart();
            attachment.attachFile(file);
            multipart.addBodyPart(attachment);
        }
        message.setContent(multipart);

        return sendMessage(message, session);
    }

}
