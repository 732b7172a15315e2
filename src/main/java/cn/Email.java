package cn;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/***
 * One mail, sent over SMTP to the mail server of settings.properties (mail.smtp.host, mail.smtp.port).
 */
public class Email {

	private final String from;
	private final InternetAddress[] to;
	private final String subject;
	private final String content;

	public Email(String from, InternetAddress[] to, String subject, String content) {
		this.from = from;
		this.to = to;
		this.subject = subject;
		this.content = content;
	}

	/***
	 * The recipients of one address field, which may hold several addresses split by ';' or ','.
	 */
	public static InternetAddress[] convertEmailString(String addresses) {
		try {
			return InternetAddress.parse(addresses.replace(';', ','));
		} catch (AddressException e) {
			Log.log("cn.Email convertEmailString FAILED on " + addresses);
			Log.logException(e);
			return new InternetAddress[0];
		}
	}

	/***
	 * Sends the mail; false, with a log line, when it fails.
	 */
	public boolean send() {
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(DB.settings()));
			message.setFrom(new InternetAddress(from));
			message.setRecipients(Message.RecipientType.TO, to);
			message.setSubject(subject, "UTF-8");
			message.setText(content, "UTF-8");
			Transport.send(message);
			return true;
		} catch (MessagingException e) {
			Log.log("cn.Email send FAILED: " + subject);
			Log.logException(e);
			return false;
		}
	}
}
