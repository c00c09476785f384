/*
 * Builds and sends one email over SMTP from command-line arguments, with the body read from a file
 * or standard input. main parses the arguments into static fields, fills in defaults, checks that
 * the required values are present, and only then runs the private constructor. The constructor
 * reads those fields to build a MIME message, with attachments when any were given, and sends it
 * through an authenticated JavaMail transport. Any argument error goes through printUsage, which
 * exits with status 1. A send ends the process with status 0 on success and 1 on failure.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class JSendmail
	{
	/**
	 * Index values into SMTP_TITLE, and they pick both the JavaMail property prefix and the
	 * transport protocol.
	 */
	private static final int SMTP = 0;
	private static final int SMTPS = 1;
	/**
	 * CC addresses in argument order, each checked for an '@' and for duplicates during parsing.
	 */
	private static Vector<String> ccList = new Vector<String>();
	/**
	 * Attachment files that exist and are not directories, in argument order; their indices also
	 * number the Content-ID headers.
	 */
	private static Vector<File> attachmentList = new Vector<File>();
	private static String toAddr = null;
	private static String subject = null;
	private static String serverName = null;
	private static File messageFile = null;
	/**
	 * The body source: an open stream on messageFile, or System.in when no -f was given.
	 */
	private static InputStream input = null;
	private static String username = null;
	private static String password = null;
	private static String fromAddress = null;
	private static String contentType = null;
	/**
	 * -1 means no -sp was seen; main replaces it with 25 before sending.
	 */
	private static int serverPort = -1;
	private static int smtpMode = SMTP;
	/**
	 * Indexed by smtpMode, so with -ssl the host key becomes mail.smtps.host and the transport is
	 * "smtps".
	 */
	private static final String SMTP_TITLE[] =
		{ "smtp", "smtps" };
		
	public static void main(String[] argv)
		{
		// Fewer than four arguments exits at once: "to server -p secret" is the shortest valid line.
		if (argv.length < 4)
			printUsage("Too few arguments.");

		int argIndex = 0;
		// Parsing stops as soon as the server name is taken, so options must come before the two
		// positional arguments; anything after the server name is never read.
		while (argIndex < argv.length && serverName == null)
			{
			if (argv[argIndex].equals("-f"))
				{
				++argIndex;
				if (messageFile != null)
					{
					printUsage("Only one instance of \"-f\" option allowed");
					continue;
					}
				if (argIndex<argv.length)
					{
					messageFile = new File(argv[argIndex]);
					if (!messageFile.exists())
						printUsage("-f filename <"+argv[argIndex]+"> does not exist!");
					++argIndex;
					}
				else
					printUsage("-f requires filename parameter");
				}
			else if (argv[argIndex].equals("-s"))
				{
				++argIndex;
				if (subject != null)
					{
					printUsage("Only one instance of \"-s\" option allowed");
					continue;
					}
				if (argIndex<argv.length)
					{
					subject = argv[argIndex];
					++argIndex;
					}
				else
					printUsage("-s requires string parameter");
				}
			else if (argv[argIndex].equals("-c"))
				{
				++argIndex;
				// The bounds check comes first so that a trailing -c with no value reaches the
				// "requires string parameter" message instead of indexing past the array.
				if (argIndex < argv.length && ccList.contains(argv[argIndex]))
					{
					printUsage("CC address: "+argv[argIndex]+" is specified more than once");
					continue;
					}
				if (argIndex<argv.length)
					{
					String newAddr = argv[argIndex];
					if (newAddr.indexOf('@') == -1)
						printUsage("CC address is invalid, must contain \"@\"");
					++argIndex;
					ccList.add(newAddr);
					}
				else
					printUsage("-c requires string parameter");
				}
			else if (argv[argIndex].equals("-a"))
				{
				++argIndex;
				// File.equals compares pathnames, so the same file given as "a.txt" and "./a.txt"
				// is not caught as a duplicate.
				if (argIndex < argv.length && attachmentList.contains(new File(argv[argIndex])))
					{
					printUsage("attachment: "+argv[argIndex]+" is specified more than once");
					continue;
					}
				if (argIndex<argv.length)
					{
					File newAttachment = new File(argv[argIndex]);
					if (!newAttachment.exists())
						{
						printUsage("attachment: "+argv[argIndex]+" does not exist.");
						}
					else if (newAttachment.isDirectory())
						{
						printUsage("attachment: "+argv[argIndex]+" must not be a directory.");
						}
					else
						{
						attachmentList.add(newAttachment);
						}
					++argIndex;
					}
				else
					printUsage("-a requires string parameter");
				}
			else if (argv[argIndex].equals("-u"))
				{
				++argIndex;
				if (username == null)
					{
					if (argIndex < argv.length)
						username = argv[argIndex++];
					else
						printUsage("-u requires string parameter");
					}
				else
					{
					printUsage("-u may only be specified once");
					}
				}
			else if (argv[argIndex].equals("-p"))
				{
				++argIndex;
				if (password == null)
					{
					if (argIndex < argv.length)
						password = argv[argIndex++];
					else
						printUsage("-p requires string parameter");
					}
				else
					{
					printUsage("-p may only be specified once");
					}
				}
			else if (argv[argIndex].equals("-sp"))
				{
				++argIndex;
				if (serverPort == -1)
					{
					if (argIndex < argv.length)
						{
						try
							{
							// The index is advanced inside the parse call, so it moves on even
							// when the value is not an integer.
							serverPort = Integer.parseInt(argv[argIndex++]);
							}
						catch (Exception e) {
							printUsage("-sp requires integer parameter");
							}
						}
					else
						printUsage("-sp requires integer parameter");
					}
				else {
					printUsage("-sp may only be specified once");
				}
				}
			else if (argv[argIndex].equals("-ct"))
				{
				++argIndex;
				if (argIndex < argv.length)
					{
					contentType = argv[argIndex++];
					}
				}
			else if (argv[argIndex].equals("-ssl"))
				{
				++argIndex;
				if (smtpMode == SMTPS)
					{
					printUsage("-ssl may only be specified once");
					}
				else
					{
					smtpMode = SMTPS;
					}
				}
			else if (argv[argIndex].equals("-from"))
				{
				++argIndex;
				if (fromAddress == null)
					{
					if (argIndex < argv.length)
						{
						fromAddress = argv[argIndex++];
						if (fromAddress.indexOf('@') == -1)
							printUsage("from address is invalid, must contain \"@\"");
						}
					else
						printUsage("-from requires string parameter");
					}
				else
					{
					printUsage("-from may only be specified once");
					}
				}
			else
				{
				// The first non-option argument is the recipient and the second is the server, for
				// example "user@host mail.host".
				if (toAddr == null)
					{
					toAddr = argv[argIndex++];
					if (toAddr.indexOf('@') == -1)
						printUsage("send to address (" + toAddr + ") is invalid, must contain \"@\"");
					}
				else if (serverName == null)
					{
					serverName = argv[argIndex++];
					if (fromAddress == null)
						fromAddress = System.getProperty("user.name") + "@" + serverName;
					}
				}
			}

		// The stream is opened only after parsing, so a bad -f path is reported before any network
		// work starts.
		if (messageFile != null)
			{
			try
				{
				input = new FileInputStream(messageFile);
				}
			catch (FileNotFoundException e)
				{
				printUsage("Unable to open file: "+messageFile.getPath());
				}
			}
		else
			{
			input = System.in;
			}

		// Because username is filled in here, only a missing recipient, server or -p password can
		// fail the check below.
		if (username == null)
			{
			username = System.getProperty("user.name");
			}

		if (toAddr == null || serverName == null || username == null || password == null)
			{
			printUsage("Not enough arguments");
			}

		if (serverPort == -1)
			{
			serverPort = 25;
			}

		if (contentType == null)
			{
			contentType = "text/plain";
			}

		// The constructor does the whole send and exits the JVM itself, so main never resumes
		// after this call.
		new JSendmail();
		}

	/**
	 * Never returns: it prints the reason and the help text, then ends the process with status 1.
	 */
	private static void printUsage(final String reason)
		{
		System.out.println("JSendmail: " + reason);
		System.out.println("");
		System.out.println("JSendmail usage:");
		System.out.println("");
		System.out.println("");
		System.out.println(" JSendmail [-f filename] [-s \"str\"] [-c ccaddress] [-a attachment]");
		System.out.println("           [-from fromaddress] [-u username] [-p password]");
		System.out.println("           [-sp port] [-ssl] toaddress viaserver \"text\"");
		System.out.println("");
		System.out.println(" -f filename   - Specifies that the text of the message be read from the file \"filename\" instead");
		System.out.println("                 of standard input.");
		System.out.println(" -s \"str\"    - Specifies the subject of the email to be sent.");
		System.out.println(" -c ccaddress  - The email address of some to add to the CC list.");
		System.out.println(" -a attachment - The path of an attachment to add to the email.");
		System.out.println(" toaddress     - The email address to which the email will be sent.");
		System.out.println(" viaserver     - The hostname of the mail server via which the email will be sent.");
		System.out.println(" -u username   - the username with which to authenticate, defaults to currently logged in username.");
		System.out.println(" -p password   - the password with which to authenticate.");
		System.out.println(" -sp port      - the port number to connect with.");
		System.out.println(" -ssl          - Instructs jsendmail to use SSL when connecting to the SMTP server.");
		System.out.println(" -ct type      - the content type of the email, defaults to \"text/plain\"");
		System.out.println("");
		System.out.println(" \"text\"      - the actual text of the message as read from standard input.");
		System.out.println("");
		System.out.println("Note that if no -fromaddress option is specified, then the currently logged in username is used");
		System.out.println("in the form <username>@viaserver.");
		System.out.println("");
		System.exit(1);
		}

	/**
	 * Depends on main having set every static field, including the defaults; it is the only place
	 * the message is built and sent.
	 */
	private JSendmail()
		{
		boolean sent = false;
		String reason = null;
		// The host, auth and timeout keys are written into the JVM-wide system properties, which
		// the session then reads.
		final Properties props = System.getProperties();
		props.put("mail." + SMTP_TITLE[smtpMode] + ".host", serverName);
		props.put("mail." + SMTP_TITLE[smtpMode] + ".auth", "true");
		// The timeouts are in milliseconds (120000 is two minutes) and are set under the "smtp"
		// prefix whichever mode is chosen.
		props.put("mail.smtp.connectiontimeout", "120000");
		props.put("mail.smtp.timeout", "120000");
		props.put("mail.smtp.starttls.enable","true");
		final Session session = Session.getInstance( props, new SMTPAuthenticator( username, password));
		final Message msg = new MimeMessage( session );
		try
			{
			msg.addFrom(new Address[]
				{ new InternetAddress(fromAddress, fromAddress.substring(0, fromAddress.indexOf('@'))) });
			msg.addRecipient(Message.RecipientType.TO, new InternetAddress(toAddr, toAddr.substring(0, toAddr.indexOf('@'))));
			msg.setReplyTo(new Address[]
				{ new InternetAddress(fromAddress, fromAddress.substring(0, fromAddress.indexOf('@'))) });

			if (subject != null)
				msg.setSubject(subject);

			if (ccList.size() > 0)
				{
				for (int i = 0; i < ccList.size(); i++)
					{
					String ccAddr = ccList.elementAt(i);
					msg.addRecipient(Message.RecipientType.CC, new InternetAddress(ccAddr, ccAddr.substring(0, ccAddr
							.indexOf('@'))));
					}
				}

			msg.setSentDate( new Date() );
			// The body is read to the end of the stream, however slowly it arrives.
			final byte[] bytes = input.readAllBytes();

			// With attachments the body becomes the first part of a multipart message and each
			// file follows as its own part; without them the body is the whole content.
			if (!attachmentList.isEmpty())
				{
				BodyPart messageBodyPart = new MimeBodyPart();
				// new String(bytes) decodes the body with the platform default charset before it
				// is tagged with contentType.
				messageBodyPart.setContent(new String(bytes), contentType);
				final Multipart multipart = new MimeMultipart();
				multipart.addBodyPart(messageBodyPart);

				for (int i = 0; i < attachmentList.size(); i++)
					{
					messageBodyPart = new MimeBodyPart();
					final DataSource source = new FileDataSource(attachmentList.elementAt(i));
					messageBodyPart.setDataHandler(new DataHandler(source));
					messageBodyPart.setFileName(attachmentList.elementAt(i).getName());
					// IDs follow list order, so the first attachment gets "<attachment0>" and the
					// second "<attachment1>".
					messageBodyPart.setHeader("Content-ID", "<attachment" + i + ">");
					multipart.addBodyPart(messageBodyPart);
					}
				msg.setContent(multipart);
				}
			else
				{
				msg.setContent(new String(bytes), contentType);
				}

			// Commits the headers derived from the content before the message is handed to the
			// transport.
			msg.saveChanges();
			final Transport trans = session.getTransport( SMTP_TITLE[smtpMode] );
			try
				{
			    // Authenticates explicitly with the same credentials given to the session's
			    // authenticator, on the chosen or default port.
			    trans.connect(serverName, serverPort, username, password);
				trans.sendMessage( msg, msg.getAllRecipients() );
				}
			finally
				{
				// Closing in finally releases the connection even when sending throws; sent is set
				// only after both send and close succeed.
				trans.close();
				}
			sent = true;
			}
		catch (UnsupportedEncodingException e)
			{
			sent = false;
			reason = e.getMessage();
			}
		catch (AddressException e)
			{
			// This handler has to come before the MessagingException handler because
			// AddressException is its subclass, and Java rejects a catch that can never be
			// reached.
			sent = false;
			if (e.getMessage() != null)
				reason = e.getMessage().trim();
			else if (e.toString() != null)
				reason = e.toString();
			else
				reason = "Unknown";
			if (e.getCause() != null)
				reason += "\n" + e.getCause().getMessage().trim();
			}
		catch (MessagingException e)
			{
			sent = false;
			if (e.getMessage() != null)
				reason = e.getMessage().trim();
			else if (e.toString() != null)
				reason = e.toString();
			else
				reason = "Unknown";
			// JavaMail chains transport failures, such as a rejected recipient or a server reply,
			// through getNextException, so that text is appended on a new line after the main
			// message.
			if (e.getNextException() != null && e.getNextException().getMessage() != null)
				reason += "\n" + e.getNextException().getMessage().trim();
			if (e.getCause() != null && e.getCause().getMessage() != null)
				reason += "\n" + e.getCause().getMessage().trim();
			}
		catch (IOException e)
			{
			sent = false;
			reason = e.getMessage();
			}

		// Both outcomes end the process: exit code 1 with the collected reason printed, or 0 after
		// a successful send.
		if (!sent)
			{
			System.out.println("JSendmail unable to send: " + reason);
			System.exit(1);
			}
		else
			{
			System.exit(0);
			}
		}

    /**
     * An inner class, created inside the constructor, that holds one fixed credential pair for the
     * session.
     */
    public class SMTPAuthenticator extends Authenticator
    {
		private PasswordAuthentication authentic;

		public SMTPAuthenticator( final String username, final String password ) {
			super();
			authentic = new PasswordAuthentication(username, password );
		}

		/**
		 * Returns the same pair to every authentication request the session makes.
		 */
		public PasswordAuthentication getPasswordAuthentication() {
			return authentic;
		}
	}
}
