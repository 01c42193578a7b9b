/*
 * Builds and sends one SMTP message with JavaMail and acts as its own Authenticator, supplying the
 * stored user and password. A static list of host and port pairs and a shared index choose the
 * server. NextConnectionToTry moves to the next pair, and _setProperties reads the current pair on
 * every send. Callers set _to, _from, _subject and _body, add any attachments, then call send.
 * AsEmailText formats flight statistics for a message body, and PostEmail checks the recipients,
 * fills in a default account and hands the message to EmailSender.
 */
package com.calvonor.igcdroid;

import android.content.Context;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

class EmailHelper extends Authenticator
{
	private Multipart _multipart;
	private BodyPart _bodyPart;
	String[] _to;
	String _from;
	String _subject;
	String _body;
	private String _user, _pass;
	private boolean _debuggable, _auth;

	/**
	 * Each host is listed once with port 587 and once with port 465. _setProperties enables
	 * STARTTLS for 587 and an SSL socket factory for 465.
	 */
	private static HostPortPair[] _connectionList =
			new HostPortPair[]
					{
							new HostPortPair("mail.1stdomains.co.nz", 587),
							new HostPortPair("mail.1stdomains.co.nz", 465),
							new HostPortPair("mail.1stdomains.com", 587),
							new HostPortPair("mail.1stdomains.com", 465)
					};
	private static int _connectionIndex = 0;

	static int connectionCount()
	{
		return _connectionList.length;
	}

	static int port()
	{
		return _connectionList[_connectionIndex]._port;
	}

	static String host()
	{
		return _connectionList[_connectionIndex]._host;
	}

	static void NextConnectionToTry()
	{
		++_connectionIndex;
		// The modulo wraps the index; with four entries, index 3 goes back to 0.
		_connectionIndex %= _connectionList.length;
	}

	static String AsEmailText(Flight flight)
	{
		String str = "";
		str += "Takeoff : " + Format.ToDate(flight.Stats.StartTime, true) + "\n";
		str += "Aircraft : " + Format.AircraftSummary(flight.Aircraft) + "\n";
		str += "Duration : " + Format.ToDuration(flight.Stats.Duration) + "\n";
		str += "Max ground speed : " + Format.ToSpeed(flight.Stats.MaxSpeed) + "\n";
		str += "Max altitude : " + Format.ToAltitude(flight.Stats.MaxAltitude) + "\n";

		if (flight.Stats.LastPosition != null)
		{
			Date time = new Date(flight.Stats.LastPosition._Time);
			str += "Last GPS fix : " + Format.ToPosition(flight.Stats.LastPosition.llh) + " (" + Format.ToTime(time) + ")\n";
		}

		// Each non-empty tracking link adds its own paragraph, so the text can carry up to three
		// links.
		if (!flight.Stats.GlidePortDirectLink.isEmpty())
		{
			str += "\nFollow this link to see a detailed flight trace.\n";
			str += flight.Stats.GlidePortDirectLink + "\n";
		}
		if (!flight.Stats.SkyLinesDirectLink.isEmpty())
		{
			str += "\nFollow this link to see a detailed flight trace.\n";
			str += flight.Stats.SkyLinesDirectLink + "\n";
		}
		if (!flight.Stats.OGNDirectLink.isEmpty())
		{
			str += "\nFollow this link to see a detailed flight trace.\n";
			str += flight.Stats.OGNDirectLink + "\n";
		}
		return str;
	}


	EmailHelper(String user, String pass)
	{
		_user = user;
		_pass = pass;
		_from = "";
		_subject = "";
		_body = "";
		_debuggable = false;
		_auth = true;
		_multipart = new MimeMultipart();

		// Register the content handlers for the MIME types used by the messages
		MailcapCommandMap mailcap = (MailcapCommandMap) CommandMap.getDefaultCommandMap();

		mailcap.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
		mailcap.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
		mailcap.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
		mailcap.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
		mailcap.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");

		CommandMap.setDefaultCommandMap(mailcap);
	}

