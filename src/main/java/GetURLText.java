import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

// A simple GUI app
// to use the URLConnection and read text

public final class GetURLText extends Frame
	implements ActionListener, ItemListener
{
	private static final String Title = "GetURLText Application - 28 Feb 2002";
	MenuBar mb = new MenuBar();
	Menu fileM, editM, helpM;
	MenuItem getFilesFM, aboutHM, topicsHM;
	TextArea textArea;
	TextField urlTF = new TextField("http://localhost:8080", 60);
	TextField postTF = new TextField("", 60);
	TextField cookieTF = new TextField("", 60);
	Button getBtn, stopBtn;
	private Button clearTA = new Button("Clear");
	Checkbox useCookie = new Checkbox("Send cookie");
	private CheckboxGroup cbg = new CheckboxGroup();
	private Checkbox useURLConn = new Checkbox("URLConnection", cbg, true);
	Checkbox useSocket = new Checkbox("Socket", cbg, false);
	Checkbox doPost = new Checkbox("do Post");
	Thread getThread;
	String cookieValue = "User=Pat";
	String lastDir = System.getProperty("user.dir");
	boolean debug = false;

	// -------------------------------------
	public GetURLText(String[] args)
	{
		super(Title);
		
		// select Socket if the first argument is "Socket"
		if (args.length > 0)
			useSocket.setState("Socket".equalsIgnoreCase(args[0]));
		
		fileM = new Menu("File");
		getFilesFM = new MenuItem("Get files...");
		fileM.add(getFilesFM);
		getFilesFM.addActionListener(this);
		editM = new Menu("Edit");
		helpM = new Menu("Help");
		aboutHM = new MenuItem("About");
		topicsHM = new MenuItem("Topics");
		mb.add(fileM);
		setMenuBar(mb);
		
		setLayout(new BorderLayout());
		// put all settings, etc. on panel
		Container mainPanel = new Panel();
		mainPanel.setLayout(new BorderLayout());
		Container urlPanel = new Panel();
		urlPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		urlPanel.add(new Label("URL:"));
		urlPanel.add(urlTF);
		urlTF.addActionListener(this); // "return" == pressing "Get" button
		mainPanel.add(urlPanel, BorderLayout.NORTH);
		Container optionsPanel = new Panel();
		optionsPanel.setLayout(new BorderLayout());
		Container postPanel = new Panel();
		postPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		doPost.addItemListener(this);	
		postPanel.add(doPost);
		postTF.setEditable(false);
		postPanel.add(postTF);
		optionsPanel.add(postPanel, BorderLayout.NORTH);
		Container cookiePanel = new Panel();
		cookiePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		useCookie.addItemListener(this);	
		cookiePanel.add(useCookie);
		cookiePanel.add(cookieTF);
		optionsPanel.add(cookiePanel, BorderLayout.CENTER);
		mainPanel.add(optionsPanel, BorderLayout.CENTER);
		Container buttonPanel = new Panel();
		getBtn = new Button("Read from URL");
		getBtn.addActionListener(this);
		buttonPanel.add(getBtn);
		stopBtn = new Button("Stop");
		stopBtn.addActionListener(this);
		stopBtn.setEnabled(false);
		buttonPanel.add(stopBtn);
		clearTA.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent event)
			{
				textArea.setText("");
			} // actionPerformed(ActionEvent)
		});
		buttonPanel.add(clearTA);

		useURLConn.addItemListener(this);
		buttonPanel.add(useURLConn);
		useSocket.addItemListener(this);
		buttonPanel.add(useSocket);
			
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		add(mainPanel, BorderLayout.NORTH);
		
		setBackground(new Color(29, 141, 143));
		
		textArea = new TextArea(20, 80);
		textArea.setEditable(false);
		add(textArea, BorderLayout.CENTER);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent event)
			{
				System.exit(0);
			} // windowClosing(WindowEvent)
		});
		pack();
		
		// centre frame on display
		final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation( ( screenSize.width - getBounds().width )/2,
			( screenSize.height - getBounds().height )/2 );
		
		// showSetting writes to textArea, so it must run after textArea is built.
		show();
		showSetting();
	} // GetURLText(String[])
	
	public void itemStateChanged(ItemEvent event) 
	{
		Object checkBoxClicked = event.getSource();
		if (checkBoxClicked == doPost) // do post checkbox clicked
			postTF.setEditable(doPost.getState());
		else if (checkBoxClicked == useCookie) // use cookie checkbox clicked
			cookieTF.setEditable(useCookie.getState());
		else // when use socket or URLConnection instance is selected
			showSetting();
		return;
	} // itemStateChanged
	
	private void getSaveFile(String dir, String fileName)
	{
		File destFile = null;
		FileOutputStream destStream = null;
		// skip the entries that wouldn't be in a directory index
		if ((fileName.indexOf("?") < 0) && (fileName.indexOf(':') <= 0)
			&& (fileName.indexOf('.') >= 0))
		{
			try
			{
				// URL of the file relative to the entered URL
				URL fileURL = new URL(urlTF.getText() + "/" + fileName);
				// treat file as a relative reference to address
				fileName = fileName.replace('/', File.separatorChar);
				
				// dir always ends with a separator here, because the Get files action appends one
				// before calling getFiles.
				destFile = new File(dir + fileName);
				// only write below the chosen target folder
				if (!isInsideDir(new File(dir), destFile))
				{
					System.out.println("Skipping " + fileName);
					return;
				} // if
				if (destFile.exists())
				{
					FileDialog nameFD = new FileDialog(this, "File exists. Change name or overwrite?", FileDialog.SAVE);
					nameFD.setFile(fileName);
					nameFD.setDirectory(dir);
					nameFD.show();
					fileName = nameFD.getFile();
					destFile = new File(nameFD.getDirectory() + nameFD.getFile());
				} // if
				// create the target directory if it doesn't exist
				int sepIndex = fileName.lastIndexOf(File.separator);
				if (sepIndex > 0)
				{
					String fileDirName = fileName.substring(0, sepIndex);
					File fileDir = new File(dir + fileDirName);
					fileDir.mkdirs();
				} // if
				URLConnection fileCon = fileURL.openConnection();
				InputStream fileStream = fileCon.getInputStream();
				// opened after the reply has come, so an error status leaves no empty file
				destStream = new FileOutputStream(destFile);
				byte[] buffer = new byte[4096];
				appendProgress("Copying " + fileName + " ... ");
				// read the first byte, to drop a leading LF
				int readFirst = fileStream.read();
				if (readFirst != '\n') // not a LF, add as 1st byte unless at end of stream
				{
					if (readFirst != -1)
						destStream.write(readFirst);
				}
				else
					System.out.println("Lost first char =" + readFirst);
				int readCount = 0;
				while ((readCount = fileStream.read(buffer)) > -1)
				{
					destStream.write(buffer, 0, readCount);
				} // while bytes still to be read
				destStream.close();
				destStream = null;
				fileStream.close();
				appendProgress(" done\n");
			}
			catch (Exception getFileEx)
			{
				System.out.println("Exception trying to download " + fileName
					+ " from " + urlTF.getText());
				appendProgress("getSaveFile: " + getFileEx + "\n");
				// a read that failed midway leaves no partial file
				if (destStream != null)
				{
					try
					{
						destStream.close();
					}
					catch (IOException closeEx)
					{
					} // try
					destFile.delete();
				} // if
			} // try
		}
		else // if fileName is a special case to be ignored
		{
			System.out.println("Skipping " + fileName);
		} // if - else
	} // getSaveFile(String, String) 

	// Stop's interrupt flag makes the text area's lock throw when it has to wait, so the flag is
	// cleared for the append and set again for the loops that poll it.
	private void appendProgress(String text)
	{
		boolean stopped = Thread.interrupted();
		textArea.append(text);
		if (stopped)
			Thread.currentThread().interrupt();
	} // appendProgress(String)

	/**
	 * getCanonicalPath may throw IOException, which getSaveFile's catch reports.
	 */
	private static boolean isInsideDir(File baseDir, File target) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	} // isInsideDir(File, File)

	public static void main(String[] args)
	{
		new GetURLText(args);
	} // main(String[])

	public void actionPerformed(ActionEvent event)
	{
		Object source = event.getSource();
		if ((source == getBtn) || (source == urlTF))
		{
			// Enter in the URL field still fires while a read or download is running
			if (getThread != null)
				return;
			// Required fields are checked before any thread starts, so a failed check leaves the
			// buttons unchanged.
			if (doPost.getState()
				&& postTF.getText().trim().equals(""))
			{
				textArea.append("Post requires data. Please enter.\n");
				doPost.requestFocus();
				return;
			} // if required data missing
			if (useCookie.getState() && cookieTF.getText().trim().equals(""))
			{
				textArea.append("Use cookies requires data. Please enter.\n");
				cookieTF.requestFocus();
				return;
			} // if required data missing
			// The cookie text is captured here, before the worker thread starts, while the Socket
			// path reads cookieTF directly.
			cookieValue = cookieTF.getText();
			// check whether to use HTTP or Socket and start appropriate thread
			getThread = new Thread(new Runnable()
				{
					public void run()
					{
						getBtn.setEnabled(false);
						try
						{
							ConnectionReader conReader;
							if (useSocket.getState())	// use Socket
								conReader = new SocketConnectionReader(urlTF.getText());
							else	// use URLConnection
								conReader = new URLConnectionReader(urlTF.getText());
							appendProgress(conReader.getReply());
						}
						catch (FileNotFoundException fnfEx)
						{
							System.err.println("URL FNFex: " + fnfEx);
							appendProgress("FileNotFound Exception: " 
								+ fnfEx.getMessage() + "\n");
							fnfEx.printStackTrace();
						}
						catch (IOException ioEx)
						{
							System.err.println("URL IOex: " + ioEx);
							appendProgress("IO Exception: " 
								+ ioEx.getMessage() + "\n");
							ioEx.printStackTrace();
						}
						catch (Exception ex)
						{
							System.err.println("Error: " + ex);
							appendProgress(ex.getMessage() + "\n");
							ex.printStackTrace();
						}
						getBtn.setEnabled(true);
						stopBtn.setEnabled(false);
						// Clearing the reference makes Stop do nothing once the work has finished.
						getThread = null;
					} // run()
				} // Runnable
			); // new Thread()
			// Stop is enabled before start, so it cannot be re-enabled after the thread has
			// already finished.
			stopBtn.setEnabled(true);
			getThread.start();
		}
		else if (source == stopBtn)
		{
			// interrupt only sets the flag that the reader and Get files loops poll, so a read that
			// is waiting for data keeps waiting.
			if (getThread != null)
				getThread.interrupt();
		}
		else if (source == getFilesFM)
		{
			if (getThread != null) // a read is running
				return;
			FileDialog fileFD = new FileDialog(this
				, "Select target folder", FileDialog.SAVE);
			fileFD.setFile("Press 'SAVE' when in target folder");
			fileFD.setDirectory(lastDir);
			fileFD.show();
			String selectedFile = fileFD.getFile();
			// getFile returns null when the dialog is cancelled.
			if ((selectedFile == null) || selectedFile.equals(""))
			// Cancel condition
			{
				return;
			} // if
			getFilesFM.setEnabled(false);
			getBtn.setEnabled(false);
			// The chosen folder becomes the default for the next dialog.
			lastDir = fileFD.getDirectory();	// default to file's directory
			// Make sure path ends with File.separator
			if (!(lastDir.endsWith(File.separator)))
			{
				lastDir = lastDir + File.separator;
			} // if
			getThread = new Thread(new Runnable()
				{
					public void run()
					{
						getFiles(lastDir);
						getBtn.setEnabled(true);
						getFilesFM.setEnabled(true);
						stopBtn.setEnabled(false);
						getThread = null;
					} // run()
				}
			);
			stopBtn.setEnabled(true);
			getThread.start();
		}
		else
		{
			System.out.println("unknown ae " + event);
		} // if
	} // actionPerformed(ActionEvent)
	
	private void showSetting()
	{
		textArea.append("   >>>>>> Using "
			+ (useSocket.getState() ? "Socket" : "URLConnection")
			+ " <<<<<<\n");
	} // showSetting
	
	// reads through the current text area and gets what looks like files
	void getFiles(String dir)
	{
		String currTAText = textArea.getText();
		// avoid very short texts
		if (currTAText.length() < 20)
			return;
		int fromIndex = 0;
		int foundIndex = 0; // position UPDATED after A
		StreamTokenizer streamTok = null;
		int tokType;
		// foundIndex is the position just after '<', so a miss (-1) becomes 0 and fails the test.
		// The next anchor is whichever of "<A" and "<a" comes first after fromIndex.
		if ((foundIndex = nextAnchor(currTAText, fromIndex)) > 0)
		{
			// set up the tokenizing
			try
			{
				CharArrayReader textReader = new CharArrayReader(currTAText.toCharArray());
				streamTok = new StreamTokenizer(textReader);
				streamTok.quoteChar('"');
				streamTok.wordChars('_', '_'); // allow underscores
				streamTok.wordChars('$', '$'); // allow $'s
				// This starts the tokenizer just past '<', so its first word should be the element
				// name "A". The mark limit is the whole text, so a later reset always still works.
				textReader.skip(foundIndex);	// skip past the <
				textReader.mark(currTAText.length());
				

				// This keeps the search past the "<A" just handled. With "xx<A href" found at 2,
				// foundIndex is 3 and fromIndex is 5.
				fromIndex = foundIndex + 2;
				// after Stop no further link is fetched
				while (((tokType = streamTok.nextToken()) != StreamTokenizer.TT_EOF)
					&& !Thread.currentThread().isInterrupted())
				{
					switch (tokType)
					{
						case StreamTokenizer.TT_WORD:
							break;
						case '"':
							System.out.println("quoted string: " + streamTok.sval);
							break;
						case '=':
							System.out.println(" equal sign");
							break;
						default:
							System.out.println("Unprocessed token "
								+ ((char) tokType) + "   ");
							break;
					} // switch
					
					// check for an A element
					if (tokType == StreamTokenizer.TT_WORD)
					{
						// Only an "A" word followed by HREF and '=' yields a file name. Any other
						// word is reported and the scan jumps on to the next anchor.
						if (streamTok.sval.equalsIgnoreCase("A"))
						{
							// see if there is an HREF token next
							if ((streamTok.nextToken() == StreamTokenizer.TT_WORD)
								&& streamTok.sval.equalsIgnoreCase("HREF"))
							{
								if (streamTok.nextToken() == '=')
								{
									tokType = streamTok.nextToken();
									if (tokType == '"')
									{
										// A quoted value arrives as a '"' token and a bare value
										// as a word, and both carry the name in sval.
										getSaveFile(dir, streamTok.sval);
									}
									else if (tokType == StreamTokenizer.TT_WORD)
									{
										getSaveFile(dir, streamTok.sval);
									} // if - else
								} // if found an =
							} // if found an HREF
						}
						else
						{
							System.err.println("We're lost expected 'A' and got '" + streamTok.sval + "'");
						} // if - else is it an A?
						// look for next A
						// if found an A skip to a point just after what
						// was already processed to find the server file
						if ((foundIndex = nextAnchor(currTAText, fromIndex)) > 0)
						{
							textReader.reset();
							// The reader is reset to the last mark, which sits just past the
							// previous '<', and then skips the gap to the next '<'. With the old
							// foundIndex 3, fromIndex 5 and the next "<a" at 40 (foundIndex 41),
							// it skips 41 - 5 + 2 = 38 from 3 and lands at 41.
							textReader.skip(foundIndex - fromIndex + 2);
							textReader.mark(currTAText.length());
							fromIndex = foundIndex + 2;
						}
						else
						{
							return;
						} // if found next A or not
					} // if a word encountered
				} // while
			}
			catch (Exception e)
			{
				return;
			} // try
		}
		else
		{
			return;
		} // if - else
	} // getFiles(String)
	
	// position just after the first "<A" or "<a" at or after fromIndex, or 0 when there is none
	private static int nextAnchor(String text, int fromIndex)
	{
		int upperIndex = text.indexOf("<A", fromIndex);
		int lowerIndex = text.indexOf("<a", fromIndex);
		if ((upperIndex < 0) || ((lowerIndex >= 0) && (lowerIndex < upperIndex)))
			return lowerIndex + 1;
		return upperIndex + 1;
	} // nextAnchor(String, int)
	
	abstract class ConnectionReader
	{
		/**
		 * This is only the starting capacity, and the buffer grows for larger replies.
		 */
		StringBuffer resp = new StringBuffer(20000);
		protected final String CRLF = "\r\n";
		
		public String getReply()
		{
			return resp.toString();
		} // getReply()
	} // inner abstract ConnectionReader

	class URLConnectionReader extends ConnectionReader
	{
		public URLConnectionReader(String urlInText) throws Exception
		{
			super();
			URL url = null;
			
			try
			{
				url = new URL(urlInText);
			}
			catch (Exception malformedURLEx)
			{
				malformedURLEx.printStackTrace();
				resp.append(malformedURLEx + "\n");
				return;
			}
			
			if (debug)
				System.out.println("Using URL: " + url);
			URLConnection con = url.openConnection();
			if (useCookie.getState())
			{
				con.setRequestProperty("Cookie", cookieValue);
			} // if use cookie
			if (doPost.getState())
			// need to send information as POST
			{
				con.setDoOutput(true);
				// setDoOutput must come before getOutputStream. Writing the body before
				// getInputStream sends it along with the request.
				DataOutputStream dos = new DataOutputStream(con.getOutputStream());
				dos.writeBytes(postTF.getText());
				dos.close();
			} // if do post
			BufferedReader ucReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			int fieldIndex = 0;
			String hdrField;
			String hdrKey;
			// The loop ends when no header is left at that index. Entries without a key, such as
			// the status line at index 0, are not shown.
			while ((hdrField = con.getHeaderField(fieldIndex)) != null)
			{
				hdrKey = con.getHeaderFieldKey(fieldIndex);
				if (!((hdrKey == null) || hdrKey.equals("")))
					resp.append("hdr> " + hdrKey + ": " + hdrField + "\n");
				fieldIndex++;
			} // while header fields remain
			Thread currThread = Thread.currentThread();
			String ucReaderLine = null;
			while ((ucReaderLine = ucReader.readLine()) != null)
			{
				resp.append(ucReaderLine);
				resp.append("\n");
				// The Stop button only sets this flag, so reading ends after the current line has
				// arrived.
				if (currThread.isInterrupted())
					break;
			} // while url connection still has stuff available
			ucReader.close();
		} // URLConnectionReader(String)	throws Exception
	} // inner URLConnectionReader
	
	class SocketConnectionReader extends ConnectionReader
	{
		private String hostName = "";
		private int hostPort;
		private String reqFile = "";
		
		public SocketConnectionReader(String urlInText)
		{
			super();
			URL url = null;
			
			try
			{
				url = new URL(urlInText);
				
				hostName = url.getHost();
				hostPort = url.getPort();
				
				// getPort gives -1 when the URL names no port. Any scheme other than ftp falls
				// back to 80.
				if (hostPort == -1)
				{
					if (urlInText.startsWith("http://"))	hostPort = 80;
					else
					if (urlInText.startsWith("ftp://"))		hostPort = 21;
					else									hostPort = 80;
				}
				
				reqFile = url.getFile();
				if (reqFile.equals(""))
				{
					reqFile = "/";
				} // if file empty, set to root directory
			}
			catch (Exception malformedURLEx)
			{
				malformedURLEx.printStackTrace();
				resp.append(malformedURLEx.getMessage() + "\n");
				return;
			}
			
			String request = "";
			if (doPost.getState())
			{
				String postData = postTF.getText();
				
				// HTTP/1.0 makes the server close the connection after replying, which is what
				// ends the read-to-EOF loop below. writeBytes sends one byte per char, so
				// postData.length() equals the bytes sent.
				request =
					"POST "+ reqFile +" HTTP/1.0"	+	CRLF +
					"Content-Length: "+ postData.length()+	CRLF +
					"Content-Type: application/x-www-form-urlencoded" + CRLF +
					"User-Agent: PatsTools"			+	CRLF +
					(useCookie.getState() ? ("Cookie: " + cookieTF.getText() + CRLF) : "") +
					CRLF +	postData;
			}
			else
			{
				request =
					"GET "+ reqFile +" HTTP/1.0"	+	CRLF +
					(useCookie.getState() ? ("Cookie: " + cookieTF.getText() + CRLF) : "") +
					CRLF;
			}
				

			resp.append("\n >>> Sending: >" + 
					request + "<    to "
					+ hostName + ", port=" + hostPort + ";  "
					+ "Response follows >>>\n");

			// the socket is closed also when a read or write throws
			try (Socket pipe = new Socket(hostName, hostPort))
			{
				if (debug)
					System.out.println("Socket: " + pipe);
				DataOutputStream outPipe = new DataOutputStream(pipe.getOutputStream());
				outPipe.writeBytes(request);
				outPipe.flush();
				DataInputStream inPipe = new DataInputStream(pipe.getInputStream());
				int readByte;
				int loopCount = 0;
				int availableCount = inPipe.available();
				if (debug)
					System.out.println("" + availableCount + " bytes available.");
				Thread currThread = Thread.currentThread();
				// Reads one byte at a time and maps each byte straight to a char. The interrupt
				// flag is checked only between bytes.
				while (   ((readByte = inPipe.read()) != -1         )
					   && (!currThread.isInterrupted()              ) )
				{
					resp.append((char) readByte);
					loopCount++;
				} // while more data available
				if (debug)
					System.out.println("\n Loop count: " + loopCount);
				// A connection that closes without sending any data gets this note.
				if (loopCount == 0)
					resp.append("No data read from server.");
				resp.append("\n");
				inPipe.close();
				pipe.close();
			}
			catch (Exception e)
			{
				System.out.println("Error: "+ e);
				e.printStackTrace();
				resp.append(e + "\n");
			} // try
		} // SocketConnectionReader(String)
	} // inner SocketConnectionReader
} // end GetURLText
