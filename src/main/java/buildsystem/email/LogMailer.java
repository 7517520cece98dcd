package buildsystem.email;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.util.DateUtils;

/**
 * Builds a message from text and files and sends it with attachments over SMTP.
 */
public class LogMailer
{
	public static final String SERVER_PARAMETER="LogMailer.server";
	public static final String RECIPIENT_PARAMETER="LogMailer.to";
	public static final String DEFAULT_MAIL_SERVER="mailhost.example";
	private static final String from="Build.System@build-mailer.example";
	/**
	 * The SMTP port is always 25; only the host comes from a project property.
	 */
	private static final int port=25;

	private Vector files;
	private String host;
	private String to;
	private String message;
	private String subject;
	private Project project;

	public LogMailer(Project project)
	{
		files= new Vector(4);
		message="";
		subject="";
		this.project=project;
	}
	/**
	 * This leaves files, message and subject null, so only the public constructor gives a usable
	 * mailer.
	 */
	private LogMailer() {

	}
	/**
	 * Appends the given message to the already
	 * existing message.	 
	 */
	public void appendMessage(String message) {
		if(message!=null)
			this.message+=message;
	}
	/**
	 * Appends the text in a file to the already
	 * existing message. If the file has more than
	 * one line, the lines are separated by \n.
	 * 
	 * @param message a file containing text to be
	 * appended to the already existing message.
	 */
	public void appendMessage(File message) {
		// Every line, including the last, ends in "\n". Read errors become BuildException.
		try (BufferedReader in= new BufferedReader(new FileReader(message))) {
			String line=in.readLine();
			while(line!=null) {
				this.message+=line+"\n";
				line=in.readLine();
			}				
		} catch(IOException e) {			
			throw new BuildException("Error setting message text from file\n",e);
		}		
	}
	/**
	 * Sets the subject for the email.
	 * 
	 * @param subject Subject for the email.
	 */
	public void setSubject(String subject) {
		if(subject!=null)
			this.subject=subject;
	}
	/**
	 * Sets the recipients instead of the LogMailer.to property.
	 *
	 * @param to comma-separated addresses.
	 */
	public void setTo(String to) {
		this.to = to;
	}
	public void addFile(File file) {		
		if(file!=null)
			files.add(file);
	}
	public void sendMail()
	{
		// If no recipient or no project is set, this returns without sending and without throwing.
		if ( !getProperties() )
			return;

		try 
		{
			Properties props = new Properties();
			props.put("mail.smtp.host", host);
			props.put("mail.smtp.port", String.valueOf(port) );
			// A new session for each mail, so a changed LogMailer.server takes effect.
			Session sesh = Session.getInstance(props, null);
			MimeMessage msg = new MimeMessage(sesh);
			MimeMultipart attachments = new MimeMultipart();

			msg.setFrom(new InternetAddress(from));
			// to may hold several comma-separated addresses.
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			msg.setSubject(subject);
			msg.addHeader("Date", DateUtils.getDateForHeader());

			// Message body
			MimeBodyPart messageBody = new MimeBodyPart();
			messageBody.setText(message);
			attachments.addBodyPart(messageBody);
			// File attachments
			Enumeration e=files.elements();
			while(e.hasMoreElements()) {
				File file=(File)e.nextElement();
				MimeBodyPart body = new MimeBodyPart();
				// One missing or unreadable file aborts the whole send, so nothing is sent.
				if ( !file.exists() || !file.canRead() )
					throw new BuildException("File \"" + file.getAbsolutePath() + "\" does not exist or is not readable.");
				FileDataSource fileData = new FileDataSource(file);
				DataHandler fileDataHandler = new DataHandler(fileData);
				body.setDataHandler(fileDataHandler);
				body.setFileName(file.getName());
				attachments.addBodyPart(body);
			}
			
			msg.setContent(attachments);
			Transport.send(msg);

		} 
		catch (MessagingException e) 
		{
			throw new BuildException("Problem while sending mime mail:" , e);
		}
	}
	/**
	 * Loads to and host from the project. The recipient is required, and the host falls back to
	 * DEFAULT_MAIL_SERVER.
	 */
	private boolean getProperties()
	{
		if ( project != null )
		{
			if ( to == null )
				to = project.getProperty(RECIPIENT_PARAMETER);
			if ( to == null )
			{
				System.out.println("No " + RECIPIENT_PARAMETER + " specified, not sending mail");
				return false;
			}

			host = project.getProperty(SERVER_PARAMETER);
			if ( host == null )
			{
	
				System.out.println("No " + SERVER_PARAMETER + " specified, setting to default: " + DEFAULT_MAIL_SERVER);
				host = DEFAULT_MAIL_SERVER;
			}
			return true;
		}
		System.err.println("BuildSystem Mail Error: No project set");
		return false;
	}
}
