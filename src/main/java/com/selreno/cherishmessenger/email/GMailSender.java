/*
 * Builds one authenticated JavaMail session at construction, choosing the server from system
 * properties read at that moment; each sendMail then creates a plain-text MIME message and sends
 * it through that session.
 */
package com.selreno.cherishmessenger.email;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/* Sends mail over SMTP as the given account
 * <p>
 * Gmail's server (SSL, port 465) by default. The system properties cherish.smtp.host and
 * cherish.smtp.port (default 25) name another server, reached over plain SMTP; both log in.
 */

public class GMailSender {
    private final Session session;

    public GMailSender(final String user, final String password) {
        Properties props = new Properties();
        String host = System.getProperty("cherish.smtp.host");
        props.put("mail.smtp.auth", "true");
        // The properties are read only here, so setting them after construction has no effect on
        // this sender.
        if (host == null) {
            props.put("mail.smtp.host", "smtp.gmail.com");
            props.put("mail.smtp.port", "465");
            // Uses SSL from the first byte on port 465, rather than upgrading a plain connection.
            props.put("mail.smtp.ssl.enable", "true");
        } else {
            props.put("mail.smtp.host", host);
            props.put("mail.smtp.port", System.getProperty("cherish.smtp.port", "25"));
        }
        // JavaMail asks this authenticator for the account's credentials when the transport logs
        // in.
        session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password);
            }
        });
    }

    /* recipients: one address or several, comma separated */
    public synchronized void sendMail(String subject, String body, String sender, String recipients)
            throws MessagingException {
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(sender));
        // A malformed address list throws AddressException, a kind of MessagingException, before
        // anything is sent.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        message.setSubject(subject);
        message.setText(body);
        // Opens a connection, sends the message and closes the connection on every call.
        Transport.send(message);
    }
}
