/*
 * Tests the GetURLText window by calling its action and item handlers directly, against a local
 * HttpServer on a free port that serves bodies from a map and records every request. Each test
 * opens the window with optional arguments and sets its fields. It then presses a control and
 * joins the reader thread the window leaves in getThread before checking the text area. The /slow
 * path sends one line, releases firstLineSent, then blocks on stopPressed, so a test can press
 * Stop while a read is under way. After each test, stopAll disposes the window and stops the
 * server and its pool.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

// Drives the window through its own handlers against a local HttpServer that records each
// request as "METHOD uri cookie body".
public class GetURLTextTest
{
	/**
	 * Synchronized because the server handler adds entries on pool threads while the test thread
	 * compares the list.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Keyed by the raw request URI; any URI without an entry gets a 404 with the body "missing".
	 */
	private final Map<String, String> pages = new HashMap<String, String>();
	/**
	 * The handshake pair for /slow: the server releases the first, and the test releases the
	 * second once it has pressed Stop.
	 */
	private final Semaphore firstLineSent = new Semaphore(0);
	private final Semaphore stopPressed = new Semaphore(0);
	/**
	 * A cached pool, so a /slow handler blocked on stopPressed does not hold up other requests.
	 */
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private HttpServer server;
	private String base;
	private GetURLText app;

	@Before
	public void startServer() throws IOException
	{
		// Port 0 lets the system pick a free port, which base then reads back, and backlog 0 asks
		// for the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(pool);
		server.createContext("/", this::answer);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	} // startServer()

	@After
	public void stopAll()
	{
		// The window is null when a test fails before open.
		if (app != null)
			app.dispose();
		server.stop(0);
		// shutdownNow interrupts a /slow handler that is still waiting on stopPressed.
		pool.shutdownNow();
	} // stopAll()

	private void answer(HttpExchange exchange) throws IOException
	{
		String uri = exchange.getRequestURI().toString();
		// A missing Cookie header is recorded as the word null, and an empty body leaves a
		// trailing space, as in "GET /page null ".
		requests.add(exchange.getRequestMethod() + " " + uri + " "
			+ exchange.getRequestHeaders().getFirst("Cookie") + " "
			+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
		OutputStream out = exchange.getResponseBody();
		if (uri.equals("/slow"))
		{
			// A length of 0 makes the server stream the body in chunks, so the first line reaches
			// the reader before the rest exists.
			exchange.sendResponseHeaders(200, 0);
			out.write("first\n".getBytes());
			out.flush();
			firstLineSent.release();
			try
			{
				// Waits up to 10 seconds for Stop, then writes 2000 more lines and "last"; write
				// failures and interrupts are ignored here.
				stopPressed.tryAcquire(10, TimeUnit.SECONDS);
				for (int line = 0; line < 2000; line++)
					out.write(("line " + line + "\n").getBytes());
				out.write("last\n".getBytes());
			}
			catch (IOException | InterruptedException closedByReader)
			{
			} // try
		}
		else
		{
			String page = pages.get(uri);
			byte[] body = (page == null ? "missing" : page).getBytes();
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
			out.write(body);
		} // if - else
		exchange.close();
	} // answer(HttpExchange)

	private GetURLText open(String... args)
	{
		app = new GetURLText(args);
		return app;
	} // open(String...)

	private void press(Object source)
	{
		// The command string is empty, so the window has only the event source to tell which
		// control was used.
		app.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, ""));
	} // press(Object)

	// waits for the read started by press and returns the whole text area
	private String read(Object source) throws InterruptedException
	{
		press(source);
		// Stays null when the window refuses the read before starting a thread, and the join is
		// capped at 20 seconds.
		Thread reader = app.getThread;
		if (reader != null)
			reader.join(20000);
		return app.textArea.getText();
	} // read(Object)

	private void choose(Checkbox box, boolean state)
	{
		box.setState(state);
		// Checkbox.setState fires no listeners, so the item event is delivered by hand.
		app.itemStateChanged(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box,
			state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
	} // choose(Checkbox, boolean)

	// selects the Socket or the URLConnection radio, as a click does
	private void useSocket(boolean socket)
	{
		((Checkbox) (socket ? app.useSocket : control("URLConnection"))).setState(true);
	} // useSocket(boolean)

	// the control beside Read from URL with this label
	private Component control(String label)
	{
		// Every sibling of the Read button is cast to Button or Checkbox to compare labels.
		for (Component each : app.getBtn.getParent().getComponents())
			if (label.equals(each instanceof Button ? ((Button) each).getLabel() : ((Checkbox) each).getLabel()))
				return each;
		throw new AssertionError("no control " + label);
	} // control(String)

	private void assertButtonsBack()
	{
		assertTrue(app.getBtn.isEnabled());
		assertFalse(app.stopBtn.isEnabled());
	} // assertButtonsBack()

	@Test
	public void urlConnectionShowsHeadersThenBody() throws Exception
	{
		pages.put("/page", "line one\nline two\n");
		open().urlTF.setText(base + "/page");
		// Covers both the Read button and an action event on the URL field.
		for (Object source : new Object[] {app.getBtn, app.urlTF})
		{
			app.textArea.setText("");
			String text = read(source);
			// Expects one or more "hdr> name: value" lines, followed by exactly the page body.
			assertTrue(text, text.matches("(?s)(hdr> [^\n]+: [^\n]+\n)+line one\nline two\n"));
			assertTrue(text, text.contains("hdr> Content-type: text/html\n"));
		} // for
		assertEquals(Arrays.asList("GET /page null ", "GET /page null "), requests);
		assertButtonsBack();
	} // urlConnectionShowsHeadersThenBody()

	@Test
	public void urlConnectionPostsWithCookie() throws Exception
	{
		pages.put("/form", "posted\n");
		open().urlTF.setText(base + "/form");
		app.doPost.setState(true);
		app.postTF.setText("name=Pat&x=1");
		app.useCookie.setState(true);
		app.cookieTF.setText("User=Kim");
		assertTrue(read(app.getBtn).endsWith("posted\n"));
		assertEquals(Arrays.asList("POST /form User=Kim name=Pat&x=1"), requests);
	} // urlConnectionPostsWithCookie()

	@Test
	public void socketSendsRequestAndShowsRawReply() throws Exception
	{
		pages.put("/form", "raw body\n");
		open("Socket").urlTF.setText(base + "/form");
		app.useCookie.setState(true);
		app.cookieTF.setText("User=Kim");
		String text = read(app.getBtn);
		assertTrue(text, text.contains(">>> Sending: >GET /form HTTP/1.0"));
		assertTrue(text, text.contains("Cookie: User=Kim"));
		assertTrue(text, text.contains("HTTP/1.1 200 OK"));
		// The raw reply ends with the body plus one extra newline.
		assertTrue(text, text.endsWith("raw body\n\n"));
		app.doPost.setState(true);
		app.postTF.setText("a=1");
		text = read(app.getBtn);
		assertTrue(text, text.contains(">>> Sending: >POST /form HTTP/1.0"));
		// "a=1" is 3 bytes long.
		assertTrue(text, text.contains("Content-Length: 3"));
		assertEquals(Arrays.asList("GET /form User=Kim ", "POST /form User=Kim a=1"), requests);
		assertButtonsBack();
	} // socketSendsRequestAndShowsRawReply()

	@Test
	public void requiredFieldsStopTheRead() throws Exception
	{
		open().urlTF.setText(base + "/form");
		app.doPost.setState(true);
		// Post data made only of spaces counts as missing.
		app.postTF.setText("  ");
		assertTrue(read(app.getBtn).endsWith("Post requires data. Please enter.\n"));
		app.doPost.setState(false);
		app.useCookie.setState(true);
		assertTrue(read(app.urlTF).endsWith("Use cookies requires data. Please enter.\n"));
		// Neither refusal starts a thread or sends a request.
		assertEquals(null, app.getThread);
		assertTrue(requests.isEmpty());
		assertButtonsBack();
	} // requiredFieldsStopTheRead()

	@Test
	public void stopEndsTheReadEarly() throws Exception
	{
		open().urlTF.setText(base + "/slow");
		for (boolean socket : new boolean[] {false, true})
		{
			useSocket(socket);
			app.textArea.setText("");
			press(app.getBtn);
			Thread reader = app.getThread;
			// Waits until the first line has been sent, so Stop lands in the middle of the read
			// and not before it.
			assertTrue(firstLineSent.tryAcquire(10, TimeUnit.SECONDS));
			assertTrue(app.stopBtn.isEnabled());
			press(app.stopBtn);
			// Released only after Stop, so the server writes the remaining lines and "last" after
			// the reader has been told to stop.
			stopPressed.release();
			reader.join(20000);
			String text = app.textArea.getText();
			assertFalse(text, text.contains("last"));
			assertButtonsBack();
		} // for
	} // stopEndsTheReadEarly()

	@Test
	public void switchesChangeModeAndFields()
	{
		open("Socket");
		assertTrue(app.useSocket.getState());
		// Opening with "Socket" sets the mode radio and writes this banner.
		assertEquals("   >>>>>> Using Socket <<<<<<\n", app.textArea.getText());
		choose((Checkbox) control("URLConnection"), true);
		assertFalse(app.useSocket.getState());
		assertTrue(app.textArea.getText().endsWith(">>>>>> Using Socket <<<<<<\n   >>>>>> Using URLConnection <<<<<<\n"));
		choose(app.doPost, true);
		assertTrue(app.postTF.isEditable());
		choose(app.doPost, false);
		assertFalse(app.postTF.isEditable());
		choose(app.useCookie, false);
		assertFalse(app.cookieTF.isEditable());
		choose(app.useCookie, true);
		assertTrue(app.cookieTF.isEditable());
		Button clear = (Button) control("Clear");
		// Clear has its own listener, so it is invoked directly and not through press.
		clear.getActionListeners()[0].actionPerformed(new ActionEvent(clear, ActionEvent.ACTION_PERFORMED, ""));
		assertEquals("", app.textArea.getText());
	} // switchesChangeModeAndFields()

	@Test
	public void getFilesCopiesEachLinkedFileInsideTheFolder() throws Exception
	{
		// Of the eight links, only one.txt, sub/x.txt and two.txt are expected to be fetched; the
		// query, absolute, extensionless and "../" links must not be.
		pages.put("/", "<html><body>\n<a href=\"one.txt\">one</a>\n<A HREF=\"sub/x.txt\">x</A>\n"
			+ "<a href=\"two.txt\">two</a>\n<a href=\"a?b.txt\">q</a>\n<a href=\"http://h/c.txt\">c</a>\n"
			+ "<a href=\"noext\">n</a>\n<a href=\"../x.txt\">up</a>\n</body></html>\n");
		// Has a leading blank line that the copy must not contain.
		pages.put("/one.txt", "\none\n");
		pages.put("/sub/x.txt", "x\n");
		pages.put("/two.txt", "two\n");
		open().urlTF.setText(base);
		read(app.getBtn);
		File top = Files.createTempDirectory("geturltext").toFile();
		File dir = new File(top, "target");
		dir.mkdir();
		// The folder is passed with a trailing separator.
		app.getFiles(dir.getPath() + File.separator);
		assertEquals("one\n", Files.readString(new File(dir, "one.txt").toPath()));
		assertEquals("x\n", Files.readString(new File(dir, "sub/x.txt").toPath()));
		assertEquals("two\n", Files.readString(new File(dir, "two.txt").toPath()));
		// Checks that nothing, such as ../x.txt, was written beside the target folder.
		assertEquals(Arrays.asList("target"), Arrays.asList(top.list()));
		assertEquals(3, dir.list().length);
		assertEquals(Arrays.asList("GET / null ", "GET /one.txt null ", "GET /sub/x.txt null ", "GET /two.txt null "),
			requests);
		assertTrue(app.textArea.getText().endsWith("Copying two.txt ...  done\n"));
	} // getFilesCopiesEachLinkedFileInsideTheFolder()

	@Test
	public void errorsAreShownAndButtonsComeBack() throws Exception
	{
		int closedPort;
		// Binds a free port and closes it at once, so a connection to it should be refused.
		try (ServerSocket free = new ServerSocket(0))
		{
			closedPort = free.getLocalPort();
		} // try
		open();
		// Each row holds a URL, the expected text ending in URLConnection mode (index 1), and the
		// expected ending in Socket mode (index 2).
		String[][] cases = {
			{"nope://x", "java.net.MalformedURLException: unknown protocol: nope\n", "unknown protocol: nope\n"},
			{"http://127.0.0.1:" + closedPort + "/", "IO Exception: Connection refused\n", "java.net.ConnectException: Connection refused\n"},
			{base + "/gone", "FileNotFound Exception: " + base + "/gone\n", "missing\n"}};
		for (String[] each : cases)
		{
			// Mode 1 uses URLConnection and mode 2 uses the socket, matching the column index.
			for (int mode = 1; mode <= 2; mode++)
			{
				useSocket(mode == 2);
				app.urlTF.setText(each[0]);
				app.textArea.setText("");
				String text = read(app.getBtn);
				assertTrue(text, text.endsWith(each[mode]));
				assertButtonsBack();
			} // for both modes
		} // for each case
		// The 404 status line from the last socket run stays in the text area because the raw
		// reply is shown.
		assertTrue(app.textArea.getText(), app.textArea.getText().contains("HTTP/1.1 404 Not Found"));
	} // errorsAreShownAndButtonsComeBack()
} // GetURLTextTest
