/*
 * Tests JSendmail end to end by launching it in a separate JVM with command-line arguments and
 * piped standard input, then inspecting what the GreenMail rule's in-memory server received. Each
 * test calls run, which stores the child's exit code and combined stdout/stderr in shared fields
 * that the test checks afterwards. file writes fixture files into the temporary folder, and
 * addresses flattens recipient lists into one comparable string.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit4.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Runs JSendmail as it is run, in a child JVM, against a GreenMail server with user alice/secret.
 */
public class JSendmailTest
	{
	/**
	 * GreenMail starts fresh SMTP and SMTPS servers on its test ports 3025 and 3465 for each test,
	 * so received-message counts start at zero; the alice/secret account is what the -u and -p
	 * arguments authenticate against.
	 */
	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(new ServerSetup[] { ServerSetupTest.SMTP, ServerSetupTest.SMTPS })
		.withConfiguration(GreenMailConfiguration.aConfig()
			.withUser("alice@example.com", "alice", "secret"));

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set by run and read only after it returns, so each assertion sees the latest child process.
	 */
	private int exitCode;
	private String output;

	/** Starts a JVM with the test class path on the given arguments, feeds input to it and waits. */
	private void run(final String input, final String... arguments) throws Exception
		{
		// Uses the running JVM's own java binary and class path so the child finds JSendmail and
		// the mail libraries; later arguments follow, so JVM options such as -D must precede the
		// class name.
		final List<String> command = new ArrayList<String>(Arrays.asList(
			new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(arguments));
		// Merging stderr into stdout lets one read capture error messages too, and leaves no
		// second pipe that could fill up unread and stall the child.
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		final OutputStream stdin = process.getOutputStream();
		stdin.write(input.getBytes(StandardCharsets.UTF_8));
		// Closing stdin gives the child end of input; a program reading standard input to its end
		// would otherwise wait forever.
		stdin.close();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final InputStream stdout = process.getInputStream();
		final byte[] buffer = new byte[4096];
		// Drains output until end of stream before waitFor, so the child cannot block on a full
		// output pipe while the test waits for it to exit.
		for (int n; (n = stdout.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		exitCode = process.waitFor();
		output = out.toString("UTF-8");
		}

	private File file(final String name, final String text) throws Exception
		{
		final File file = folder.newFile(name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
		}

	private static String addresses(final Address[] addresses)
		{
		final StringBuilder text = new StringBuilder();
		for (Address address : addresses)
			text.append(((InternetAddress) address).getAddress()).append(' ');
		return text.toString().trim();
		}

	@Test
	public void sendsStandardInputToRecipientAndCopies() throws Exception
		{
		run("Hello Bob\n", "JSendmail", "-s", "Greetings", "-c", "carol@example.com", "-c", "dave@example.com",
			"-u", "alice", "-p", "secret", "-sp", "3025", "bob@example.com", "localhost");
		assertEquals("", output);
		assertEquals(0, exitCode);
		final MimeMessage[] received = greenMail.getReceivedMessages();
		// GreenMail stores one message per delivered recipient, so bob, carol and dave give three.
		assertEquals(3, received.length);
		final MimeMessage message = received[0];
		assertEquals("Greetings", message.getSubject());
		assertEquals("Hello Bob", GreenMailUtil.getBody(message).trim());
		assertEquals("bob@example.com", addresses(message.getRecipients(Message.RecipientType.TO)));
		assertEquals("carol@example.com dave@example.com", addresses(message.getRecipients(Message.RecipientType.CC)));
		// With no -from option the sender is the local user name at the host given as the last
		// argument.
		assertEquals(System.getProperty("user.name") + "@localhost", addresses(message.getFrom()));
		}

	@Test
	public void readsStandardInputToItsEnd() throws Exception
		{
		// Longer than a pipe holds, so the text is still arriving when the program reads it.
		final String text = String.join("", Collections.nCopies(10000, "Hello Bob\n"));
		run(text, "JSendmail", "-u", "alice", "-p", "secret", "-sp", "3025", "bob@example.com", "localhost");
		assertEquals(0, exitCode);
		// SMTP sends lines ending in CRLF, so they are turned back into LF before comparing with
		// the 10000 input lines.
		assertEquals(text.trim(), greenMail.getReceivedMessages()[0].getContent().toString().replace("\r\n", "\n").trim());
		}

	@Test
	public void sendsFileBodyWithFromAndContentType() throws Exception
		{
		final File body = file("body.html", "<p>From a file</p>");
		run("", "JSendmail", "-f", body.getPath(), "-from", "boss@example.com", "-ct", "text/html",
			"-u", "alice", "-p", "secret", "-sp", "3025", "bob@example.com", "localhost");
		assertEquals(0, exitCode);
		final MimeMessage message = greenMail.getReceivedMessages()[0];
		assertEquals("<p>From a file</p>", GreenMailUtil.getBody(message).trim());
		assertEquals("boss@example.com", addresses(message.getFrom()));
		assertTrue(message.getContentType(), message.getContentType().startsWith("text/html"));
		}

	@Test
	public void sendsAttachmentsAsMultipartInOrder() throws Exception
		{
		final File first = file("first.txt", "first attachment");
		final File second = file("second.txt", "second attachment");
		run("The text", "JSendmail", "-a", first.getPath(), "-a", second.getPath(),
			"-u", "alice", "-p", "secret", "-sp", "3025", "bob@example.com", "localhost");
		assertEquals(0, exitCode);
		final MimeMultipart multipart = (MimeMultipart) greenMail.getReceivedMessages()[0].getContent();
		// One text part for standard input followed by one part per -a file.
		assertEquals(3, multipart.getCount());
		assertEquals("The text", multipart.getBodyPart(0).getContent());
		final String[] names = { "first.txt", "second.txt" };
		for (int i = 0; i < names.length; i++)
			{
			final BodyPart part = multipart.getBodyPart(i + 1);
			assertEquals(names[i], part.getFileName());
			// Content-IDs count from zero in command-line order, so attachment i + 1 carries
			// attachment0, attachment1 and so on.
			assertArrayEquals(new String[] { "<attachment" + i + ">" }, part.getHeader("Content-ID"));
			}
		assertEquals("second attachment", GreenMailUtil.getBody(multipart.getBodyPart(2)).trim());
		}

	@Test
	public void sendsOverSmtps() throws Exception
		{
		// The -D option comes before the class name so it becomes a system property of the child,
		// letting its mail session accept the certificate GreenMail presents for localhost.
		run("Secure hello", "-Dmail.smtps.ssl.trust=localhost", "JSendmail", "-ssl",
			"-u", "alice", "-p", "secret", "-sp", "3465", "bob@example.com", "localhost");
		assertEquals("", output);
		assertEquals(0, exitCode);
		assertEquals("Secure hello", GreenMailUtil.getBody(greenMail.getReceivedMessages()[0]).trim());
		}

	@Test
	public void refusesBadCommandLines() throws Exception
		{
		// Each row starts with the expected error message, followed by the arguments that should
		// cause it.
		final String[][] cases = {
			{ "Too few arguments.", "-p", "secret", "bob@example.com" },
			{ "send to address (bob) is invalid, must contain \"@\"", "-u", "alice", "-p", "secret", "bob", "localhost" },
			{ "attachment: missing.txt does not exist.", "-a", "missing.txt", "-p", "secret", "bob@example.com", "localhost" },
			{ "Not enough arguments", "-s", "hi", "-u", "alice", "bob@example.com", "localhost" } };
		for (String[] line : cases)
			{
			final String[] arguments = line.clone();
			arguments[0] = "JSendmail";
			run("text", arguments);
			assertEquals(line[0], 1, exitCode);
			assertTrue(output, output.startsWith("JSendmail: " + line[0] + "\n"));
			assertTrue(output, output.contains("JSendmail usage:"));
			}
		// None of the refused command lines may have reached the server.
		assertEquals(0, greenMail.getReceivedMessages().length);
		}

	@Test
	public void reportsRefusedSend() throws Exception
		{
		run("text", "JSendmail", "-u", "alice", "-p", "wrong", "-sp", "3025", "bob@example.com", "localhost");
		assertEquals(1, exitCode);
		assertTrue(output, output.startsWith("JSendmail unable to send: "));
		// 535 is the SMTP reply code for failed authentication, expected here because of the wrong
		// password.
		assertTrue(output, output.contains("535"));
		assertEquals(0, greenMail.getReceivedMessages().length);
		}
	}