	public boolean send() throws Exception
	{
		Properties props = _setProperties();

		// Sends nothing and returns false when any required field is empty or _to has no entries.
		if (_user.equals("") ||
				_pass.equals("") ||
				_to.length <= 0 ||
				_from.equals("") ||
				_subject.equals("") ||
				_body.equals(""))
		{
			return false;
		}

		// Passing this as the Authenticator lets the session call getPasswordAuthentication for
		// the stored credentials, since mail.smtp.auth is set.
		Session session = Session.getInstance(props, this);

		MimeMessage msg = new MimeMessage(session);

		msg.setFrom(new InternetAddress(_from));

		InternetAddress[] addressTo = new InternetAddress[_to.length];
		for (int i = 0; i < _to.length; i++)
		{
			addressTo[i] = new InternetAddress(_to[i]);
		}
		msg.setRecipients(MimeMessage.RecipientType.TO, addressTo);

		msg.setSubject(_subject);
		msg.setSentDate(new Date());

		// The body part is appended once, after any attachments added earlier; a retry through the
		// next server sends the same parts.
		if (_bodyPart == null)
		{
			_bodyPart = new MimeBodyPart();
			_bodyPart.setText(_body);
			_multipart.addBodyPart(_bodyPart);
		}
		msg.setContent(_multipart);

		Transport.send(msg);

		return true;
	}

	/**
	 * Attachment parts go into the shared multipart in call order. Add them before the first send,
	 * because the body part is appended after whatever parts exist at that point.
	 */
	void addAttachment(File file) throws Exception
	{
		String filename = file.getPath();
		String shortName = file.getName();
		BodyPart messageBodyPart = new MimeBodyPart();
		FileDataSource source = new FileDataSource(filename);
		messageBodyPart.setDataHandler(new DataHandler(source));
		messageBodyPart.setFileName(shortName);
		_multipart.addBodyPart(messageBodyPart);
	}

	@Override
	public PasswordAuthentication getPasswordAuthentication()
	{
		return new PasswordAuthentication(_user, _pass);
	}

	private Properties _setProperties()
	{
		Properties props = new Properties();

		props.put("mail.smtp.host", host());

		if (_debuggable)
		{
			props.put("mail.debug", "true");
		}

		if (_auth)
		{
			props.put("mail.smtp.auth", "true");
		}

		// Ports other than 587 and 465 would get only the host and auth settings; the listed pairs
		// use just these two.
		if (port() == 587)
		{
			props.put("mail.transport.protocol", "smtp");
			props.put("mail.smtp.port", "" + port());

			props.put("mail.smtp.socketFactory.fallback", "false");
			props.put("mail.smtp.starttls.enable", "true");
		}
		else if (port() == 465)
		{
			props.put("mail.transport.protocol", "smtp");

			props.put("mail.smtp.port", "" + port());
			props.put("mail.smtp.socketFactory.port", "" + port());
			props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			props.put("mail.smtp.socketFactory.fallback", "false");
		}
		return props;
	}

	static void ClearQueue()
	{
		EmailSender.ClearQueue();
	}

	static void PostEmail(Context context, Email email)
	{
		LOG.i("PostEmail : " + email.Subject);

		// With no recipients, nothing is queued and only a log line is written.
		if (email.ToEmails == null || email.ToEmails.length == 0)
		{
			LOG.i("No Send to entries");
			return;
		}

		// Log all the Send to emails
		StringBuilder sb = new StringBuilder();
		sb.append("Send to : ");
		for (String S : email.ToEmails)
		{
			sb.append(S).append(";");
		}
		LOG.i(sb.toString());

		// A missing account or password is replaced by the built-in default account before the
		// message is queued.
		if (email.SMTPAccount.isEmpty() || email.SMTPPassword.isEmpty())
		{
			email.SMTPAccount = "notifier@mailer.example";
			email.SMTPPassword = "SMTP_PASSWORD_PLACEHOLDER";
		}
		LOG.i("SMTP : " + email.SMTPAccount);
		EmailSender.PostEmail(email);
	}
}
